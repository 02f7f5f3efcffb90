/*
 * Binds ExtraItem trade records to rows showing masked card text, a colored status, the amount,
 * the time and a signature icon. The two colors and the amount format are read once in the
 * constructor. Status codes are turned into display text through AppContext.deviceManager with the
 * ORDER_STATUS kind. When an item has a signature picture, its icon opens UISignPic with that
 * item's externalId.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsafen.utils.bean.ExtraItem;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.data.model.ErrorKind;
import com.jalsafen.zyt.ui.UISignPic;

import java.util.List;

public class TradeListAdapter extends BaseAdapter {
	/**
	 * Kept so the icon's click listener can start UISignPic.
	 */
	private Context context;
	private List<ExtraItem> items;
	private LayoutInflater inflater;
	private String amountFormat;
	private int redColor, grayColor;
	private int layoutId;

	public TradeListAdapter(Context ctx, List<ExtraItem> listData, int layout) {
		inflater = LayoutInflater.from(ctx);
		layoutId = layout;
		items = listData;
		context = ctx;
		redColor = ctx.getResources().getColor(R.color.red_text);
		grayColor = ctx.getResources().getColor(R.color.gray_text);
		amountFormat = ctx.getString(R.string.sm_trans_today_amount_number);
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
	public View getView(final int pos, View view, ViewGroup parent) {
		TradeHolder holder;
		if (view == null) {
			view = inflater.inflate(layoutId, null);
			holder = new TradeHolder();
			holder.rowLayout = (LinearLayout) view.findViewById(R.id.order_entity);
			holder.signImage = (ImageView) view.findViewById(R.id.sign_pic_img);
			holder.cardNoView = (TextView) view.findViewById(R.id.hide_cardno_001);
			holder.statusView = (TextView) view.findViewById(R.id.order_status_001);
			holder.amountView = (TextView) view.findViewById(R.id.money_001);
			holder.timeView = (TextView) view.findViewById(R.id.time_301);
			view.setTag(holder);
		} else {
			holder = (TradeHolder) view.getTag();
		}
		final ExtraItem item = items.get(pos);
		// A recycled row may still hold a listener from an earlier item, so disabling the icon
		// stops that listener from firing on a row without a picture.
		if (!item.haveSignPic) {
			holder.signImage.setImageResource(R.drawable.sign_pic_fail);
			holder.signImage.setEnabled(false);
		} else {
			holder.signImage.setEnabled(true);
			holder.signImage.setImageResource(R.drawable.sign_pic_succ);
			// A new listener is created on each bind and captures this row's final item, so a
			// recycled row opens the picture for the item it now shows.
			holder.signImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, UISignPic.class);
					intent.putExtra("externalId", item.externalId);
					intent.putExtra("isElectronic", true);
					context.startActivity(intent);
				}
			});
		}
		// The tag set here replaces the item from any earlier binding of this row.
		holder.rowLayout.setTag(item);
		holder.cardNoView.setText(item.pan);
		// These five codes show in red, and any other code, null included, shows in gray. For
		// example "REPEAL" is red and "SUCCESS" is gray.
		if ("REPEAL".equals(item.status) || "TRADED".equals(item.status) || "TRADE".equals(item.status)
				|| "REVERSALED".equals(item.status) || "INIT".equals(item.status)) {
			holder.statusView.setTextColor(redColor);
		} else {
			holder.statusView.setTextColor(grayColor);
		}
		holder.statusView.setText(AppContext.deviceManager.getErrorMessage(item.status, ErrorKind.ORDER_STATUS));
		holder.amountView.setText(String.format(amountFormat, item.amount));
		holder.timeView.setText(item.createTime);
		return view;
	}

	static class TradeHolder {
		public LinearLayout rowLayout;
		public ImageView signImage;
		public TextView cardNoView, statusView, amountView, timeView;
	}
}
