/*
 * Shows a series of bulletins, one at a time, in a WebView, using the id list passed in the
 * "huancun" intent extra. The previous and next buttons move a shared position index and call
 * loadBulletin. loadBulletin resolves the page address and sends the login token both as a cookie
 * and as a LOGINKEY header. Ids reached while going forward are collected in huanCun and are
 * written to the "config-info" preferences only when the screen is left through the close button
 * or the back key. After the last bulletin, the goClose flag turns the next button into a close
 * button.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.util.UiHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIAppGongGaoMessageShow extends Activity implements View.OnClickListener {

	/**
	 * Ordered ids from the intent; position indexes into this list, and onCreate expects at least
	 * one entry.
	 */
	private List<String> gongGaoIds;
	// bulletin ids shown in this session, stored as read when leaving
	private List<String> huanCun = new ArrayList<String>();
	private WebView webView;
	private Button nextBtn, lastBtn;
	private int position = 0;
	/**
	 * Set when next is pressed on the last bulletin; the following next press saves the read ids
	 * and closes, and going back clears it.
	 */
	private boolean goClose = false;
	/**
	 * Host of the resolved bulletin page; the web client adds the token header only to links on
	 * this host.
	 */
	private String pageHost;

	private void initViews() {
        webView = (WebView) findViewById(R.id.gonggao_webview);
        nextBtn = (Button) findViewById(R.id.gonggao_next);
        lastBtn = (Button) findViewById(R.id.gonggao_thelast);
        nextBtn.setOnClickListener(this);
        lastBtn.setOnClickListener(this);
	}

    /**
     * If resolving the address throws IOException, the method returns at once, so the page already
     * shown stays and pageHost keeps its old value. The cookie is stored and synced before
     * loadUrl, so the first request already carries it.
     */
    private void loadBulletin(String bulletinId) {
		String page;
		try {
			page = HttpClient.redirect("http://portal.cardcenter.example/customerapp/notice/getbulletininfo");
		} catch (IOException e) {
			return;
		}
		pageHost = Uri.parse(page).getHost();
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(page,
				"LOGINKEY=" + AppContext.getLoginToken());
		CookieSyncManager.getInstance().sync();
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("LOGINKEY", AppContext.getLoginToken());
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        // The header map applies to this request only; later same-host navigation gets the header
        // again from GongGaoWebViewClient.
        webView.loadUrl(page + "?bulletinId=" + bulletinId, extraHeaders);
        webView.setWebViewClient(new GongGaoWebViewClient());
	}

	/**
	 * Each id is stored as both key and value, so a repeated id just overwrites its entry; commit
	 * writes synchronously.
	 */
	private void setHasRead() {
		SharedPreferences.Editor editor = getSharedPreferences("config-info", MODE_PRIVATE).edit();
		for (String s : huanCun) {
			editor.putString(s, s);
		}
		editor.commit();
	}

	/**
	 * Keeps the list free of duplicates, so a bulletin visited twice is recorded once.
	 */
	private void putToHuanCun(String hcId) {
		if (!huanCun.contains(hcId))
			huanCun.add(hcId);
	}

	/**
	 * Going back needs no putToHuanCun, because every earlier index was already recorded on the
	 * way forward or in onCreate. At index 0 only a toast appears, and with more than one bulletin
	 * the close state is undone.
	 */
	private void theLast() {
		if (position > 0) {
			position--;
			goClose = false;
            loadBulletin(gongGaoIds.get(position));
			if (position < gongGaoIds.size())
				nextBtn.setText(R.string.gonggao_next);
		} else {
			UiHelper.showToast(this, getString(R.string.gonggao_first_end));
			if (gongGaoIds.size() > 1) {
				nextBtn.setText(R.string.gonggao_next);
				goClose = false;
			}
		}

	}

	/**
	 * With three ids, moving from index 0 to 1 to 2 loads and records each id. The next press at
	 * index 2 shows the end toast and switches the button to close, and one more press saves and
	 * finishes.
	 */
	private void go2Next() {
		if (goClose) {
			setHasRead();
			this.finish();
		} else {
			if (position < gongGaoIds.size() - 1) {
				position++;
				String hcId = gongGaoIds.get(position);
				putToHuanCun(hcId);
                loadBulletin(hcId);
			} else {
				UiHelper.showToast(this, getString(R.string.gonggao_last_end));
				nextBtn.setText(R.string.gonggao_close);
				goClose = true;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gonggao_thelast:
			theLast();
			break;
		case R.id.gonggao_next:
			go2Next();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gonggao);
        gongGaoIds = getIntent().getStringArrayListExtra("huancun");
		initViews();
        String first = gongGaoIds.get(position);
        loadBulletin(first);
		putToHuanCun(first);
	}

	/**
	 * Back saves the read ids before finishing and consumes the key; other keys get the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setHasRead();
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    private class GongGaoWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links to another host, or any link before a page has resolved, return false so the
            // WebView loads them itself without the header. Same-host links are reloaded here with
            // the token and reported as handled.
            if (pageHost == null || !pageHost.equals(Uri.parse(url).getHost())) {
                return false;
            }
            Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("LOGINKEY", AppContext.getLoginToken());
            view.loadUrl(url, extraHeaders);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            // Every load error, whatever its code, shows the same no-connection toast.
            UiHelper.showToast(UIAppGongGaoMessageShow.this, getString(R.string.no_net_conn));
        }
    }

}
