package com.jalsafen.zyt.centerm;

import com.jalsafen.zyt.ui.common.SignScreen;

/** C821 交易的电子签名。 */
public class STSign extends SignScreen {
}
