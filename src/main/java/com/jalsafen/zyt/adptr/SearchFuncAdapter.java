package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.View;

import com.jalsafen.utils.bean.CounterBean;
import com.jalsafen.ydzf.R;

import java.util.List;

/** 查询页功能菜单：标题。 */
public class SearchFuncAdapter extends RowAdapter<CounterBean> {

	public SearchFuncAdapter(Context context, List<CounterBean> items, int layout) {
		super(context, items, layout);
	}

	@Override
	protected void bind(View view, CounterBean item) {
		text(view, R.id.search_func_title, item.label);
	}
}
