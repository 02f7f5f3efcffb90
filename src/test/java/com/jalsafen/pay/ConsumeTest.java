package com.jalsafen.pay;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.ui.newland.NLSign;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ConsumeTest extends PayTestBase {

	@Test
	public void me30SaleIsApprovedSignedAndListed() throws Exception {
		Activity sign = next(pay(loginWithReader(DeviceType.ME30), "12.34", "123456"));
		assertEquals(NLSign.class, sign.getClass());
		Activity orders = sign(sign);
		assertEquals(OrderScreen.class, orders.getClass());
		ListView list = (ListView) orders.findViewById(R.id.order_list);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("12.34元", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.amount)).getText().toString());
	}
}
