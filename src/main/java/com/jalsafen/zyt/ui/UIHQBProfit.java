/*
 * Shows the account overview the caller passes under mainScreenData as one formatted text. Back is
 * the only view given a click listener, and it closes the screen.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalsafen.utils.bean.AccountOverview;
import com.jalsafen.ydzf.R;

/** 活期宝收益：显示调用方传入的账户概况 mainScreenData */
public class UIHQBProfit extends Activity implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hqb_page);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb_profit_title);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		// The caller must put an AccountOverview under this key. The format string takes its ten
		// fields in exactly this order.
		AccountOverview ao = (AccountOverview) getIntent().getSerializableExtra("mainScreenData");
		((TextView) findViewById(R.id.hqb_text)).setText(getString(R.string.hqb_profit_info, ao.totalAmount,
				ao.yestodayInterest, ao.totalInterest, ao.tenThousandToday, ao.incomeThisWeek, ao.incomeThisMonth,
				ao.availableTransitBalance, ao.investAmount, ao.earningsTime, ao.autoStatus));
	}
}
