package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** 按布局逐行显示的列表。列表直接持有调用者的 list，调用者改动后 notifyDataSetChanged 即可；子类填一行的各项。 */
public abstract class RowAdapter<T> extends ArrayAdapter<T> {
	private final int layout;

	public RowAdapter(Context context, List<T> items, int layout) {
		super(context, layout, items);
		this.layout = layout;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		bind(view, getItem(pos));
		return view;
	}

	protected abstract void bind(View view, T item);

	protected static void text(View view, int id, String text) {
		((TextView) view.findViewById(id)).setText(text);
	}
}
