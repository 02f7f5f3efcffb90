package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.View;

import com.jalsafen.utils.bean.SettleBill;
import com.jalsafen.ydzf.R;

import java.util.List;

/** 结算记录：日期、结算金额、手续费、状态（失败时附原因）。 */
public class PaymentAdapter extends RowAdapter<SettleBill> {

	public PaymentAdapter(Context context, List<SettleBill> items, int layout) {
		super(context, items, layout);
	}

	@Override
	protected void bind(View view, SettleBill item) {
		text(view, R.id.pay_item_date, item.settleDate);
		text(view, R.id.pay_item_amount, item.settleAmount);
		text(view, R.id.pay_item_fee, item.settleFee);
		text(view, R.id.pay_item_status, item.failMessage == null ? item.settleStatus : item.settleStatus + " " + item.failMessage);
	}
}
