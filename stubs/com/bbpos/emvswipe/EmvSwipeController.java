// Stand-in for the BBPOS audio-jack EMV reader SDK of the M1210 (not served here). It answers as its
// reader, a com.jalsafen.stub.CardReader plugged into the phone's audio jack, on the calling thread.
package com.bbpos.emvswipe;

import android.content.Context;

import com.jalsafen.stub.CardReader;

import java.util.Hashtable;

public class EmvSwipeController {
	public enum CheckCardMode {
		SWIPE_OR_INSERT
	}

	public enum CheckCardResult {
		NONE, ICC, NOT_ICC, BAD_SWIPE, NO_RESPONSE, TAP_CARD_DETECTED, MCR
	}

	private final CardReader reader = CardReader.of("M1210");

	public EmvSwipeController(Context context) {
		reader.context = context.getApplicationContext();
	}

	/** 刷卡器的 KSN，未插入或出错时为 null */
	public String getKsn() {
		return reader.open(null);
	}

	/** 检卡；读到的卡放进 data：PAN、serviceCode、encTrack2、randomNumber、expiry、cardSeq */
	public CheckCardResult checkCard(CheckCardMode mode, Hashtable<String, String> data) {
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

	/** 持卡人输入的密码，未输入为 null */
	public String getPin() {
		return reader.pin();
	}

	/** IC 卡的 55 域 */
	public String getIccData(Hashtable<String, String> card, String amount) {
		return CardReader.field55(card, amount);
	}
}
