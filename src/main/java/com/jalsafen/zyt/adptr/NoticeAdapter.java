package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalsafen.utils.bean.ItemDetail;
import com.jalsafen.ydzf.R;

import java.util.List;

/** 公告列表：标题与生效时间。列表直接持有调用者的 list，调用者改动后 notifyDataSetChanged 即可。 */
public class NoticeAdapter extends ArrayAdapter<ItemDetail> {
	private final int layout;

	public NoticeAdapter(Context context, List<ItemDetail> items, int layout) {
		super(context, layout, items);
		this.layout = layout;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		ItemDetail item = getItem(pos);
		((TextView) view.findViewById(R.id.notice_item_title)).setText(item.name);
		((TextView) view.findViewById(R.id.notice_item_time)).setText(item.value);
		return view;
	}
}
