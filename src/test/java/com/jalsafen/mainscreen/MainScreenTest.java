/*
 * Tests the main screen after login: tab switching, the account summary and settlement bills built
 * from sales seeded into the test server, notices and bulletin pop-ups, the merchant menu, the
 * introduction pages, and background services that report to the server. tab opens a tab's content
 * from UINavi.tabHost, pick taps a list row and opens what it starts, and waitForText polls the
 * window until a shown text view contains the words. sale builds the order records that tests put
 * into server.orders before logging in.
 */
package com.jalsafen.mainscreen;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalsafen.AppTestBase;
import com.jalsafen.Start;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.data.model.EntryMode;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.push.NotificationService;
import com.jalsafen.zyt.service.DevStatcSrvc;
import com.jalsafen.zyt.service.GongGaoService;
import com.jalsafen.zyt.service.ME11StatisticService;
import com.jalsafen.zyt.service.XMPPRegistService;
import com.jalsafen.zyt.ui.UIAppStart;
import com.jalsafen.zyt.ui.UIChgPwd;
import com.jalsafen.zyt.ui.UIIntroduction;
import com.jalsafen.zyt.ui.UILogin;
import com.jalsafen.zyt.ui.UIMyAccount;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.UIOwnDev;
import com.jalsafen.zyt.ui.UISettleCard;
import com.jalsafen.zyt.ui.UISubMerchant;
import com.jalsafen.zyt.ui.UISubSearch;
import com.jalsafen.zyt.ui.UISubTools;
import com.jalsafen.zyt.ui.common.CommonWebShow;
import com.jalsafen.zyt.ui.common.IshuaFunc;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.me11.ME11Knows;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

	/** Taps a tab icon and opens that tab's screen, as the TabHost does on a device. */
	static Activity tab(Activity navi, int icon) throws Exception {
		navi.findViewById(icon).performClick();
		// Reads the spec the click made current from the static UINavi.tabHost, then opens its
		// content intent as that tab's screen.
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(UINavi.tabHost).getCurrentTabSpec());
		return Start.open(spec.getContentAsIntent());
	}

	/** Taps a row of a list and opens the screen it starts. */
	static Activity pick(Activity screen, int list, int position) throws Exception {
		((ListView) screen.findViewById(list)).performItemClick(null, position, position);
		return next(screen);
	}

	/** The shown text view whose text contains the words, or null. */
	static TextView find(View view, String words) {
		// Depth-first in child order: the view itself is tested before its children, and the first
		// match wins. isShown is false when the view or any ancestor is hidden, so text on hidden
		// panels is never matched.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(words)) {
			return (TextView) view;
		}
		// The loop condition also guards the cast, so for a plain view the loop body never runs
		// and null follows.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), words);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void waitForText(Activity screen, String words) throws Exception {
		// Searches the whole window from its decor view on each poll.
		waitUntil(() -> find(screen.getWindow().getDecorView(), words) != null);
	}

	/** A sale as the payments job records it. */
	static JSONObject sale(String amount, LocalDate day) throws Exception {
		// orderTime is the ISO day from LocalDate followed by a fixed 10:00:00, so sales on
		// different days differ only in the date part.
		return new JSONObject().put("amount", amount).put("orderTime", day + " 10:00:00").put("orderStatus", "SUCCESS");
	}

	@Test
	public void tabsSwitchAndTheHeaderComesFromTheServer() throws Exception {
		Activity navi = login("demo", "demo1234");
		// The merchant name arrives from the server after login, so it is polled rather than
		// asserted at once.
		waitUntil(() -> "演示便利店".equals(AppContext.getMerchantName()));
		assertEquals(UISubSearch.class, tab(navi, R.id.tab2_search).getClass());
		// Each tab switch sets AppContext.workMode to that tab's entry mode.
		assertEquals(EntryMode.SEARCH, AppContext.workMode);
		assertEquals(UISubMerchant.class, tab(navi, R.id.tab3_merchant).getClass());
		assertEquals(EntryMode.MERCHANT, AppContext.workMode);
		assertEquals(UISubTools.class, tab(navi, R.id.tab1_tools).getClass());
		assertEquals(EntryMode.TOOL.toString(), UINavi.tabHost.getCurrentTabTag());
	}

	@Test
	public void accountSummaryIsComputedFromRecordedSalesAndRefreshes() throws Exception {
		List<JSONObject> sales = new ArrayList<JSONObject>(List.of(sale("100.00", LocalDate.now().minusDays(1))));
		// The list is put into server.orders before login, and the test keeps its reference to add
		// a sale later.
		server.orders.put("demo", sales);
		Activity account = pick(tab(login("demo", "demo1234"), R.id.tab2_search), R.id.search_funcs_list_listview, 0);
		assertEquals(UIMyAccount.class, account.getClass());
		// The only sale is from yesterday, so today's count is zero and the sale appears under its
		// settled day.
		waitForText(account, "今日交易笔数：0 笔");
		waitForText(account, LocalDate.now().minusDays(1) + " 已结算 99.22 元");
		// Inserted at the front of the list, then the refresh is triggered directly on the screen.
		sales.add(0, sale("12.50", LocalDate.now()));
		((UIMyAccount) account).onRefresh();
		// After the refresh, today's amount and the unsettled amount both show the new 12.50 sale.
		waitForText(account, "今日交易金额：12.50 元");
		waitForText(account, "未结算金额：12.50 元");
	}

	@Test
	public void noticesListBulletinsInForceAndOpenOne() throws Exception {
		Activity tools = tab(login("demo", "demo1234"), R.id.tab1_tools);
		// The header's right button on the tools tab opens the notice list.
		tools.findViewById(R.id.main_head_right).performClick();
		Activity notices = next(tools);
		waitForText(notices, "结算时间调整");
		assertEquals(2, ((ListView) notices.findViewById(R.id.notice_list_listview)).getCount());
		Activity page = pick(notices, R.id.notice_list_listview, 0);
		assertEquals(CommonWebShow.class, page.getClass());
		String url = shadowOf((WebView) page.findViewById(R.id.find_pwd_wv)).getLastLoadedUrl();
		// The first notice opens a web page for bulletin B001, requested with the login token in a
		// LOGINKEY header.
		assertTrue(url, url.endsWith("/customerapp/notice/getbulletininfo?bulletinId=B001"));
		assertEquals(AppContext.getLoginToken(),
				shadowOf((WebView) page.findViewById(R.id.find_pwd_wv)).getLastAdditionalHttpHeaders().get("LOGINKEY"));
	}

	@Test
	public void merchantMenuOpensEachScreenWithTheServersData() throws Exception {
		Activity merchant = tab(login("demo", "demo1234"), R.id.tab3_merchant);
		// Rows 0 to 3 of the merchant menu open password change, settlement card, devices and a
		// web page; the card and device screens are checked for text that comes from the server.
		assertEquals(UIChgPwd.class, pick(merchant, R.id.merchant_funcs_list_listview, 0).getClass());
		Activity cards = pick(merchant, R.id.merchant_funcs_list_listview, 1);
		assertEquals(UISettleCard.class, cards.getClass());
		waitForText(cards, "建设银行北京分行");
		Activity devices = pick(merchant, R.id.merchant_funcs_list_listview, 2);
		assertEquals(UIOwnDev.class, devices.getClass());
		waitForText(devices, "S/N:M35A00001");
		Activity faq = pick(merchant, R.id.merchant_funcs_list_listview, 3);
		assertNotNull(shadowOf((WebView) faq.findViewById(R.id.find_pwd_wv)).getLastLoadedUrl());
	}

	@Test
	public void merchantWithoutDevicesSeesTheEmptyState() throws Exception {
		// me11shop is the merchant whose device screen, row 2, must show the empty state.
		Activity devices = pick(tab(login("me11shop", "me111234"), R.id.tab3_merchant), R.id.merchant_funcs_list_listview, 2);
		waitForText(devices, "暂无设备");
	}

	@Test
	public void settlementBillsComeOnePageAtATime() throws Exception {
		List<JSONObject> sales = new ArrayList<JSONObject>();
		// Twelve sales, one per day from twelve days ago to yesterday, added oldest first.
		for (int day = 12; day > 0; day--) {
			sales.add(sale("10.00", LocalDate.now().minusDays(day)));
		}
		server.orders.put("demo", sales);
		Activity bills = pick(tab(login("demo", "demo1234"), R.id.tab2_search), R.id.search_funcs_list_listview, 3);
		ListView list = (ListView) bills.findViewById(R.id.sub_pay_list_listview);
		waitUntil(() -> list.getCount() == 10 + 2); // a page, the pull-down header and the load-more footer
		waitForText(bills, "0.08");
		// The footer is the adapter's last position, taken through getView.
		TextView footer = (TextView) list.getAdapter().getView(list.getCount() - 1, null, list);
		assertEquals("点击加载更多", footer.getText().toString());
		footer.performClick();
		// Clicking the footer loads the remaining two sales, after which its text says there is no
		// more.
		waitUntil(() -> list.getCount() == 12 + 2);
		assertEquals("没有更多了", footer.getText().toString());
	}

	@Test
	public void noSalesShowNoSettlementBills() throws Exception {
		Activity bills = pick(tab(login("demo", "demo1234"), R.id.tab2_search), R.id.search_funcs_list_listview, 3);
		// Nothing is seeded into server.orders here, and the bills screen shows its no-records
		// text.
		waitForText(bills, "暂无记录");
	}

	@Test
	public void cashierOffersTheMerchantsFees() throws Exception {
		Activity tools = tab(login("demo", "demo1234"), R.id.tab1_tools);
		tools.findViewById(R.id.tool_function_consume).performClick(); // no reader chosen yet: the M35 search opens
		assertEquals(BtSearchLandi.class.getName(), shadowOf(tools).getNextStartedActivity().getComponent().getClassName());
		// The second tap opens the amount screen, whose fee spinner must have 一般类 selected.
		tools.findViewById(R.id.tool_function_consume).performClick();
		Activity consume = next(tools);
		assertEquals("一般类", ((Spinner) consume.findViewById(R.id.trans_fee_select)).getSelectedItem());
	}

	@Test
	public void unboundMe11MerchantIsToldAboutTheReaderAndAskedToBindOne() throws Exception {
		Activity navi = login("me11shop", "me111234");
		// Logging in as this unbound ME11 merchant opens the reader introduction and shows a bind
		// dialog.
		assertEquals(ME11Knows.class, next(navi).getClass());
		Dialog bind = ShadowDialog.getLatestDialog();
		bind.findViewById(R.id.bind_ok).performClick();
		// Confirming opens the iShua page and closes the dialog.
		assertEquals(IshuaFunc.class, next(navi).getClass());
		assertFalse(bind.isShowing());
	}

	@Test
	public void introductionPagesLeadToLogin() throws Exception {
		Activity intro = Robolectric.buildActivity(UIIntroduction.class).setup().get();
		ViewPager pages = (ViewPager) intro.findViewById(R.id.welcome_guidePages);
		intro.findViewById(R.id.three).performClick();
		// Page indexes start at zero, so tapping the third dot shows index 2.
		assertEquals(2, pages.getCurrentItem());
		intro.findViewById(R.id.five).performClick();
		// The open button is looked up on each poll, since it is only found once the last page is
		// shown.
		waitUntil(() -> intro.findViewById(R.id.welcome_open) != null);
		intro.findViewById(R.id.welcome_open).performClick();
		assertEquals(UILogin.class, next(intro).getClass());
		// The introduction finishes itself when it opens the login.
		assertTrue(intro.isFinishing());
	}

	@Test
	public void newBulletinsPopUpUntilRead() throws Exception {
		login("demo", "demo1234");
		// The bulletin screen is started on the application rather than an activity, so the
		// application's queue is polled.
		run(GongGaoService.class);
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Activity show = Start.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		WebView page = (WebView) show.findViewById(R.id.gonggao_webview);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("bulletinId=B001"));
		// Each next click loads the following bulletin into the same WebView.
		show.findViewById(R.id.gonggao_next).performClick();
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("bulletinId=B002"));
		show.findViewById(R.id.gonggao_next).performClick();
		assertEquals("关闭", ((Button) show.findViewById(R.id.gonggao_next)).getText().toString());
		show.findViewById(R.id.gonggao_thelast).performClick(); // back one, then next goes forward again
		show.findViewById(R.id.gonggao_next).performClick();
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("bulletinId=B002"));
		show.findViewById(R.id.gonggao_next).performClick();
		show.findViewById(R.id.gonggao_next).performClick();
		assertTrue(show.isFinishing());
		// all read: the next main screen's check opens nothing
		Robolectric.buildActivity(UINavi.class).setup();
		Service again = run(GongGaoService.class);
		// Waiting until the service has stopped itself ensures its check is done before the queue
		// is examined.
		waitUntil(() -> shadowOf(again).isStoppedBySelf());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void backgroundReportsAreSentOnceAndTheirFlagsStopThem() throws Exception {
		login("demo", "demo1234");
		run(NotificationService.class);
		// Polled because the notification service sets the push number asynchronously.
		waitUntil(() -> !AppContext.getXunNumber().isEmpty());
		// Moves the main looper ten seconds ahead so delayed work posted so far runs before the
		// report services start.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		run(XMPPRegistService.class);
		run(DevStatcSrvc.class);
		// Both flags turn on once the two services have reported, and the server then holds the
		// push number and the device id under demo.
		waitUntil(() -> AppContext.isXirEnabled() && AppContext.isPiuEnabled());
		assertEquals(AppContext.getXunNumber(), server.pushAccounts.get("demo"));
		assertEquals(AppContext.getDeviceUid(), server.phones.get("demo").getString("externalId"));
		Robolectric.buildActivity(UINavi.class).setup();
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		// Drains every service the new main screen started, failing if either reporting service is
		// among them.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			assertFalse(i.toString(), i.getComponent().getClassName().matches(".*(XMPPRegistService|DevStatcSrvc)"));
		}
	}

	@Test
	public void me11CountersAreReportedThenCleared() throws Exception {
		// Two successes and one failure are counted before the app is launched.
		AppContext.incrementSendSuccessCount(RuntimeEnvironment.getApplication());
		AppContext.incrementSendSuccessCount(RuntimeEnvironment.getApplication());
		AppContext.incrementSendFailCount(RuntimeEnvironment.getApplication());
		launch();
		run(ME11StatisticService.class);
		// The success counter returns to zero after the report, and the server received the count
		// of two under the device id.
		waitUntil(() -> AppContext.getSendSuccessCount() == 0);
		assertEquals(2, server.me11Stats.get(AppContext.getDeviceUid()).getInt("sc"));
		Robolectric.buildActivity(UIAppStart.class).setup(); // reported just now: not again within six hours
		// Drains the started services and fails if the statistic service is among them.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			assertFalse(i.toString(), i.getComponent().getClassName().endsWith("ME11StatisticService"));
		}
	}
}
