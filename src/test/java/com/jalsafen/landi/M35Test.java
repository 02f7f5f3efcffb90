/*
 * Tests M35 flows from the tools page: binding with a key test, a connection error shown on the
 * search screen, and a sale cycle with a failed swipe, two sales, signatures and a void from the
 * order list. consumeOnTools logs in and taps the cashier once, which opens the search. swipe taps
 * it again to reach the amount screen. typePin and signed then carry each sale through its PIN
 * box, trading screen and signature screen.
 */
package com.jalsafen.landi;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalsafen.Start;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.data.model.EntryMode;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.ui.common.RepealCheck;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.InitializationLandi;
import com.jalsafen.zyt.ui.landi.KeyTestLandi;
import com.jalsafen.zyt.ui.landi.LDSign;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;
import com.jalsafen.zyt.ui.landi.LDTrading;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class M35Test extends M35TestBase {

	@Test
	public void m35IsBoundInitialisedAndKeyTested() throws Exception {
		Activity bind = chooseToBind("M35");
		Activity search = opened(BtSearchLandi.class);
		search(search, "M35");
		back(bind, search);
		bindAndInitialise(bind, InitializationLandi.class);
		keyTest(KeyTestLandi.class);
		assertBoundOnServer();
	}

	/** 只有 M35 的商户（demo）登录，打开工具页并点收银：还没有刷卡器时直接打开 M35 的搜索 */
	private static Activity consumeOnTools() throws Exception {
		TabHost tabs = ((TabActivity) login("demo", "demo1234")).getTabHost();
		// The tools tab is found by its EntryMode.TOOL tag and opened directly from its content
		// intent.
		Activity tools = Start.open(shadowOf(shadowOf(tabs).getSpecByTag(EntryMode.TOOL.toString())).getContentAsIntent());
		tools.findViewById(R.id.tool_function_consume).performClick();
		return tools;
	}

	/** 收银：输入金额，打开刷卡界面 */
	private static Activity swipe(Activity tools, String amount) throws Exception {
		tools.findViewById(R.id.tool_function_consume).performClick();
		Activity consume = opened(ConsumeScreen.class);
		type(consume, R.id.consume_input_edit, amount);
		consume.findViewById(R.id.ok).performClick();
		return opened(LDSwipAndPIN.class);
	}

	/** 刷卡器连接时答错误码：搜索界面显示连接失败与 SDK 的提示 */
	@Test
	public void readerAnsweringWithAnErrorShowsTheMessage() throws Exception {
		// Set before the reader is searched for, so it is already in place when the connection is
		// made.
		System.setProperty("ydzf.reader.error", "27392");
		consumeOnTools();
		Activity search = opened(BtSearchLandi.class);
		search(search, "M35");
		waitUntil(() -> "蓝牙连接失败:设备错误6B00".equals(text(search, R.id.to_link_bt)));
	}

	/** 等刷卡界面弹出新的密码框（不是 previous），输入密码并确认；返回这个密码框 */
	private static Dialog typePin(Dialog previous) throws Exception {
		// getLatestDialog can still return the earlier PIN box, so the wait demands a dialog other
		// than previous before filling it.
		waitUntil(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog pin = ShadowDialog.getLatestDialog();
		((EditText) pin.findViewById(R.id.input_pwd_32)).setText("123456");
		pin.findViewById(R.id.pwd_ok_btn_14).performClick();
		return pin;
	}

	/** 交易后在签名界面签名确认；返回打开的订单列表 */
	private static Activity signed() throws Exception {
		opened(LDTrading.class);
		Activity orderScreen = sign(opened(LDSign.class));
		assertEquals(OrderScreen.class, orderScreen.getClass());
		return orderScreen;
	}

	/** 搜索、连接后初始化，再收银：刷卡器里没有卡时提示，插入卡后两笔消费（流水号 000001、000002）、签名，再从订单列表撤销后一笔 */
	@Test
	public void m35SaleWithoutAndWithACardThenItsVoid() throws Exception {
		Activity tools = consumeOnTools();
		search(opened(BtSearchLandi.class), "M35");
		Activity init = opened(InitializationLandi.class);
		waitUntil(() -> "初始化成功".equals(text(init, R.id.initialing_label)));
		swipe(tools, "12.34");
		// No track2 property is set yet, so this swipe finds no card and ends with the failure
		// toast.
		waitForToast("调用刷卡器失败未检测到卡或刷卡超时");
		System.setProperty("ydzf.card.track2", "6217000010012345678=30121010000000000");
		swipe(tools, "12.34");
		// null as previous, since no PIN box has been shown yet in this test.
		Dialog pin = typePin(null);
		signed();
		swipe(tools, "5");
		// Keeps the second sale's box so the void's PIN box can be told apart from it later.
		pin = typePin(pin);
		Activity orderScreen = signed();
		ListView orders = (ListView) orderScreen.findViewById(R.id.order_list);
		waitUntil(() -> orders.getAdapter().getCount() == 2);
		// The server keeps orders newest first, so the 5 sale is at index 0 with the higher trace
		// number.
		assertEquals("000002", server.orders.get("demo").get(0).getString("traceNo"));
		assertEquals("000001", server.orders.get("demo").get(1).getString("traceNo"));
		// The first row is the newest sale, so this voids the 5 sale.
		orders.getChildAt(0).findViewById(R.id.delete).performClick();
		Activity check = opened(RepealCheck.class);
		type(check, R.id.repeal_check_password, "demo1234");
		check.findViewById(R.id.check_sure).performClick();
		opened(LDSwipAndPIN.class);
		typePin(pin);
		opened(LDTrading.class);
		waitForToast("撤销成功");
		// Resuming the order list makes it reload, after which the first row shows the voided
		// status.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(orderScreen);
		waitUntil(() -> "已撤销".equals(((TextView) orders.getChildAt(0).findViewById(R.id.order_status)).getText().toString()));
	}
}
