package com.jalsafen.zyt.adptr;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsafen.utils.bean.CounterBean;
import com.jalsafen.ydzf.R;

import java.util.List;

/**
 * 查询页的功能列表，每行显示一项的标题。
 */
public class SearchFuncAdapter extends BaseAdapter {
	private List<CounterBean> items;
	private LayoutInflater inflater;
	private int layoutId;

	public SearchFuncAdapter(Activity ctx, List<CounterBean> listData, int layout) {
		inflater = LayoutInflater.from(ctx);
		layoutId = layout;
		items = listData;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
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
		if (view == null) {
			view = inflater.inflate(layoutId, null);
		}
		((TextView) view.findViewById(R.id.search_func_title)).setText(items.get(pos).label);
		return view;
	}
}
