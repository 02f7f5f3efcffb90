/*
 * Collects discovered devices in a list it owns and shows each one by name. addEntity appends a
 * device unless an entry with the same non-null deviceId is already present, then tells the list
 * to redraw. getEntity returns the device at a position.
 */
package com.jalsafen.zyt.adptr.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.data.model.DeviceInfo2;

import java.util.ArrayList;
import java.util.List;

public class SearchListAdapter extends BaseAdapter {

	private Context context = null;

	private List<DeviceInfo2> items;
	private LayoutInflater inflater = null;

	public SearchListAdapter(Context context) {
		this.context = context;
		items = new ArrayList<DeviceInfo2>();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Throws IndexOutOfBoundsException for a position outside the list.
	 */
	public DeviceInfo2 getEntity(int pos) {
		return items.get(pos);
	}

	public void addEntity(DeviceInfo2 info) {
		boolean isExist = false;
		if (!items.isEmpty()) {
			int size = items.size();
			// Every entry is checked without stopping at the first match, which gives the same
			// result. A device whose deviceId is null never matches, so each such device is added
			// again.
			for (int i = 0; i < size; i++) {
				DeviceInfo2 item = items.get(i);
				isExist = (item.deviceId != null && info != null && item.deviceId.equals(info.deviceId)) || isExist;
			}
		}
		if (!isExist && info != null) {
			items.add(info);
		}
		// Called even when nothing was added.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	public class SearchItemHolder {
		private TextView nameView;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup parent) {
		SearchItemHolder holder = new SearchItemHolder();
		if (view == null) {
			// The constructor already sets the inflater; this fetches it again only if the field
			// is null.
			if (inflater == null) {
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			view = inflater.inflate(R.layout.search_bt_listview_item, null);
			holder.nameView = (TextView) view.findViewById(R.id.tv_qpos_name);
			view.setTag(holder);
		} else {
			holder = (SearchItemHolder) view.getTag();
		}
		// Always true, because the constructor creates the list and no other code replaces it.
		if (items != null) {
			DeviceInfo2 item = items.get(pos);
			holder.nameView.setText(item.deviceName);
		}
		return view;
	}
}
