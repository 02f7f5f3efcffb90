/*
 * Supplies LDSign as the signature screen class for TradingScreen.
 */
package com.jalsafen.zyt.ui.landi;

import com.jalsafen.zyt.ui.common.TradingScreen;

/** M35 消费与撤销交易，消费完成后到 LDSign 签名。 */
public class LDTrading extends TradingScreen {
	@Override
	protected Class<?> signScreen() {
		return LDSign.class;
	}
}
