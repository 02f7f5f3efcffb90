/*
 * Connects the shared swipe-and-PIN screen to the C821. readCard hands the card table to onCard
 * and encryptPin hands the encrypted block to onPin. The follow-up screens are STTrading and
 * STUndoTrading.
 */
package com.jalsafen.zyt.centerm;

import com.jalsafen.app.AppContext;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.ui.common.SwipAndPINScreen;

import java.util.Hashtable;

/**
 * 升腾蓝牙刷卡器 C821 刷卡并输入密码
 */
public class STSwipAndPIN extends SwipAndPINScreen {

	@Override
	protected int face() {
		return R.drawable.c821_face;
	}

	@Override
	protected void readCard(String amount) {
		AppContext.centermController.readCard(amount, new com.centerm.c.b_2() {
			@Override
			public void a(Hashtable<String, String> card) {
				// Success passes the data with code 0; failure passes null with the reader code
				// and drops msg.
				onCard(card, 0);
			}

			@Override
			public void a(int code, String msg) {
				onCard(null, code);
			}
		});
	}

	@Override
	protected void encryptPin(String pinBlock) {
		AppContext.centermController.encryptPin(pinBlock, new com.centerm.c.b_2() {
			@Override
			public void b(String block) {
				onPin(block, 0);
			}

			@Override
			public void a(int code, String msg) {
				onPin(null, code);
			}
		});
	}

	@Override
	protected Class<?> tradingScreen() {
		return STTrading.class;
	}

	@Override
	protected Class<?> undoScreen() {
		return STUndoTrading.class;
	}
}
