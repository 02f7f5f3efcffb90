package com.jalsafen.zyt.ui.common;

import android.app.Activity;

import com.jalsafen.AppTestBase;
import com.jalsafen.ydzf.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MobileRechargeTest extends AppTestBase {

	/** 手机号为空、未选面额、还款金额为空时都不往下走 */
	@Test
	public void emptyPhoneOrAmountRefused() throws Exception {
		Activity recharge = Robolectric.buildActivity(MobileRechargeScreen.class).setup().get();
		recharge.findViewById(R.id.mr_next_bt).performClick();
		waitForToast(recharge.getString(R.string.mr_phone_hint));
		type(recharge, R.id.mr_phone_et, "13800138000");
		recharge.findViewById(R.id.mr_next_bt).performClick();
		waitForToast(recharge.getString(R.string.mr_amount_hint));
		assertNull(shadowOf(recharge).getNextStartedActivity());
		Activity payback = Robolectric.buildActivity(CCPBInputAmount.class).setup().get();
		payback.findViewById(R.id.amount_next).performClick();
		assertNotNull(payback.findViewById(R.id.ccpb_input_edit).getAnimation());
	}
}
