package com.jalsafen.zyt.bbpos.bt;

import com.jalsafen.zyt.ui.common.SignScreen;

/** M188 交易的电子签名。 */
public class BTBBPOSSign extends SignScreen {
}
