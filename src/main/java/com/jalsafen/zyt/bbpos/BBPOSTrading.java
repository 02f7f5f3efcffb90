package com.jalsafen.zyt.bbpos;

import com.jalsafen.zyt.ui.common.TradingScreen;

/** M1210 消费交易，完成后到 BBPOSSign 签名。 */
public class BBPOSTrading extends TradingScreen {
	@Override
	protected Class<?> signScreen() {
		return BBPOSSign.class;
	}
}
