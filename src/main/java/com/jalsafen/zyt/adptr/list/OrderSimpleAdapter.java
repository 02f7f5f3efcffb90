/*
 * Read-only form of the order list. It uses the same row layout, but fills only amount, card
 * number and time, and hides both buttons on every bind. The status view is never set here, so it
 * keeps what the layout defines. No listeners or tags are attached, so rows carry no order
 * actions.
 */
package com.jalsafen.zyt.adptr.list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.jalsafen.utils.bean.OrderBean;
import com.jalsafen.ydzf.R;

import java.util.List;

public class OrderSimpleAdapter extends BaseAdapter {
	private List<OrderBean> items;
	private LayoutInflater inflater;
	/**
	 * The rmb2 format string, given the order amount as its only argument.
	 */
	private String amountFormat;

	public OrderSimpleAdapter(Activity activity, List<OrderBean> listData) {
		items = listData;
		amountFormat = activity.getString(R.string.rmb2);
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		OrderSimpleHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.order_list_item, null);
			holder = new OrderSimpleHolder();
			holder.amountView = (TextView) view.findViewById(R.id.amount);
			holder.cardNoView = (TextView) view.findViewById(R.id.card_no);
			holder.orderTimeView = (TextView) view.findViewById(R.id.order_time);
			holder.statusView = (TextView) view.findViewById(R.id.order_status);
			holder.deleteButton = (Button) view.findViewById(R.id.delete);
			holder.signAgainButton = (Button) view.findViewById(R.id.signAgain);
			view.setTag(holder);
		} else {
			holder = (OrderSimpleHolder) view.getTag();
		}
		OrderBean order = items.get(pos);
		holder.amountView.setText(String.format(amountFormat, order.amount));
		holder.cardNoView.setText(order.cardNo);
		holder.orderTimeView.setText(order.orderTime);
		// Hidden on every bind, not only at inflation, so no row from this adapter ever shows
		// them.
		holder.deleteButton.setVisibility(View.GONE);
		holder.signAgainButton.setVisibility(View.GONE);
		return view;
	}

	class OrderSimpleHolder {
		TextView orderTimeView, amountView, cardNoView, statusView;
		Button deleteButton, signAgainButton;
	}
}
