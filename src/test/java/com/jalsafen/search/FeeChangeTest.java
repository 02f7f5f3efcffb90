/*
 * Checks that a fee chosen on the change-fee screen from the tools tab is submitted and appears as
 * the checked row when the screen is opened again.
 */
package com.jalsafen.search;

import android.app.Activity;
import android.widget.ListView;

import com.jalsafen.AppTestBase;
import com.jalsafen.ydzf.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FeeChangeTest extends AppTestBase {

	/**
	 * Each call opens a new change-fee screen from the tools tab and returns its list, so the
	 * second call shows the state after submitting.
	 */
	private static ListView openFees(Activity tools) throws Exception {
		tools.findViewById(R.id.tool_change_trans_fee).performClick();
		return (ListView) next(tools).findViewById(R.id.change_fee_list);
	}

	@Test
	public void changedFeeIsKeptAfterReopening() throws Exception {
		Activity navi = login("demo", "demo1234");
		navi.findViewById(R.id.tab1_tools).performClick();
		Activity tools = SearchTabTest.tab();
		ListView fees = openFees(tools);
		// Row 0 is checked before any change; after picking row 1 and submitting, the reopened
		// list must show row 1.
		assertEquals(0, fees.getCheckedItemPosition());
		fees.performItemClick(null, 1, 1);
		((Activity) fees.getContext()).findViewById(R.id.change_fee_submit).performClick();
		waitForToast("费率变更已提交");
		assertEquals(1, openFees(tools).getCheckedItemPosition());
	}
}
