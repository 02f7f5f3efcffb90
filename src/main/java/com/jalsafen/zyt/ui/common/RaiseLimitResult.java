/*
 * Shows the outcome of a limit-raise request: the progress extra picks the message. 201 shows one
 * text, and every other value shows the other, including a missing extra, which defaults to 200.
 * The header back button closes the screen.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalsafen.ydzf.R;

/**
 * 提升限额结果：progress 为 201 时已具备提额条件，200 时未达提额门槛（见 IshuaFunc.handleResult）。
 */
public class RaiseLimitResult extends Activity implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.raise_limit_result_layout);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.raise_limit_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView) findViewById(R.id.rl_result_tv)).setText(getIntent().getIntExtra("progress", 200) == 201
				? R.string.raise_limit_result_201 : R.string.raise_limit_result_200);
	}
}
