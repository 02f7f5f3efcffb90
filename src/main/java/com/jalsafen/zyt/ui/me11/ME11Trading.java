/*
 * Supplies ME11Sign as the signature screen class for TradingScreen.
 */
package com.jalsafen.zyt.ui.me11;

import com.jalsafen.zyt.ui.common.TradingScreen;

/** ME11 消费与撤销交易，消费完成后到 ME11Sign 签名。 */
public class ME11Trading extends TradingScreen {
	@Override
	protected Class<?> signScreen() {
		return ME11Sign.class;
	}
}
