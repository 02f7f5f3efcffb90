/*
 * Binds a list of ServiceItem records to rows inflated from a layout the caller chooses, and fills
 * four text views per row. The constructor reads the two format strings once. getView then fills
 * them from the item at each position, and reuses the holder tagged on a recycled row instead of
 * searching for the views again.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsafen.utils.bean.ServiceItem;
import com.jalsafen.ydzf.R;

import java.util.List;

public class SummaryListAdapter extends BaseAdapter {
	/**
	 * Held by reference as passed in. getCount reports zero for a null list, so a list view makes
	 * no getView call in that case.
	 */
	private List<ServiceItem> items;
	private LayoutInflater inflater;
	private int layoutId;
	/**
	 * Format strings read once in the constructor; getView passes each of them a single argument.
	 */
	private String amountLabel, countLabel;

	public SummaryListAdapter(Context ctx, List<ServiceItem> listData, int layout) {
		inflater = LayoutInflater.from(ctx);
		layoutId = layout;
		items = listData;
		amountLabel = ctx.getString(R.string.tsm_sum_amount);
		countLabel = ctx.getString(R.string.tsm_sum_num);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items == null ? null : items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		SummaryHolder holder;
		if (view == null) {
			// Inflating with a null parent makes the row root ignore the list's layout params and
			// use defaults.
			view = inflater.inflate(layoutId, null);
			holder = new SummaryHolder();
			holder.companyView = (TextView) view.findViewById(R.id.tsm_company_001);
			holder.timeView = (TextView) view.findViewById(R.id.tsm_time_001);
			holder.amountView = (TextView) view.findViewById(R.id.tsm_money_001);
			holder.sumView = (TextView) view.findViewById(R.id.tsm_sum_001);
			view.setTag(holder);
		} else {
			holder = (SummaryHolder) view.getTag();
		}
		ServiceItem item = items.get(pos);
		// remark goes to the company view, status to the time view, serviceName into the amount
		// format and price into the count format.
		holder.companyView.setText(item.remark);
		holder.timeView.setText(item.status);
		holder.amountView.setText(String.format(amountLabel, item.serviceName));
		holder.sumView.setText(String.format(countLabel, item.price));
		return view;
	}

	static class SummaryHolder {
		public TextView companyView, timeView, amountView, sumView;
	}
}
