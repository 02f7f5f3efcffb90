package com.jalsafen.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsafen.AppTestBase;
import com.jalsafen.Start;
import com.jalsafen.app.AppContext;
import com.jalsafen.stub.CardReader;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.bbpos.InitializationBBPOS;
import com.jalsafen.zyt.bbpos.bt.InitializationBBPOS_BT;
import com.jalsafen.zyt.centerm.InitializationCenterm;
import com.jalsafen.zyt.ui.UISubTools;
import com.jalsafen.zyt.ui.me11.InitializationME11;
import com.jalsafen.zyt.ui.newland.InitializationNewLand;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Card payments: a bound, initialised reader and a card in it; a sale through the app's screens. */
public abstract class PayTestBase extends AppTestBase {
	/** The seeded card (PIN 123456). */
	static final String CARD = "6217000010012345678=30121010000000000";

	/**
	 * Logs in as the seeded merchant (a reader bound), connects the reader as its search screen would and
	 * initialises it on its initialise screen (terminal and working keys from the back end, batch and trace
	 * 000001000001 in the reader). Returns the tools tab, opened as the tab host does.
	 */
	protected Activity loginWithReader(DeviceType type) throws Exception {
		return withReader(login("demo", "demo1234"), type);
	}

	/** Switches the logged-in merchant to a reader of this type, connected and initialised; returns the tools tab. */
	protected static Activity withReader(Activity navi, DeviceType type) throws Exception {
		AppContext.switchDevice(navi, type);
		navi.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		boolean audio = type == DeviceType.ME11 || type == DeviceType.M1210;
		AppContext.setSerialNumber(navi, CardReader.of(type.name()).open(audio ? null : "00:11:22:33:44:55"));
		ShadowLooper.idleMainLooper();
		AppContext.cardReaderFlag = type == DeviceType.M188;
		Class<?> init = type == DeviceType.ME30 ? InitializationNewLand.class : type == DeviceType.ME11
				? InitializationME11.class : type == DeviceType.C821 ? InitializationCenterm.class
				: type == DeviceType.M1210 ? InitializationBBPOS.class : InitializationBBPOS_BT.class;
		Activity a = Start.open(new Intent(navi, init));
		waitUntil(() -> "初始化成功".equals(((TextView) a.findViewById(R.id.initialing_label)).getText().toString()));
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
}
