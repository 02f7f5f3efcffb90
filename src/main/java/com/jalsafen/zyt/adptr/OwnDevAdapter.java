package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalsafen.utils.bean.BankItem;
import com.jalsafen.ydzf.R;

import java.util.List;

/** 我的设备：序列号、型号与绑定手机号。列表直接持有调用者的 list，调用者改动后 notifyDataSetChanged 即可。 */
public class OwnDevAdapter extends ArrayAdapter<BankItem> {
	private final int layout;

	public OwnDevAdapter(Context context, List<BankItem> items, int layout) {
		super(context, layout, items);
		this.layout = layout;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		BankItem item = getItem(pos);
		((TextView) view.findViewById(R.id.own_dev_sn)).setText(item.bankName);
		((TextView) view.findViewById(R.id.own_dev_type)).setText(item.branchCode);
		((TextView) view.findViewById(R.id.own_dev_phone)).setText(item.branchName);
		return view;
	}
}
