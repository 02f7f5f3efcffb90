/*
 * Shows menu entries as rows with a title and an icon, using one fixed layout. setItems replaces
 * the list by reference and does not call notifyDataSetChanged, so the caller must call it for the
 * list to redraw. Each row's holder also records the bound item's type.
 */
package com.jalsafen.zyt.adptr.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.core.model.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class FuncListAdapter extends BaseAdapter {

	/**
	 * Starts empty, so the count is zero before setItems. Passing null to setItems also gives a
	 * count of zero.
	 */
	private List<MenuItem> items = new ArrayList<MenuItem>();
	private LayoutInflater inflater;

	public FuncListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setItems(List<MenuItem> list) {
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
	
	public class FuncItemHolder {
		private TextView titleView;
		private ImageView iconView;
		/**
		 * Copied from the bound item on every bind, so a holder read from a row's tag reflects the
		 * item now shown there.
		 */
		public int itemType;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup parent) {
		FuncItemHolder holder = new FuncItemHolder();
		if (view == null) {
			view = inflater.inflate(R.layout.simple_list_item_1, null);
			holder.titleView = (TextView) view.findViewById(R.id.func_title_055);
			holder.iconView = (ImageView) view.findViewById(R.id.func_next_055);
			holder.itemType = items.get(pos).itemType;
			view.setTag(holder);
		} else {
			holder = (FuncItemHolder) view.getTag();
		}
		if (items != null) {
			holder.titleView.setText(items.get(pos).title);
			holder.iconView.setImageResource(items.get(pos).iconRes);
			holder.itemType = items.get(pos).itemType;
		}
		return view;
	}
}
