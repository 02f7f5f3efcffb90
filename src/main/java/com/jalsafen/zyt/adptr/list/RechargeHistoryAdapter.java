/*
 * Lists recharge history entries stored in MerchantInfo fields. merchantNo shows as the phone
 * number, merchantName as the amount, phone as the time, and address as a status code mapped to
 * colored text. setItems swaps the list by reference without notifying, so the caller triggers the
 * redraw.
 */
package com.jalsafen.zyt.adptr.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsafen.utils.bean.MerchantInfo;
import com.jalsafen.ydzf.R;

import java.util.List;

public class RechargeHistoryAdapter extends BaseAdapter {
	private List<MerchantInfo> items;
	/**
	 * Kept for the string and color lookups made on each bind.
	 */
	private Context context;
	private LayoutInflater inflater;

	public RechargeHistoryAdapter(Context context, List<MerchantInfo> list) {
		items = list;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void setItems(List<MerchantInfo> list) {
		items = list;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int pos) {
		// Returns null instead of throwing when no list is set.
		return items != null ? items.get(pos) : null;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		RechargeHistoryHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.mr_history_list_item, null);
			holder = new RechargeHistoryHolder();
			holder.phoneView = (TextView) view.findViewById(R.id.mr_phone_num);
			holder.amountView = (TextView) view.findViewById(R.id.mr_amount);
			holder.timeView = (TextView) view.findViewById(R.id.mr_time);
			holder.statusView = (TextView) view.findViewById(R.id.mr_status);
			view.setTag(holder);
		} else {
			holder = (RechargeHistoryHolder) view.getTag();
		}
		MerchantInfo merchant = items.get(pos);
		holder.phoneView.setText(merchant.merchantNo);
		// money_format receives merchantName as its argument.
		holder.amountView.setText(context.getString(R.string.money_format, merchant.merchantName));
		// address holds a status code. "30" shows status 02 in green, "31" shows status 03 in red,
		// and "32" to "34" show status 01 in orange. Any other code clears the text.
		if ("30".equals(merchant.address)) {
			holder.statusView.setTextColor(context.getResources().getColor(R.color.green));
			holder.statusView.setText(context.getString(R.string.recharge_status_02));
		} else if ("31".equals(merchant.address)) {
			holder.statusView.setTextColor(context.getResources().getColor(R.color.red));
			holder.statusView.setText(context.getString(R.string.recharge_status_03));
		} else if ("32".equals(merchant.address) || "33".equals(merchant.address) || "34".equals(merchant.address)) {
			holder.statusView.setTextColor(context.getResources().getColor(R.color.orange));
			holder.statusView.setText(context.getString(R.string.recharge_status_01));
		} else {
			holder.statusView.setText("");
		}
		holder.timeView.setText(merchant.phone);
		return view;
	}

	class RechargeHistoryHolder {
		TextView phoneView, amountView, timeView, statusView;
	}
}
