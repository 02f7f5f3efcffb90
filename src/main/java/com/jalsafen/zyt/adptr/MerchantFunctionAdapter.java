package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.View;

import com.jalsafen.utils.bean.IconItem;
import com.jalsafen.ydzf.R;

import java.util.List;

/** 商户页功能菜单：标题。 */
public class MerchantFunctionAdapter extends RowAdapter<IconItem> {

	public MerchantFunctionAdapter(Context context, List<IconItem> items, int layout) {
		super(context, items, layout);
	}

	@Override
	protected void bind(View view, IconItem item) {
		text(view, R.id.merchant_func_title, item.title);
	}
}
