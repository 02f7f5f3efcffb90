package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.View;

import com.jalsafen.utils.bean.BankItem;
import com.jalsafen.ydzf.R;

import java.util.List;

/** 我的设备：序列号、型号与绑定手机号。 */
public class OwnDevAdapter extends RowAdapter<BankItem> {

	public OwnDevAdapter(Context context, List<BankItem> items, int layout) {
		super(context, items, layout);
	}

	@Override
	protected void bind(View view, BankItem item) {
		text(view, R.id.own_dev_sn, item.bankName);
		text(view, R.id.own_dev_type, item.branchCode);
		text(view, R.id.own_dev_phone, item.branchName);
	}
}
