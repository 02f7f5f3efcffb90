package com.jalsafen.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.jalsafen.AppTestBase;
import com.jalsafen.Start;
import com.jalsafen.app.AppContext;
import com.jalsafen.stub.CardReader;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.ui.UISubTools;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** Card payments: a bound, initialised reader and a card in it; a sale through the app's screens. */
public abstract class PayTestBase extends AppTestBase {
	/** The seeded card (PIN 123456). */
	static final String CARD = "6217000010012345678=30121010000000000";
	static final String PIN_KEY = "0123456789ABCDEFFEDCBA9876543210", MAC_KEY = "89ABCDEF0123456776543210FEDCBA98";

	@After
	public void clearCard() {
		System.clearProperty("ydzf.card.track2");
	}

	/**
	 * Logs in and leaves the reader bound and initialised as the readers' initialise screen does:
	 * terminal and keys issued by the back end, keys and batch/trace 000001000000 in the reader.
	 * Returns the tools tab (opened as the tab host does).
	 */
	protected Activity loginWithReader(DeviceType type) throws Exception {
		Activity navi = login("demo", "demo1234");
		AppContext.switchDevice(navi, type);
		navi.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		CardReader reader = CardReader.of(type.name());
		String sn = reader.open(type == DeviceType.ME11 || type == DeviceType.M1210 ? null : "00:11:22:33:44:55");
		reader.loadKeys(CardReader.bytes(PIN_KEY), CardReader.bytes(MAC_KEY));
		reader.save("000001000000");
		String terminal = "T" + type.getCode() + "000001";
		JSONObject t = new JSONObject().put("terminalCode", terminal).put("shopCode", "100000000000001");
		if (type == DeviceType.M188 || type == DeviceType.M1210) {
			// BBPOS readers get no working keys; their swipe screens animate the card without end,
			// so frames stay paused for the looper to go idle.
			AppContext.cardReaderFlag = true;
			ShadowChoreographer.setPaused(true);
		} else {
			t.put("pinKey", PIN_KEY).put("macKey", MAC_KEY);
		}
		server.terminals.put(sn, t);
		AppContext.setSerialNumber(navi, sn);
		AppContext.setDbFlag(navi, true);
		AppContext.setTerminalNumber(navi, terminal);
		AppContext.setStoreCode(navi, "100000000000001");
		AppContext.setIisFlag(navi, true);
		return Start.open(new Intent(navi, UISubTools.class));
	}

	/** From the tools tab: consume, the amount, swipe the card, type the PIN; returns the trading screen. */
	protected Activity pay(Activity tools, String amount, String pin) throws Exception {
		System.setProperty("ydzf.card.track2", CARD);
		tools.findViewById(R.id.tool_function_consume).performClick();
		Activity consume = next(tools);
		type(consume, R.id.consume_input_edit, amount);
		consume.findViewById(R.id.ok).performClick();
		return swipe(next(consume), pin);
	}

	/** On the swipe-and-PIN screen the reader reads the card; types the PIN; returns the screen it opens. */
	protected static Activity swipe(Activity swipe, String pin) throws Exception {
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.input_pwd_32) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.input_pwd_32)).setText(pin);
		d.findViewById(R.id.pwd_ok_btn_14).performClick();
		return next(swipe);
	}

	/** Signs on the pad and confirms; returns the order list the sign screen opens. */
	protected static Activity sign(Activity signScreen) throws Exception {
		View pad = signScreen.findViewById(R.id.sign_pad);
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 80, 40, 0));
		signScreen.findViewById(R.id.sign_ok).performClick();
		return next(signScreen);
	}
}
