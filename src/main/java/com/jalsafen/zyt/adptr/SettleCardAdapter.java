package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalsafen.utils.bean.LogEntry;
import com.jalsafen.ydzf.R;

import java.util.List;

/** 结算卡：序号、开户行、账号、起结金额。列表直接持有调用者的 list，调用者改动后 notifyDataSetChanged 即可。 */
public class SettleCardAdapter extends ArrayAdapter<LogEntry> {
	private final int layout;

	public SettleCardAdapter(Context context, List<LogEntry> items, int layout) {
		super(context, layout, items);
		this.layout = layout;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		LogEntry item = getItem(pos);
		((TextView) view.findViewById(R.id.settle_card_index)).setText(item.time);
		((TextView) view.findViewById(R.id.settle_card_bank)).setText(item.content);
		((TextView) view.findViewById(R.id.settle_card_no)).setText(item.type);
		((TextView) view.findViewById(R.id.settle_card_amount)).setText(item.result);
		return view;
	}
}
