package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalsafen.utils.bean.CounterBean;
import com.jalsafen.ydzf.R;

import java.util.List;

/** 查询页功能菜单：标题。列表直接持有调用者的 list，调用者改动后 notifyDataSetChanged 即可。 */
public class SearchFuncAdapter extends ArrayAdapter<CounterBean> {
	private final int layout;

	public SearchFuncAdapter(Context context, List<CounterBean> items, int layout) {
		super(context, layout, items);
		this.layout = layout;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		CounterBean item = getItem(pos);
		((TextView) view.findViewById(R.id.search_func_title)).setText(item.label);
		return view;
	}
}
