/*
 * Shows one push notification in full: the title and message come from the x3 and x4 extras that
 * NotificationPoster puts in the tap intent, under a fixed header title, and the header's back
 * control closes the screen.
 */
package com.jalsafen.zyt.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.jalsafen.ydzf.R;

/**
 * 推送消息详情
 */
public class NotiDetailActivity extends Activity implements OnClickListener {

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:// 返回
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.xmpp_noti_detail);

		Intent intent = getIntent();
		// A missing extra gives null, which TextView.setText shows as empty text.
		String title = intent.getStringExtra("x3");
		String message = intent.getStringExtra("x4");

		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.xmpp_push_title);
		((TextView) findViewById(R.id.text_title_03)).setText(title);
		((TextView) findViewById(R.id.text_noti_08)).setText(message);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
	}

}
