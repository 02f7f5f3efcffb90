/*
 * Shows a web page chosen by the "type" intent extra in a WebView with JavaScript enabled, and
 * sets the header title to match. Five known types map to fixed addresses. "notice_detail" appends
 * the notice_id extra to the query and sends the login token in a LOGINKEY header. The address
 * passes through HttpClient.redirect before loading. PageWebViewClient keeps followed links inside
 * the view and shows an error screen when a load fails.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.jalsafen.app.AppContext;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.util.UiHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * class:CommonWebShow 网页显示
 */
public class CommonWebShow extends Activity implements View.OnClickListener {

										/**页面显示组件*/
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_pwd_layout);
		webView = (WebView) findViewById(R.id.find_pwd_wv);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		WebSettings webSettings = webView.getSettings();
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setJavaScriptEnabled(true);
		Intent intnt = getIntent();
		String type = intnt.getStringExtra("type");
		// A missing or unrecognised type leaves url null, so nothing is loaded and the title keeps
		// its layout default.
		String url = null;
		// Stays empty for every type except "notice_detail".
		Map<String, String> headers = new HashMap<String, String>();
		if ("findpwd".equals(type)) {
			((TextView) findViewById(R.id.main_head_title)).setText(R.string.find_pwd_s);
			url = "https://wx.payapp.example/wxweb/customer/fgtpwd";
		} else if ("changepwd".equals(type)) {
			((TextView) findViewById(R.id.main_head_title)).setText(R.string.init_failed_link_title);
			url = "https://i.payapp.example/wiki/app#QA00_4";
		} else if ("question".equals(type)) {
			((TextView) findViewById(R.id.main_head_title)).setText(R.string.app_question);
			url = "https://i.payapp.example/wiki/app";
		} else if ("zztx_konws".equals(type)) {
			((TextView) findViewById(R.id.main_head_title)).setText(R.string.zztx_sm);
			url = "https://i.payapp.example/wiki/app#zztx";
		} else if ("notice_detail".equals(type)) {
			// 公告详情，与公告弹窗相同，登录密钥放在 LOGINKEY 头中
			((TextView) findViewById(R.id.main_head_title)).setText(R.string.mg_notice_title);
			// The id is appended as given; a missing extra becomes the text "null" through string
			// concatenation.
			url = "http://portal.cardcenter.example/customerapp/notice/getbulletininfo?bulletinId=" + intnt.getStringExtra("notice_id");
			headers.put("LOGINKEY", AppContext.getLoginToken());
		}
		webView.setWebViewClient(new PageWebViewClient());
		try {
			if (url != null) {
				// An IOException from redirect shows the load error instead of a page.
				webView.loadUrl(HttpClient.redirect(url), headers);
			}
		} catch (IOException e) {
			UiHelper.showLoadError(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Returning true for the volume keys consumes them, so the system volume does not change
		// while this screen is shown.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// 音量键直接消费
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back closes the screen instead of stepping back through the WebView's history.
			this.finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		}

	}

	private class PageWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links load in the same WebView, without passing through redirect and without the
			// extra headers. Returning true marks the navigation as handled here.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Each reported error shows the load error screen, and the WebView keeps whatever it
			// had displayed.
			UiHelper.showLoadError(CommonWebShow.this);
		}
	}

}
