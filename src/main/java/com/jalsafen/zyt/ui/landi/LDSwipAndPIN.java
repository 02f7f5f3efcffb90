/*
 * Reads a card and encrypts a PIN block through AppContext.landiController. readCard waits for a
 * card type, then requests the card details from that callback, builds the Hashtable that onCard
 * takes and reports code 0. An error at either step calls onCard(null, code). encryptPin wraps the
 * PIN block in a TransactionRecord and passes the returned bytes to onPin as a hex string.
 */
package com.jalsafen.zyt.ui.landi;

import com.jalsafen.app.AppContext;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.ui.common.SwipAndPINScreen;
import com.landicorp.device.callback.DeviceCallbacks;
import com.landicorp.transaction.data.TransactionRecord;

import java.util.Hashtable;

/**
 * 联迪蓝牙刷卡器 M35 刷卡并输入密码：等卡（卡的种类），读卡号与磁道；PIN 块由刷卡器用 PIN 密钥加密
 */
public class LDSwipAndPIN extends SwipAndPINScreen {

	@Override
	protected int face() {
		return R.drawable.m35_face;
	}

	@Override
	protected void readCard(String amount) {
		AppContext.landiController.requestCardType(DeviceCallbacks.CardSlot.MAGNETIC_IC_CARD, amount, "0", 60,
				new DeviceCallbacks.CardTypeCallback() {
					@Override
					public void onCardType(final DeviceCallbacks.CardType type) {
						// type is captured from the outer callback so the detail callback can set
						// the "ic" flag.
						AppContext.landiController.requestDetail(new DeviceCallbacks.DetailCallback() {
							@Override
							public void onDetail(String pan, String track2, String track3) {
								Hashtable<String, String> card = new Hashtable<String, String>();
								card.put("PAN", pan);
								card.put("track2", track2);
								// Expiry is the four characters after '=' in track2; for example,
								// "1234567890123456=2512101" gives "2512".
								card.put("expiry", track2.substring(track2.indexOf('=') + 1, track2.indexOf('=') + 5));
								// Only IC_CARD gives "Y"; every other card type gives "N".
								card.put("ic", type == DeviceCallbacks.CardType.IC_CARD ? "Y" : "N");
								onCard(card, 0);
							}

							@Override
							public void onError(int code, String message) {
								onCard(null, code);
							}
						});
					}

					@Override
					public void onError(int code, String message) {
						onCard(null, code);
					}
				});
	}

	@Override
	protected void encryptPin(String pinBlock) {
		TransactionRecord record = new TransactionRecord();
		record.setValue(pinBlock);
		AppContext.landiController.sendRequest(record, new DeviceCallbacks.BytesCallback() {
			@Override
			public void onBytes(byte[] data) {
				onPin(HexUtil.bytesToHex(data), 0);
			}

			@Override
			public void onError(int code, String message) {
				onPin(null, code);
			}
		});
	}

	@Override
	protected Class<?> tradingScreen() {
		return LDTrading.class;
	}
}
