/*
 * Exercises credit-card repayment and a balance enquiry on the M35. One test binds a card, repays
 * 100, follows the payment into both history lists and then deletes the card. The other opens the
 * swipe screen directly for a balance query. Both rely on toolsWithReader having connected the
 * reader and set the stub card.
 */
package com.jalsafen.ccpb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalsafen.Start;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.ui.UICCPB;
import com.jalsafen.zyt.ui.common.CCPBAddOneCard;
import com.jalsafen.zyt.ui.common.CCPBInputAmount;
import com.jalsafen.zyt.ui.common.CCPBMain;
import com.jalsafen.zyt.ui.common.CCRHistory;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

public class CreditCardPayBackTest extends CcpbTestBase {

	/** 添加信用卡还 100 元，卡绑定在列表里，还款记录里有这笔（也在查询页的信用卡还款记录里），再删掉这张卡 */
	@Test
	public void bindPayBackSeeHistoryAndDelete() throws Exception {
		Activity tools = toolsWithReader(R.id.tool_function_xykhk);
		// Second tap on the same button: the reader is now connected, so this opens the repayment
		// main screen instead of the search.
		tools.findViewById(R.id.tool_function_xykhk).performClick();
		opened(CCPBMain.class).findViewById(R.id.addcard_rl).performClick();
		Activity add = opened(CCPBAddOneCard.class);
		type(add, R.id.ccno_input_et, "6225880012345675");
		add.findViewById(R.id.next_bt).performClick();
		Activity amount = opened(CCPBInputAmount.class);
		type(amount, R.id.ccpb_input_edit, "100");
		amount.findViewById(R.id.amount_next).performClick();
		pin(opened(LDSwipAndPIN.class));
		waitForToast("还款成功");
		// Back from the add-card screen leads to a repayment main screen whose card list should
		// now hold the bound card.
		add.findViewById(R.id.main_head_back).performClick();
		Activity main = opened(CCPBMain.class);
		ViewGroup cards = (ViewGroup) main.findViewById(R.id.ccpoperate_ll);
		waitUntil(() -> cards.getChildCount() == 1);
		main.findViewById(R.id.ccphistory_rl).performClick();
		ListView records = (ListView) opened(CCRHistory.class).findViewById(R.id.ccp_record_lv);
		waitUntil(() -> records.getAdapter() != null && records.getAdapter().getCount() == 1);
		// Uses the navi kept by toolsWithReader to open the query tab the same way the tools tab
		// was opened.
		Activity search = Start.open(shadowOf(shadowOf(((android.app.TabActivity) navi).getTabHost()).getSpecByTag("SEARCH")).getContentAsIntent());
		tap(search, R.id.search_funcs_list_listview, "信用卡还款记录");
		ListView paybacks = (ListView) opened(UICCPB.class).findViewById(R.id.ccpb_list_listview);
		waitUntil(() -> paybacks.getAdapter().getCount() == 3);
		// Deleting goes through a confirmation dialog, and the card row only disappears after its
		// positive button is pressed.
		main.findViewById(R.id.deletecard_rl).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> cards.getChildCount() == 0);
	}

	/** 查余额：工具页在刷卡器连上后以 businessType 41 打开刷卡界面（UISubTools 的 202） */
	@Test
	public void balanceOfTheSwipedCard() throws Exception {
		toolsWithReader(R.id.tool_function_consume);
		// Built directly with the extra the tools page would pass; pin then answers its PIN box,
		// and the balance arrives as a toast.
		pin(Robolectric.buildActivity(LDSwipAndPIN.class, new Intent().putExtra("businessType", 41)).setup().get());
		waitForToast("余额：8888.00元");
	}
}
