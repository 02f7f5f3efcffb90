/*
 * Binds orders to rows showing amount, card number, time, a status label and two buttons whose
 * visibility depends on the order. The labels and the black color are read once from the
 * OrderScreen. Every button made clickable gets that screen as its listener and an OrderActionTag
 * as its tag. The one listener can therefore read from the clicked view's tag which action was
 * chosen and for which order.
 */
package com.jalsafen.zyt.adptr.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.jalsafen.utils.bean.OrderBean;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.ui.common.OrderScreen;

import java.util.List;

/**
 * Adapter for order rows. The OrderScreen handles the void and sign-again clicks.
 */
public class OrderListAdapter extends BaseAdapter {
	private List<OrderBean> items;
	/**
	 * Used as the Context for strings, colors and inflation, and as the click listener for both
	 * buttons.
	 */
	private OrderScreen screen;
	private LayoutInflater inflater;
	private String amountFormat;
	private String accountLabel, repealedLabel, initLabel, unknownLabel, settledLabel;
	private int blackColor;

	/**
	 * setItems swaps the list by reference without notifying, so the caller must trigger the
	 * redraw.
	 */
	public OrderListAdapter(OrderScreen activity, List<OrderBean> listData) {
		items = listData;
		screen = activity;
		amountFormat = screen.getString(R.string.rmb2);
		inflater = LayoutInflater.from(activity);
		accountLabel = screen.getString(R.string.account);
		repealedLabel = screen.getString(R.string.repealed);
		initLabel = screen.getString(R.string.order_type_map_init);
		unknownLabel = screen.getString(R.string.order_type_map_unknown);
		settledLabel = screen.getString(R.string.order_type_map_settled);
		blackColor = screen.getResources().getColor(R.color.black_text);
	}

	public void setItems(List<OrderBean> list) {
		items = list;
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
		OrderListHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.order_list_item, null);
			holder = new OrderListHolder();
			holder.amountView = (TextView) view.findViewById(R.id.amount);
			holder.cardNoView = (TextView) view.findViewById(R.id.card_no);
			holder.orderTimeView = (TextView) view.findViewById(R.id.order_time);
			holder.statusView = (TextView) view.findViewById(R.id.order_status);
			holder.deleteButton = (Button) view.findViewById(R.id.delete);
			holder.signAgainButton = (Button) view.findViewById(R.id.signAgain);
			view.setTag(holder);
		} else {
			holder = (OrderListHolder) view.getTag();
		}
		OrderBean order = items.get(pos);
		// The rmb2 format receives the order amount as its only argument.
		holder.amountView.setText(String.format(amountFormat, order.amount));
		holder.cardNoView.setText(order.cardNo);
		holder.orderTimeView.setText(order.orderTime);
		// Both outer branches hide the delete button and show the status view; TRADED and TRADE
		// rows, not yet settled, then show it as their void button.
		if (!"SUCCESS".equals(order.orderStatus)) {
			holder.deleteButton.setVisibility(View.GONE);
			holder.statusView.setVisibility(View.VISIBLE);
			// ACCOUNT and SETTLED share the settled label, and so does SUCCESS below. For example
			// "ACCOUNT" shows settledLabel with the delete button hidden.
			if ("ACCOUNT".equals(order.orderStatus) || "SETTLED".equals(order.orderStatus)) {
				holder.statusView.setText(settledLabel);
			} else if ("REPEAL".equals(order.orderStatus)) {
				holder.statusView.setText(repealedLabel);
			} else if ("TRADED".equals(order.orderStatus) || "TRADE".equals(order.orderStatus)) {
				holder.statusView.setText(initLabel);
				holder.statusView.setTextColor(blackColor);
				OrderActionTag repeal = new OrderActionTag();
				// The tag and listener are set again on each bind, so a recycled row carries the
				// order it now shows and not the previous one.
				repeal.action = 1;
				repeal.order = order;
				holder.deleteButton.setVisibility(View.VISIBLE);
				holder.deleteButton.setOnClickListener(screen);
				holder.deleteButton.setTag(repeal);
			} else {
				// Any other code, null included, shows the unknown label in black.
				holder.statusView.setText(unknownLabel);
				holder.statusView.setTextColor(blackColor);
			}
		}
		else if ("SUCCESS".equals(order.orderStatus)) {
			holder.deleteButton.setVisibility(View.GONE);
			holder.statusView.setVisibility(View.VISIBLE);
			holder.statusView.setText(settledLabel);
		}
		// 重新签名按钮
		if (!"".equals(order.realCardNo)) {
			holder.signAgainButton.setVisibility(View.VISIBLE);
			OrderActionTag tag = new OrderActionTag();
			tag.action = 2;
			tag.order = order;
			holder.signAgainButton.setOnClickListener(screen);
			holder.signAgainButton.setTag(tag);
		} else {
			holder.signAgainButton.setVisibility(View.GONE);
		}
		return view;
	}

	class OrderListHolder {
		TextView orderTimeView, amountView, cardNoView, statusView;
		Button deleteButton, signAgainButton;
	}
}
