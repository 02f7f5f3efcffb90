package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalsafen.utils.bean.IconItem;
import com.jalsafen.ydzf.R;

import java.util.List;

/** 商户页功能菜单：标题。列表直接持有调用者的 list，调用者改动后 notifyDataSetChanged 即可。 */
public class MerchantFunctionAdapter extends ArrayAdapter<IconItem> {
	private final int layout;

	public MerchantFunctionAdapter(Context context, List<IconItem> items, int layout) {
		super(context, layout, items);
		this.layout = layout;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		IconItem item = getItem(pos);
		((TextView) view.findViewById(R.id.merchant_func_title)).setText(item.title);
		return view;
	}
}
