/*
 * Reuses the shared TradingScreen flow for M188 and sends the signature step to BTBBPOSSign.
 */
package com.jalsafen.zyt.bbpos.bt;

import com.jalsafen.zyt.ui.common.TradingScreen;

/** M188 消费交易，完成后到 BTBBPOSSign 签名。 */
public class BBPOSTrading_bt extends TradingScreen {
	@Override
	protected Class<?> signScreen() {
		return BTBBPOSSign.class;
	}
}
