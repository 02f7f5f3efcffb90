/*
 * Reuses the shared TradingScreen flow for C821 and sends the signature step to STSign.
 */
package com.jalsafen.zyt.centerm;

import com.jalsafen.zyt.ui.common.TradingScreen;

/** C821 消费交易，完成后到 STSign 签名。 */
public class STTrading extends TradingScreen {
	@Override
	protected Class<?> signScreen() {
		return STSign.class;
	}
}
