package com.jalsafen.zyt.bbpos;

import com.jalsafen.zyt.ui.common.SignScreen;

/** M1210 交易的电子签名。 */
public class BBPOSSign extends SignScreen {
}
