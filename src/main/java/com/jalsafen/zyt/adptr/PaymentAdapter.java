package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalsafen.utils.bean.SettleBill;
import com.jalsafen.ydzf.R;

import java.util.List;

/** 结算记录：日期、结算金额、手续费、状态（失败时附原因）。列表直接持有调用者的 list，调用者改动后 notifyDataSetChanged 即可。 */
public class PaymentAdapter extends ArrayAdapter<SettleBill> {
	private final int layout;

	public PaymentAdapter(Context context, List<SettleBill> items, int layout) {
		super(context, layout, items);
		this.layout = layout;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		SettleBill item = getItem(pos);
		((TextView) view.findViewById(R.id.pay_item_date)).setText(item.settleDate);
		((TextView) view.findViewById(R.id.pay_item_amount)).setText(item.settleAmount);
		((TextView) view.findViewById(R.id.pay_item_fee)).setText(item.settleFee);
		((TextView) view.findViewById(R.id.pay_item_status)).setText(item.failMessage == null ? item.settleStatus : item.settleStatus + " " + item.failMessage);
		return view;
	}
}
