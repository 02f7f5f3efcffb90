package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.View;

import com.jalsafen.utils.bean.RecordItem;
import com.jalsafen.ydzf.R;

import java.util.List;

/** 信用卡还款记录：卡号、金额、时间、状态。 */
public class ListItemAdapter extends RowAdapter<RecordItem> {

	public ListItemAdapter(Context context, List<RecordItem> items, int layout) {
		super(context, items, layout);
	}

	@Override
	protected void bind(View view, RecordItem item) {
		text(view, R.id.ccpb_item_card, item.recordTime);
		text(view, R.id.ccpb_item_amount, item.recordName);
		text(view, R.id.ccpb_item_time, item.recordType);
		text(view, R.id.ccpb_item_status, item.recordRemark);
	}
}
