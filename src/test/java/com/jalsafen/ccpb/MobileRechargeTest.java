/*
 * Covers mobile top-up: a 50 top-up paid through the M35 and its history entry. It also covers the
 * input checks that keep the recharge and repayment screens from moving on without a phone number,
 * a face value or an amount.
 */
package com.jalsafen.ccpb;

import android.app.Activity;
import android.widget.ListView;
import android.widget.RadioButton;

import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.ui.common.CCPBInputAmount;
import com.jalsafen.zyt.ui.common.MRHistory;
import com.jalsafen.zyt.ui.common.MobileRechargeScreen;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MobileRechargeTest extends CcpbTestBase {

	/** 给一个手机号充 50 元面额，充值记录里有这笔 */
	@Test
	public void topUpSeenInHistory() throws Exception {
		Activity tools = toolsWithReader(R.id.tool_function_sjcz);
		tools.findViewById(R.id.tool_function_sjcz).performClick();
		Activity recharge = opened(MobileRechargeScreen.class);
		type(recharge, R.id.mr_phone_et, "13912345678");
		((RadioButton) recharge.findViewById(R.id.mr_face_50)).setChecked(true);
		recharge.findViewById(R.id.mr_next_bt).performClick();
		pin(opened(LDSwipAndPIN.class));
		waitForToast("充值成功");
		// Tapping the top-up button again opens a new recharge screen, which is the route to its
		// history button.
		tools.findViewById(R.id.tool_function_sjcz).performClick();
		opened(MobileRechargeScreen.class).findViewById(R.id.mr_history_bt).performClick();
		ListView list = (ListView) opened(MRHistory.class).findViewById(R.id.mr_history_list);
		waitUntil(() -> list.getAdapter().getCount() == 1);
	}

	/** 手机号为空、未选面额、还款金额为空时都不往下走 */
	@Test
	public void emptyPhoneOrAmountRefused() throws Exception {
		Activity recharge = Robolectric.buildActivity(MobileRechargeScreen.class).setup().get();
		recharge.findViewById(R.id.mr_next_bt).performClick();
		waitForToast(recharge.getString(R.string.mr_phone_hint));
		type(recharge, R.id.mr_phone_et, "13800138000");
		recharge.findViewById(R.id.mr_next_bt).performClick();
		// The phone is filled this time, so the second refusal must show the face-value hint
		// instead of the phone hint.
		waitForToast(recharge.getString(R.string.mr_amount_hint));
		// Neither refusal may have started another screen.
		assertNull(shadowOf(recharge).getNextStartedActivity());
		Activity payback = Robolectric.buildActivity(CCPBInputAmount.class).setup().get();
		payback.findViewById(R.id.amount_next).performClick();
		// The repayment amount screen signals an empty amount with an animation on its input
		// field, so the test checks that an animation is set.
		assertNotNull(payback.findViewById(R.id.ccpb_input_edit).getAnimation());
	}
}
