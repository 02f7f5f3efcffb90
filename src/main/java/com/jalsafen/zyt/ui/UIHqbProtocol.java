/*
 * Shows the fixed service-agreement text with its own title. Back is the only view with a
 * listener, and it finishes the screen.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalsafen.ydzf.R;

/** 活期宝服务协议（服务端答 838/"123"，即商户尚未签约时打开） */
public class UIHqbProtocol extends Activity implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shares the profit screen's layout. Only the title and body text differ.
		setContentView(R.layout.hqb_page);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb_protocol_title);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView) findViewById(R.id.hqb_text)).setText(R.string.hqb_protocol_text);
	}
}
