/*
 * Checks card sales from the tools page for each reader type. pay from PayTestBase runs the amount
 * and PIN steps, and next opens the sign screen, whose class differs by reader. Also covers a
 * wrong PIN, which leaves no order on the server, and empty or zero amounts, which start no
 * screen.
 */
package com.jalsafen.pay;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.bbpos.BBPOSSign;
import com.jalsafen.zyt.bbpos.bt.BTBBPOSSign;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.ui.me11.ME11Sign;
import com.jalsafen.zyt.ui.newland.NLSign;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConsumeTest extends PayTestBase {

	@Test
	public void me30SaleIsApprovedSignedAndListed() throws Exception {
		// ME30 sales go to NLSign; signing there returns the order list with the new sale.
		Activity sign = next(pay(loginWithReader(DeviceType.ME30), "12.34", "123456"));
		assertEquals(NLSign.class, sign.getClass());
		Activity orders = sign(sign);
		assertEquals(OrderScreen.class, orders.getClass());
		ListView list = (ListView) orders.findViewById(R.id.order_list);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		// The list shows the amount with two decimals and a 元 suffix.
		assertEquals("12.34元", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.amount)).getText().toString());
	}

	@Test
	public void me11SaleIsApproved() throws Exception {
		assertEquals(ME11Sign.class, next(pay(loginWithReader(DeviceType.ME11), "3", "123456")).getClass());
	}

	@Test
	public void m188SaleIsApproved() throws Exception {
		Activity sign = next(pay(loginWithReader(DeviceType.M188), "3", "123456"));
		assertEquals(BTBBPOSSign.class, sign.getClass());
		sign(sign).findViewById(R.id.main_head_right_text).performClick();
		waitForToast("敬请期待"); // the BBPOS readers have no settlement
	}

	@Test
	public void m1210SaleIsApproved() throws Exception {
		assertEquals(BBPOSSign.class, next(pay(loginWithReader(DeviceType.M1210), "3", "123456")).getClass());
	}

	@Test
	public void wrongPinIsDeclined() throws Exception {
		Activity trading = pay(loginWithReader(DeviceType.ME30), "5", "654321");
		TextView reason = (TextView) trading.findViewById(R.id.fail_reason);
		waitUntil(() -> "密码错误".equals(reason.getText().toString()));
		// A declined sale leaves nothing on the server.
		assertTrue(server.orders.isEmpty());
	}

	@Test
	public void emptyOrZeroAmountIsRefused() throws Exception {
		Activity tools = loginWithReader(DeviceType.ME30);
		tools.findViewById(R.id.tool_function_consume).performClick();
		// Waits until the tap has started the amount screen, then builds that screen from the same
		// intent.
		waitUntil(() -> shadowOf(tools).peekNextStartedActivity() != null);
		// recreated, as on rotation, before the amounts are typed
		Activity consume = Robolectric.buildActivity(ConsumeScreen.class, shadowOf(tools).getNextStartedActivity()).setup().recreate().get();
		// Empty, 0 and 0.00 are each typed in turn, and each must start no screen.
		for (String amount : new String[] { "", "0", "0.00" }) {
			type(consume, R.id.consume_input_edit, amount);
			consume.findViewById(R.id.ok).performClick();
			// Idles the main looper so any start the click posted has happened before the check.
			ShadowLooper.idleMainLooper();
			assertNull(shadowOf(consume).getNextStartedActivity());
		}
	}
}
