/*
 * Tests the order list on a bound C821: listing with signature pictures, voiding, settling by
 * batch, and paging. paid carries a sale through pay and sign, then waits until the list's row
 * count matches the orders the server holds for demo. text renders a row through the adapter so
 * rows off screen can be read. repeal taps the first row's void button and enters a login password
 * on the check screen that opens.
 */
package com.jalsafen.pay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.Start;
import com.jalsafen.app.AppContext;
import com.jalsafen.stub.CardReader;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.ui.UITransOrders;
import com.jalsafen.zyt.ui.common.OrderScreen;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Orders on a bound C821. */
public class OrdersTest extends PayTestBase {

	/** Pays and signs; returns the order list the sign screen opens, once it shows the orders. */
	private Activity paid(Activity tools, String amount) throws Exception {
		Activity orders = sign(next(pay(tools, amount, "123456")));
		// Matching the server's order count means the list has reloaded with the new sale, not
		// just opened.
		waitUntil(() -> rows(orders).getAdapter().getCount() == server.orders.get("demo").size());
		return orders;
	}

	private static ListView rows(Activity orders) {
		return (ListView) orders.findViewById(R.id.order_list);
	}

	private static String text(Activity orders, int row, int id) {
		ListView list = rows(orders);
		// A fresh row is requested with a null convertView, so the position need not be on screen.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void twoPaymentsAreListedWithTheirSignatures() throws Exception {
		Activity tools = loginWithReader(DeviceType.C821);
		paid(tools, "10");
		Activity orders = paid(tools, "20.5");
		// Newest first: the 20.5 sale is row 0, shown as 20.50元.
		assertEquals("20.50元", text(orders, 0, R.id.amount));
		assertEquals("10.00元", text(orders, 1, R.id.amount));
		assertEquals("000002", server.orders.get("demo").get(0).getString("traceNo"));
		assertEquals("000001", server.orders.get("demo").get(1).getString("traceNo"));
		ListView list = rows(orders);
		// Clicking the first row opens its signature picture, which is waited for because it loads
		// asynchronously.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity pic = next(orders);
		waitUntil(() -> ((ImageView) pic.findViewById(R.id.signpic)).getDrawable() != null);
		// The transaction list is opened directly with an intent; its second row's signature icon
		// opens a screen whose image must become a BitmapDrawable.
		Activity trans = Start.open(new Intent(orders, UITransOrders.class));
		ListView tl = (ListView) trans.findViewById(R.id.trans_list_listview);
		waitUntil(() -> tl.getAdapter().getCount() == 2);
		tl.getAdapter().getView(1, null, tl).findViewById(R.id.sign_pic_img).performClick();
		Activity elc = next(trans);
		waitUntil(() -> ((ImageView) elc.findViewById(R.id.sign_pic_001)).getDrawable() instanceof BitmapDrawable);
	}

	/** The first row's void button, then the login password. */
	private static Activity repeal(Activity orders, String password) throws Exception {
		// getChildAt(0) is the first visible row, which is the newest order while the list is at
		// the top.
		rows(orders).getChildAt(0).findViewById(R.id.delete).performClick();
		Activity check = next(orders);
		type(check, R.id.repeal_check_password, password);
		check.findViewById(R.id.check_sure).performClick();
		return check;
	}

	@Test
	public void voidNeedsThePasswordAndTheCardAndHappensOnce() throws Exception {
		Activity tools = loginWithReader(DeviceType.C821);
		paid(tools, "1");
		Activity orders = paid(tools, "8.8");
		// A wrong login password is refused with a toast.
		repeal(orders, "wrong");
		waitForToast("登录密码错误");
		Activity check = repeal(orders, "demo1234");
		// With the right password, the check screen starts the swipe screen, where the card and
		// PIN are given again.
		Activity undo = swipe(next(check), "123456");
		TextView title = (TextView) undo.findViewById(R.id.title);
		waitUntil(() -> "撤销成功".equals(title.getText().toString()));
		// Continuing returns to the order list, where the voided row's delete button is gone, so
		// it cannot be voided twice.
		undo.findViewById(R.id.swipe_continue).performClick();
		Activity after = next(undo);
		waitUntil(() -> "已撤销".equals(text(after, 0, R.id.order_status)));
		assertEquals(View.GONE, rows(after).getAdapter().getView(0, null, rows(after)).findViewById(R.id.delete).getVisibility());
		assertEquals("000001000004", CardReader.of("C821").fetch());
	}

