/*
 * Reads a card and encrypts a PIN block through AppContext.newLandAdController, passing each
 * listener's result and code straight to onCard and onPin. The card Hashtable comes from the
 * controller as it is, while the M35 screen builds its own. tradingScreen names ME11Trading.
 */
package com.jalsafen.zyt.ui.me11;

import com.jalsafen.app.AppContext;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.ui.common.SwipAndPINScreen;
import com.newland.controller.Listener.EncryptPinListener;
import com.newland.controller.Listener.ReadCardListener;

import java.util.Hashtable;

/**
 * 新大陆音频刷卡器 ME11 刷卡并输入密码
 */
public class ME11SwipAndPIN extends SwipAndPINScreen {

	@Override
	protected int face() {
		return R.drawable.me11_face;
	}

	@Override
	protected void readCard(String amount) {
		AppContext.newLandAdController.adReadCard(amount, new ReadCardListener() {
			@Override
			public void result(Hashtable<String, String> card, int code) {
				onCard(card, code);
			}
		});
	}

	@Override
	protected void encryptPin(String pinBlock) {
		AppContext.newLandAdController.adEncryptPin(pinBlock, new EncryptPinListener() {
			@Override
			public void result(String block, int code) {
				onPin(block, code);
			}
		});
	}

	@Override
	protected Class<?> tradingScreen() {
		return ME11Trading.class;
	}
}
