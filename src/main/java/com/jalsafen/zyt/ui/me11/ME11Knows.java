/*
 * Shows the me11_knows layout and closes the screen when me11_knows_ok is tapped, which is the
 * only view given this click listener.
 */
package com.jalsafen.zyt.ui.me11;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.jalsafen.ydzf.R;

/**
 * ME11 使用须知
 */
public class ME11Knows extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me11_knows);
		findViewById(R.id.me11_knows_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
