/*
 * Tests the two BBPOS readers through the app's own screens: binding and initialising the
 * Bluetooth M188, detecting the M1210 only after a headset-plug broadcast, and reading a card on
 * each model's swipe-and-PIN screen. The card to read is set through system properties before a
 * screen is built, and the reader model is stored with AppContext.switchDevice first. swipe()
 * takes one sale up to the point where the swipe screen finishes, and returns the intent that
 * screen started so each test can check the trading screen's class, its extras and the card data
 * left in AppContext.
 */
package com.jalsafen.readers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.jalsafen.app.AppContext;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.bbpos.BBPOSSwipAndPIN;
import com.jalsafen.zyt.bbpos.BBPOSTrading;
import com.jalsafen.zyt.bbpos.InitializationBBPOS;
import com.jalsafen.zyt.bbpos.bt.BBPOSTrading_bt;
import com.jalsafen.zyt.bbpos.bt.BTbbposSwipAndPIN;
import com.jalsafen.zyt.bbpos.bt.BtSearchBTbbpos;
import com.jalsafen.zyt.bbpos.bt.InitializationBBPOS_BT;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.ui.common.ChoseDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BbposTest extends ReaderTestBase {
	/**
	 * Track 2 data: the card number comes before '=' and the expiry and service code after it, so
	 * a good read leaves AppContext.cardNo as "6217001234567890".
	 */
	private static final String TRACK2 = "6217001234567890=29121010000000000";

	/**
	 * The broadcast is sticky, so a receiver registered after this call still gets state 1
	 * (plugged in), which the audio-jack M1210 needs before it can be initialised.
	 */
	private static void plugIn() {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
	}

	/** The reader is chosen (as ChoseDevice does) while some screen is open. */
	private static void choose(DeviceType type) {
		// A blank Activity is built and set up only to serve as the context for switchDevice; it
		// is not kept.
		AppContext.switchDevice(Robolectric.buildActivity(Activity.class).setup().get(), type);
	}

	/** Opens the swipe screen as ConsumeScreen does for a sale; the card holder types the PIN; returns the trading intent. */
	private static Intent swipe(Class<? extends Activity> screen, String pin) throws Exception {
		// The amount is set directly because the test skips ConsumeScreen, and businessType 21 is
		// passed as that screen passes it for a sale.
		AppContext.amount = "12.34";
		final Activity a = Robolectric.buildActivity(screen, new Intent().putExtra("businessType", 21)).setup().get();
		// The latest showing dialog is taken to be the PIN entry, since its input_pwd_32 and
		// pwd_ok_btn_14 views are used next.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.input_pwd_32)).setText(pin);
		d.findViewById(R.id.pwd_ok_btn_14).performClick();
		// The swipe screen finishes after starting the trading screen; that started intent is read
		// from its shadow.
		waitUntil(a::isFinishing);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void m188IsBoundAndInitialised() throws Exception {
		Activity bind = chooseToBind("M188");
		// Picking the model on ChoseDevice also starts the Bluetooth search screen; the device it
		// finds is the one at the fixed address named "M188".
		Activity search = opened(BtSearchBTbbpos.class);
		search(search, "M188");
		back(bind, search);
		bindAndInitialise(bind, InitializationBBPOS_BT.class);
		assertBoundOnServer();
	}

	@Test
	public void m1210IsDetectedOnTheAudioJack() throws Exception {
		tools().findViewById(R.id.tool_function_consume).performClick();
		Activity chose = opened(ChoseDevice.class);
		tap(chose, R.id.choose_device_lv, "M1210");
		chose.findViewById(R.id.choose_this_device).performClick();
		final Activity first = opened(InitializationBBPOS.class);
		// With nothing plugged in, the first initialisation screen stops at the connect-the-reader
		// prompt; the plug broadcast then leads to a second initialisation screen, which succeeds.
		waitUntil(() -> "请先连接刷卡器".equals(text(first, R.id.initialing_label)));
		plugIn();
		final Activity init = opened(InitializationBBPOS.class);
		waitUntil(() -> "初始化成功".equals(text(init, R.id.initialing_label)));
		assertTrue(AppContext.scanFlag);
	}

	@Test
	public void m1210SwipeAndPinGiveTheCardData() throws Exception {
		System.setProperty("ydzf.card.track2", TRACK2);
		choose(DeviceType.M1210);
		plugIn();
		Intent trading = swipe(BBPOSSwipAndPIN.class, "123456");
		assertEquals(BBPOSTrading.class.getName(), trading.getComponent().getClassName());
		assertEquals("N", trading.getStringExtra("ICFlag"));
		// Only the PIN block's length is checked (16 characters), not its value.
		assertEquals(16, trading.getStringExtra("pinblock").length());
		assertEquals("6217001234567890", AppContext.cardNo);
		assertEquals(TRACK2, AppContext.track2);
	}

	@Test
	public void m188SwipeAndPinGiveTheCardData() throws Exception {
		// Changing "=2912101" to "=2912201" changes the service code from 101 to 201; a leading 2
		// marks a chip card, which matches ICFlag "Y" below.
		System.setProperty("ydzf.card.track2", TRACK2.replace("=2912101", "=2912201"));
		System.setProperty("ydzf.card.ic", "true");
		System.setProperty("ydzf.card.pin", "123456");
		choose(DeviceType.M188);
		// The search screen is opened directly so the M188 is connected before swiping, and the
		// test waits for it to finish.
		Activity search = Robolectric.buildActivity(BtSearchBTbbpos.class, new Intent().putExtra("REQUEST_CODE", 200)).setup().get();
		search(search, "M188");
		waitUntil(search::isFinishing);
		Intent trading = swipe(BTbbposSwipAndPIN.class, "123456");
		assertEquals(BBPOSTrading_bt.class.getName(), trading.getComponent().getClassName());
		assertEquals("Y", trading.getStringExtra("ICFlag"));
		assertEquals("6217001234567890", AppContext.cardNo);
	}

	@Test
	public void noCardAndBadSwipeShowTheMessages() throws Exception {
		choose(DeviceType.M1210);
		plugIn();
		// No track 2 property is set here yet, so the read fails with code 401.
		Robolectric.buildActivity(BBPOSSwipAndPIN.class, new Intent().putExtra("businessType", 21)).setup();
		waitForToast("401读卡失败，请重新刷/插卡");
		// Data with no '=' separator gives the different failure code 402.
		System.setProperty("ydzf.card.track2", "6217001234567890");
		Robolectric.buildActivity(BBPOSSwipAndPIN.class, new Intent().putExtra("businessType", 21)).setup();
		waitForToast("402读卡失败，请重新刷/插卡");
	}
}