	@Test
	public void settlingClosesTheBatchThenAnotherReaderSellsAndSettlesInItsOwnBatch() throws Exception {
		Activity tools = loginWithReader(DeviceType.C821);
		Activity orders = paid(tools, "30");
		// The settle button opens a payment screen; confirming starts the settlement, and its
		// countdown text ends at 结算成功.
		orders.findViewById(R.id.main_head_right_text).performClick();
		Activity payment = next(orders);
		payment.findViewById(R.id.pay_ok).performClick();
		Activity paying = next(payment);
		TextView result = (TextView) paying.findViewById(R.id.count_down);
		waitUntil(() -> "结算成功".equals(result.getText().toString()));
		// The 30 sale at index 0 is now settled on the server.
		assertEquals("SETTLED", server.orders.get("demo").get(0).getString("orderStatus"));
		assertEquals("000002000001", CardReader.of("C821").fetch());
		// withReader switches the same login to an ME30. Its sale lists one row, and the earlier
		// C821 order is not among them.
		Activity me30 = sign(next(pay(withReader(orders, DeviceType.ME30), "1", "123456")));
		waitUntil(() -> rows(me30).getAdapter().getCount() == 1);
		me30.findViewById(R.id.main_head_right_text).performClick();
		Activity me30Payment = next(me30);
		me30Payment.findViewById(R.id.pay_ok).performClick();
		TextView me30Result = (TextView) next(me30Payment).findViewById(R.id.count_down);
		waitUntil(() -> "结算成功".equals(me30Result.getText().toString()));
		// Settling on the ME30 marks its own sale, now at index 0, as settled.
		assertEquals("SETTLED", server.orders.get("demo").get(0).getString("orderStatus"));
	}

	@Test
	public void ordersComeInPagesOfTen() throws Exception {
		Activity tools = loginWithReader(DeviceType.C821);
		List<JSONObject> seeded = new ArrayList<JSONObject>();
		// Eleven settled orders are seeded with ids 11 down to 1, so index 0 holds the highest id,
		// matching the newest-first order.
		for (int i = 11; i >= 1; i--) {
			seeded.add(new JSONObject().put("user", "demo").put("orderId", String.valueOf(i))
					.put("terminalCode", AppContext.getTerminalNumber()).put("orderNo", "R" + i).put("amount", i + ".00")
					.put("cardNo", "621700******5678").put("realCardNo", "").put("orderTime", "2020-01-01 10:00:00")
					.put("orderStatus", "SETTLED").put("batchNo", "000001").put("traceNo", "000001").put("signStatus", "Y"));
		}
		// Replaces the orders demo had, after login and before the order list is opened.
		server.orders.put("demo", seeded);
		tools.findViewById(R.id.tool_function_order).performClick();
		Activity orders = next(tools);
		ListView list = rows(orders);
		waitUntil(() -> list.getAdapter().getCount() == 10);
		// Scrolls to the last loaded row, and idling lets the list lay out before the drag.
		list.setSelection(9);
		ShadowLooper.idleMainLooper();
		View pull = orders.findViewById(R.id.main_pull_refresh_view);
		// A drag from y 400 up to y 100 at the bottom of the list makes the pull view load the
		// next page.
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 400, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 100, 0));
		waitUntil(() -> list.getAdapter().getCount() == 11);
		// Row 10 is order 1, the eleventh and last, with amount 1.00元.
		assertEquals("1.00元", text(orders, 10, R.id.amount));
		// a new sale, a pull-down refresh, then the list opened again shows the refreshed orders
		server.orders.get("demo").add(0, new JSONObject(seeded.get(0).toString()).put("orderId", "12").put("amount", "12.00"));
		((OrderScreen) orders).onRefresh(null);
		// The refresh is called directly with no view; the new order 12 then takes row 0.
		waitUntil(() -> "12.00元".equals(text(orders, 0, R.id.amount)));
		tools.findViewById(R.id.tool_function_order).performClick();
		Activity again = next(tools);
		// Reopening loads the first page of ten again, starting with the new order.
		waitUntil(() -> rows(again).getAdapter().getCount() == 10);
		assertEquals("12.00元", text(again, 0, R.id.amount));
	}
}
