/*
 * Supplies NLSign as the signature screen class for TradingScreen.
 */
package com.jalsafen.zyt.ui.newland;

import com.jalsafen.zyt.ui.common.TradingScreen;

/** ME30 消费与撤销交易，消费完成后到 NLSign 签名。 */
public class NLTrading extends TradingScreen {
	@Override
	protected Class<?> signScreen() {
		return NLSign.class;
	}
}
