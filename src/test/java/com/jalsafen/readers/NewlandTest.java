/*
 * Tests the Newland readers: the Bluetooth ME30 and the audio-jack ME11 are each bound,
 * initialised and key-tested, the ME11's read counters are sent by ME11StatisticService and then
 * cleared, and two ME30 failures show their messages. chooseToInitialise fills the init and search
 * fields, so the two failure tests call it first. The counter test relies on order: one failed
 * read, then one good read, then the statistics service, whose report is compared with the counts
 * captured before it ran.
 */
package com.jalsafen.readers;

import android.app.Activity;
import android.content.Intent;

import com.jalsafen.Start;
import com.jalsafen.app.AppContext;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.service.ME11StatisticService;
import com.jalsafen.zyt.ui.UISubTools;
import com.jalsafen.zyt.ui.common.ChoseDevice;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.me11.InitializationME11;
import com.jalsafen.zyt.ui.me11.KeyTestME11;
import com.jalsafen.zyt.ui.me11.ME11SwipAndPIN;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.ui.newland.InitializationNewLand;
import com.jalsafen.zyt.ui.newland.KeyTestNewLand;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class NewlandTest extends ReaderTestBase {

	@Test
	public void me30IsBoundInitialisedAndKeyTested() throws Exception {
		Activity bind = chooseToBind("ME30");
		Activity search = opened(BtSearchNewLand.class);
		search(search, "ME30");
		back(bind, search);
		bindAndInitialise(bind, InitializationNewLand.class);
		keyTest(KeyTestNewLand.class);
		assertBoundOnServer();
	}

	/** A swipe with no card in the reader fails, the next one reads the card: the next start reports the counts. */
	@Test
	public void me11IsBoundInitialisedKeyTestedAndItsCommandsCounted() throws Exception {
		Activity bind = chooseToBind("ME11");
		// The ME11 has no Bluetooth search; it is found on the headset jack, so this plug
		// broadcast must come before initialisation.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		bindAndInitialise(bind, InitializationME11.class);
		keyTest(KeyTestME11.class);
		Start.open(new Intent(bind, UISubTools.class)).findViewById(R.id.tool_function_consume).performClick();
		Activity consume = opened(ConsumeScreen.class);
		type(consume, R.id.consume_input_edit, "3");
		consume.findViewById(R.id.ok).performClick();
		// No track 2 property is set yet, so this first swipe fails and its screen finishes.
		waitUntil(opened(ME11SwipAndPIN.class)::isFinishing);
		System.setProperty("ydzf.card.track2", "6217000010012345678=30121010000000000");
		// The same ConsumeScreen is confirmed again, now with a card to read.
		consume.findViewById(R.id.ok).performClick();
		opened(ME11SwipAndPIN.class);
		waitUntil(() -> AppContext.getRetrySuccessCount() == 1);
		assertBoundOnServer();
		// The success count is taken before the service runs, because the service resets the
		// counters to zero (awaited below).
		int good = AppContext.getSendSuccessCount();
		run(ME11StatisticService.class);
		waitUntil(() -> AppContext.getSendSuccessCount() == 0 && AppContext.getSendFailCount() == 0);
		// The server keeps the report by device uid: one send failure, one retry, and the send
		// successes counted before the reset.
		JSONObject sent = server.me11Stats.get(AppContext.getDeviceUid());
		assertEquals(1, sent.getInt("sfc"));
		assertEquals(1, sent.getInt("rc"));
		assertEquals(good, sent.getInt("sc"));
		assertEquals(0, AppContext.getRetrySuccessCount());
	}

	/**
	 * Set by chooseToInitialise and used by the two failure tests.
	 */
	private Activity init, search;

	/** From the tools tab with no reader chosen: choose ME30, which opens its initialisation and the search. */
	private void chooseToInitialise() throws Exception {
		tools().findViewById(R.id.tool_function_consume).performClick();
		Activity chose = opened(ChoseDevice.class);
		chose.findViewById(R.id.choose_this_device).performClick(); // nothing picked yet: asked to pick
		waitForToast("选择刷卡器");
		assertFalse(chose.isFinishing());
		tap(chose, R.id.choose_device_lv, "ME30");
		chose.findViewById(R.id.choose_this_device).performClick();
		init = opened(InitializationNewLand.class);
		search = opened(BtSearchNewLand.class);
	}

	@Test
	public void searchThatFindsNothingShowsTheMessage() throws Exception {
		chooseToInitialise();
		// With a null name no device is found; only the discovery-finished broadcast is sent.
		search(search, null);
		waitUntil(() -> "未搜索到刷卡器".equals(text(search, R.id.to_link_bt)));
		// Leaving the search screen without a reader hands its result back to initialisation,
		// which then reports that no reader is connected.
		search.onBackPressed();
		back(init, search);
		assertEquals("未连接刷卡器", text(init, R.id.initialing_label));
	}

	@Test
	public void readerAnsweringWithAnErrorShowsTheMessage() throws Exception {
		chooseToInitialise();
		search(search, "ME30");
		waitUntil(search::isFinishing);
		// The error property is set after the reader is picked but before the result reaches
		// initialisation, so the initialisation's reader call fails.
		System.setProperty("ydzf.reader.error", "1");
		back(init, search);
		waitUntil(() -> "调用刷卡器失败刷卡器未连接".equals(text(init, R.id.initialing_label)));
	}
}
