package com.jalsafen.search;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.AppTestBase;
import com.jalsafen.Start;
import com.jalsafen.app.AppContext;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.ui.UINavi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class SearchTabTest extends AppTestBase {

	/** Opens the activity shown in UINavi's current tab, as the tab host would. */
	static Activity tab() throws Exception {
		return Start.open(shadowOf(shadowOf(UINavi.tabHost).getCurrentTabSpec()).getContentAsIntent());
	}

	/** Logs in after a sale of 5000.00 (and a voided one) and opens the search tab once the tools tab has the withdrawal switch. */
	private Activity searchTab() throws Exception {
		String now = LocalDate.now() + " 10:00:00";
		List<JSONObject> orders = new ArrayList<JSONObject>();
		orders.add(new JSONObject().put("amount", "200.00").put("orderTime", now).put("orderStatus", "REPEAL"));
		orders.add(new JSONObject().put("amount", "5000.00").put("orderTime", now).put("orderStatus", "SUCCESS"));
		server.orders.put("demo", orders);
		Activity navi = login("demo", "demo1234");
		navi.findViewById(R.id.tab1_tools).performClick();
		tab();
		waitUntil(() -> "0".equals(AppContext.getTxShowFlagText()));
		navi.findViewById(R.id.tab2_search).performClick();
		Activity search = tab();
		waitUntil(() -> balance(search).length() > 0);
		return search;
	}

	private static String balance(Activity search) {
		return ((TextView) search.findViewById(R.id.zztx_syje)).getText().toString();
	}

	private static Dialog withdraw(Activity search, String amount) throws Exception {
		type(search, R.id.zztx_edi, amount);
		search.findViewById(R.id.zztx_tx).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void withdrawPartOfTheBalance() throws Exception {
		Activity search = searchTab();
		assertEquals("5000.00", balance(search));
		search.findViewById(R.id.sub_serch_tx_about).performClick();
		assertEquals("T+0自助提现说明", ((TextView) next(search).findViewById(R.id.main_head_title)).getText().toString());
		Dialog confirm = withdraw(search, "1500");
		assertEquals("实际到账", "1492.50元", ((TextView) confirm.findViewById(R.id.mydialog_zztx3_dzje)).getText().toString());
		confirm.findViewById(R.id.mydialog_zztx3_btn).performClick();
		waitForToast("提现成功");
		waitUntil(() -> "3500.00".equals(balance(search)));
	}

	@Test
	public void emptyOrTooLargeAmountIsRefused() throws Exception {
		Activity search = searchTab();
		search.findViewById(R.id.zztx_tx).performClick();
		waitForToast("请输入提现金额");
		type(search, R.id.zztx_edi, "5000.01");
		search.findViewById(R.id.zztx_tx).performClick();
		waitForToast("提现金额不能大于当日剩余提现金额");
		type(search, R.id.zztx_edi, "999");
		search.findViewById(R.id.zztx_tx).performClick();
		waitForToast("单笔提现金额在1000-50000之间");
	}

	@Test
	public void withdrawalNotOpenedOffersToOpenT0() throws Exception {
		server.t0.put("demo", "N");
		Activity search = searchTab();
		withdraw(search, "1500").findViewById(R.id.mydialog_zzyx1_ok).performClick();
		waitForToast("您已开通T+0自助提现，次日生效");
		assertNotNull("正在开通中", withdraw(search, "1500").findViewById(R.id.mydialog_zztx2_btn));
	}

	/** A list entry of the search tab, its screen and the first row once the list is filled. */
	private static View listRow(Activity search, int position, int rows) throws Exception {
		((ListView) search.findViewById(R.id.search_funcs_list_listview)).performItemClick(null, position, position);
		ListView list = (ListView) next(search).findViewById(R.id.trans_list_listview);
		waitUntil(() -> list.getAdapter().getCount() == rows);
		return list.getAdapter().getView(0, null, list);
	}

	@Test
	public void summaryAndOrdersListTheSales() throws Exception {
		Activity search = searchTab();
		View day = listRow(search, 1, 1);
		assertEquals("金额：5000.00 元", ((TextView) day.findViewById(R.id.tsm_money_001)).getText().toString());
		assertEquals("笔数：1", ((TextView) day.findViewById(R.id.tsm_sum_001)).getText().toString());
		View order = listRow(search, 2, 2);
		assertEquals("已撤销", ((TextView) order.findViewById(R.id.order_status_001)).getText().toString());
	}
}
