/*
 * Reads a card and encrypts a PIN block through AppContext.newLandBtController, passing each
 * listener's result and code straight to onCard and onPin. The card Hashtable comes from the
 * controller as it is. tradingScreen names NLTrading.
 */
package com.jalsafen.zyt.ui.newland;

import com.jalsafen.app.AppContext;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.ui.common.SwipAndPINScreen;
import com.newland.controller.Listener.EncryptPinListener;
import com.newland.controller.Listener.ReadCardListener;

import java.util.Hashtable;

/**
 * 新大陆蓝牙刷卡器 ME30 刷卡并输入密码
 */
public class NLSwipAndPIN extends SwipAndPINScreen {

	@Override
	protected int face() {
		return R.drawable.me30_face;
	}

	@Override
	protected void readCard(String amount) {
		AppContext.newLandBtController.readCard(amount, new ReadCardListener() {
			@Override
			public void result(Hashtable<String, String> card, int code) {
				onCard(card, code);
			}
		});
	}

	@Override
	protected void encryptPin(String pinBlock) {
		AppContext.newLandBtController.encryptPin(pinBlock, new EncryptPinListener() {
			@Override
			public void result(String block, int code) {
				onPin(block, code);
			}
		});
	}

	@Override
	protected Class<?> tradingScreen() {
		return NLTrading.class;
	}
}
