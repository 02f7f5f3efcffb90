/*
 * Launch screen that prepares app state and then forwards to the next screen. onCreate starts a
 * background flag request and restores a missing device id or screen size. It then compares stored
 * timestamps with intervals from AppPaths to decide whether to start the update service, start the
 * ME11 statistics service, and refresh the cached exception-message table. 1500 ms later it opens
 * the introduction, navigation or login screen and finishes. Background threads report back
 * through msgHandler, which runs on the main thread.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.jalsafen.utils.bean.TextPair;
import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.ActivityStack;
import com.jalsafen.app.AppContext;
import com.jalsafen.app.AppPaths;
import com.jalsafen.zyt.service.AppServiceUpdate;
import com.jalsafen.zyt.service.ME11StatisticService;
import com.jalsafen.zyt.util.DeviceUidGenerator;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UIAppStart extends Activity {

	/**
	 * what 14193 carries the TextPair from sendFlag: "00" passes its extra to setTxShowFlagText,
	 * and "E0" only shows the expiry toast. what 32 carries an ApiException from sendRequest, and
	 * only code 33 with message "E0" also marks the user logged out. The 14194 failure message
	 * falls to default and is ignored.
	 */
	private Handler msgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 14193: {
				TextPair tp = (TextPair) msg.obj;
				if (tp != null) {
					if ("00".equals(tp.text)) {
						AppContext.setTxShowFlagText(UIAppStart.this, tp.extra);
					} else if ("E0".equals(tp.text)) {
						// 登录过期
						UiHelper.showToast(UIAppStart.this, "登录过期，请重新登录");
					}
				}
				break;
			}
			case 32:{
				ApiException exception = (ApiException) msg.obj;
				if (exception != null) {
					if (exception.getCode() == 33
							&& "E0".equals(exception.getMessage())) {
						// 登录过期
						UiHelper.showToast(UIAppStart.this, "登录过期，请重新登录");
						AppContext.setLoggedIn(UIAppStart.this, false);
					}
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * A first start takes precedence over the login state; finish drops the launch screen from the
	 * back stack.
	 */
	private void goIntoLastScreen() {
		if (AppContext.isFirstStart()) {
			startActivity(new Intent(UIAppStart.this, UIIntroduction.class));
		} else if (AppContext.isLoggedIn()) {
			startActivity(new Intent(UIAppStart.this, UINavi.class));
		} else {
			startActivity(new Intent(UIAppStart.this, UILogin.class));
		}
		finish();
	}

	private void createFileDir(String dirPath) {
		File file = new File(dirPath);
		if (!file.exists())
			file.mkdirs();
	}

	/**
	 * An empty stored device id is regenerated and saved. A zero width or height triggers a fresh
	 * measurement of the default display, in pixels.
	 */
	private void initDeviceVariable() {
		if ("".equals(AppContext.getDeviceUid())) {
			// 防止终端识别码丢失
			String deviceUid = new DeviceUidGenerator().generate(this);
			AppContext.setDeviceUid(this, deviceUid);
		}
		if(AppContext.getDisplayWidth()==0||AppContext.getDisplayHeight()==0){
			//防止屏幕大小丢失
		    DisplayMetrics dm = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(dm);
		    AppContext.setDisplayWidth(this, dm.widthPixels);
		    AppContext.setDisplayHeight(this, dm.heightPixels);
		}
	}

	/**
	 * On success the raw response is parsed into AppContext.cacheMap and also saved with
	 * setTerminalEjCode, so later launches can rebuild the map without a request. The transaction
	 * time is then stamped for the staleness check in onCreate. Failures other than ApiException
	 * are dropped and leave the timestamp unchanged, so the next launch tries again.
	 */
	private void sendRequest() {
		new Thread() {

			public void run() {

				try {
					Map<String,String> params = new HashMap<String,String>();
					params.put("oc", AppContext.getOperatorCode());
					params.put("lk", AppContext.getLoginToken());
					params.put("pm", AppContext.getDeviceUid());
					String url_ = "http://api.paygate.example/mes/emc/c";
					String sksk = HttpClient.post(params, "", url_);
					AppContext.cacheMap = ResponseParser.parseExceptionMessages(sksk);
					AppContext.setTerminalEjCode(UIAppStart.this, sksk);
					AppContext.setTransactionTime(UIAppStart.this, System.currentTimeMillis());
				} catch (ApiException e) {
					HandlerUtil.sendMessage(msgHandler, 32, e);
				} catch (Exception e) {
				}
			}

		}.start();

	}

	/**
	 * Unlike sendRequest, this sends the login key, both as a parameter and as the second post
	 * argument; any failure posts 14194.
	 */
	private void sendFlag() {
		new Thread() {

			public void run() {

				try {
					Map<String,String> params = new HashMap<String,String>();
					params.put("oc", AppContext.getOperatorCode());
					params.put("lk", AppContext.getLoginKey());
					params.put("pm", AppContext.getDeviceUid());
					String url_ = "http://api.paygate.example/mes/scc/os";
					String sksk = HttpClient.post(params,
							AppContext.getLoginKey(), url_);
					TextPair tp = ResponseParser.parseFlagResult(sksk);
					HandlerUtil.sendMessage(msgHandler, 14193, tp);
				} catch (Exception e) {
					HandlerUtil.sendMessage(msgHandler, 14194);
				}
			}

		}.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		ActivityStack.getInstance().addActivity(UIAppStart.this);
		// The flag request goes out on every launch, logged in or not.
		sendFlag();
		initDeviceVariable();
		// 第一次时间的判断
		long currentTime = System.currentTimeMillis();
		Long authTime = AppContext.getAuthTime();
		// Each of the three checks subtracts a stored epoch-millisecond time from now. The service
		// or request starts only when the gap reaches its AppPaths interval, so a more recent
		// stored time postpones it.
		long firstOk = currentTime - authTime;
		if (firstOk >= AppPaths.twelveHoursMillis) {
			// 启动应用更新的服务
			Intent sberv = new Intent(this, AppServiceUpdate.class);
			startService(sberv);
		}
		// 第二次时间判断
		long current2 = System.currentTimeMillis();
		long msgSendTodayTime = AppContext.getMsgSendTime();
		long secondOk1 = current2 - msgSendTodayTime;
		if (secondOk1 >= AppPaths.sixHoursMillis) {
			// 启动发送ME11消息的服务
			Intent intent = new Intent(this, ME11StatisticService.class);
			startService(intent);
		}

		// 第三次时间判断
		long current3 = System.currentTimeMillis();
		long transactionTime = AppContext.getTransactionTime();
		long thirdOk = current3 - transactionTime;
		// A stale cache triggers a refresh only for a logged-in user. Otherwise, a logged-in user
		// gets cacheMap rebuilt from the stored raw response, and a parse failure is only printed.
		// When logged out, cacheMap is left as it is.
		if (thirdOk >= AppPaths.cacheDurationMillis
				&& AppContext.isLoggedIn()) {
			sendRequest();
		} else {
			try {
				if (AppContext.isLoggedIn()) {
					AppContext.cacheMap = ResponseParser
							.parseExceptionMessages(AppContext.getTerminalEjCode());
				}
			} catch (ApiException e) {
				e.printStackTrace();
			}
		}
		// The delayed runnable is posted to the main looper, so the start layout stays up for 1500
		// ms while the directory setup below runs right away.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				goIntoLastScreen();
			}
		}, 1500);
		// Without mounted external storage, only a tip is shown and no directories are created.
		String ds = Environment.getExternalStorageState();
		if (!ds.equals(Environment.MEDIA_MOUNTED)) {
			UiHelper.showToast(UIAppStart.this, getString(R.string.sdcard_tips));
		} else {
			String[] fileDirs = { AppPaths.rootDir, AppPaths.raiseLimitPicDir,
					AppPaths.ccpbCacheDir, AppPaths.cacheDir,
					AppPaths.appUpdateDir, AppPaths.tpsDir };
			for (int i = 0; i < fileDirs.length; i++) {
				createFileDir(fileDirs[i]);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
