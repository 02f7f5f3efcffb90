package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalsafen.utils.bean.RecordItem;
import com.jalsafen.ydzf.R;

import java.util.List;

/** 信用卡还款记录：卡号、金额、时间、状态。列表直接持有调用者的 list，调用者改动后 notifyDataSetChanged 即可。 */
public class ListItemAdapter extends ArrayAdapter<RecordItem> {
	private final int layout;

	public ListItemAdapter(Context context, List<RecordItem> items, int layout) {
		super(context, layout, items);
		this.layout = layout;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		RecordItem item = getItem(pos);
		((TextView) view.findViewById(R.id.ccpb_item_card)).setText(item.recordTime);
		((TextView) view.findViewById(R.id.ccpb_item_amount)).setText(item.recordName);
		((TextView) view.findViewById(R.id.ccpb_item_time)).setText(item.recordType);
		((TextView) view.findViewById(R.id.ccpb_item_status)).setText(item.recordRemark);
		return view;
	}
}
