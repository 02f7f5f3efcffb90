package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.View;

import com.jalsafen.utils.bean.LogEntry;
import com.jalsafen.ydzf.R;

import java.util.List;

/** 结算卡：序号、开户行、账号、起结金额。 */
public class SettleCardAdapter extends RowAdapter<LogEntry> {

	public SettleCardAdapter(Context context, List<LogEntry> items, int layout) {
		super(context, items, layout);
	}

	@Override
	protected void bind(View view, LogEntry item) {
		text(view, R.id.settle_card_index, item.time);
		text(view, R.id.settle_card_bank, item.content);
		text(view, R.id.settle_card_no, item.type);
		text(view, R.id.settle_card_amount, item.result);
	}
}
