package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.View;

import com.jalsafen.utils.bean.ItemDetail;
import com.jalsafen.ydzf.R;

import java.util.List;

/** 公告列表：标题与生效时间。 */
public class NoticeAdapter extends RowAdapter<ItemDetail> {

	public NoticeAdapter(Context context, List<ItemDetail> items, int layout) {
		super(context, items, layout);
	}

	@Override
	protected void bind(View view, ItemDetail item) {
		text(view, R.id.notice_item_title, item.name);
		text(view, R.id.notice_item_time, item.value);
	}
}
