package com.jalsafen.zyt.ui.me11;

import com.jalsafen.zyt.ui.common.SignScreen;

/** ME11 交易的电子签名。 */
public class ME11Sign extends SignScreen {
}
