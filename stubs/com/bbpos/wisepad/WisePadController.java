// Stand-in for the BBPOS WisePad Bluetooth reader SDK of the M188 (not served here). It answers as its
// reader, a com.jalsafen.stub.CardReader reached over Bluetooth, on the calling thread.
package com.bbpos.wisepad;

import com.jalsafen.stub.CardReader;

import java.util.Hashtable;

public class WisePadController {
	public enum CheckCardResult {
		NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, NO_RESPONSE, USE_ICC_CARD
	}

	public enum Error {
		TIMEOUT, UNKNOWN, DEVICE_BUSY, COMM_ERROR, FAIL_TO_START_BTV4, COMM_LINK_UNINITIALIZED, BTV4_ALREADY_STARTED,
		BTV4_NOT_SUPPORTED
	}

	public enum PinEntrySource {
		KEYPAD
	}

	private final CardReader reader = CardReader.of("M188");

	/** 上一条命令的错误，成功为 null */
	public Error getError() {
		return reader.code == 0 ? null : reader.code == 1 ? Error.COMM_LINK_UNINITIALIZED : Error.COMM_ERROR;
	}

	/** 连接蓝牙刷卡器，成功时返回 KSN */
	public String connect(String address) {
		return reader.open(address);
	}

	public void disconnect() {
		reader.connected = false;
	}

	/** 刷卡器的 KSN，未连接或出错时为 null */
	public String getKsn() {
		return reader.open(null);
	}

	/** 检卡；读到的卡放进 data：PAN、serviceCode、encTrack2、randomNumber、expiry、cardSeq */
	public CheckCardResult checkCard(Hashtable<String, String> data) {
		Hashtable<String, String> card = reader.readCard();
		if (card == null) {
			return reader.code == 2 ? CheckCardResult.NONE : CheckCardResult.NO_RESPONSE;
		}
		if (!card.containsKey("PAN")) {
			return CheckCardResult.BAD_SWIPE;
		}
		data.putAll(card);
		data.put("encTrack2", card.get("track2"));
		return "Y".equals(card.get("ic")) ? CheckCardResult.ICC : CheckCardResult.MCR;
	}

	/** 持卡人在键盘上输入密码后的 PIN 块（格式 0），未输入为 null */
	public String getPinBlock(String pan) {
		String pin = reader.pin();
		return pin == null ? null : CardReader.pinBlock(pin, pan);
	}

	/** IC 卡的 55 域 */
	public String getIccData(Hashtable<String, String> card, String amount) {
		return CardReader.field55(card, amount);
	}
}
