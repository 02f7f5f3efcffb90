package com.jalsafen.zyt.ui.newland;

import com.jalsafen.zyt.ui.common.SignScreen;

/** ME30 交易的电子签名。 */
public class NLSign extends SignScreen {
}
