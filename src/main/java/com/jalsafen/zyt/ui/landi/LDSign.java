package com.jalsafen.zyt.ui.landi;

import com.jalsafen.zyt.ui.common.SignScreen;

/** M35 交易的电子签名。 */
public class LDSign extends SignScreen {
}
