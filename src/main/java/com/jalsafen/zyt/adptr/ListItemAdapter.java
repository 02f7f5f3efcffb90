package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jalsafen.utils.bean.RecordItem;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.adptr.list.CcpRecordAdapter;
import com.jalsafen.zyt.util.UiHelper;

import java.util.List;

/** 信用卡还款记录：卡号（遮住中间）、金额、时间、状态（同 CCRHistory）。 */
public class ListItemAdapter extends RowAdapter<RecordItem> {

	public ListItemAdapter(Context context, List<RecordItem> items, int layout) {
		super(context, items, layout);
	}

	@Override
	protected void bind(View view, RecordItem item) {
		text(view, R.id.ccpb_item_card, UiHelper.maskCardNo(item.recordTime));
		text(view, R.id.ccpb_item_amount, item.recordName);
		text(view, R.id.ccpb_item_time, item.recordType);
		CcpRecordAdapter.showRepayStatus((TextView) view.findViewById(R.id.ccpb_item_status), item.recordRemark);
	}
}
