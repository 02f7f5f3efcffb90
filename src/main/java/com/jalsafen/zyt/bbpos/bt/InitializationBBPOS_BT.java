/*
 * Fetches the terminal setup for the connected M188 card reader from a server and shows whether it
 * succeeded. If a reader is flagged and a serial is stored, onCreate goes straight to
 * checkDeviceAndInit. Otherwise it first opens BtSearchBTbbpos with code 83474 and resumes in
 * onActivityResult. requestInitInfo sends the request on a worker thread, and the handler stores
 * the reply's values or shows a result screen. The initializing flag stops a request from starting
 * once the user has backed out or a result is shown.
 */
package com.jalsafen.zyt.bbpos.bt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsafen.utils.bean.BbposInitResult;
import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.ui.UILogin;

import java.util.HashMap;
import java.util.Map;

public class InitializationBBPOS_BT extends Activity {

	/**
	 * Back button on the waiting screen. Clearing initializing keeps a later checkDeviceAndInit
	 * from sending a request.
	 */
	private final class OnClickListenerDerivedClass implements
            View.OnClickListener {
        @Override
        public void onClick(View v) {
            initializing = false;
            finish();
        }
    }

	private TextView statusLabel;
	private Button backButton;
	private boolean initializing = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initialization_layout);
		initViews();
		if (AppContext.cardReaderFlag
				&& !"".equals(AppContext.getSerialNumber())) {
			checkDeviceAndInit();
		} else {
			Intent intent = new Intent(InitializationBBPOS_BT.this,
					BtSearchBTbbpos.class);
			intent.putExtra("REQUEST_CODE", 83474);
			startActivityForResult(intent, 83474);
		}
	}

	private void initViews() {
		((ImageView) findViewById(R.id.title))
				.setImageResource(R.drawable.m188_face);
		statusLabel = (TextView) findViewById(R.id.initialing_label);
		backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(new OnClickListenerDerivedClass());
	}

	/**
	 * setContentView replaces the earlier views, so the button and label must be looked up again.
	 * Clearing initializing blocks any further request.
	 */
	private void showResult(boolean success, String reason) {
		initializing = false;
		setContentView(R.layout.initialization_result_layout);
		((ImageView) findViewById(R.id.title))
				.setImageResource(R.drawable.m188_face);
		backButton = (Button) findViewById(R.id.back);
		statusLabel = (TextView) findViewById(R.id.initialing_label);
		statusLabel.setText(reason);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}

	/**
	 * Sends the request only while a reader is flagged, the user has not backed out and a serial
	 * is stored. Otherwise it shows the tip and closes after one second.
	 */
	private void checkDeviceAndInit() {
		if (AppContext.cardReaderFlag) {
			if (initializing) {
				if (!TextUtils.isEmpty(AppContext.getSerialNumber()))
					requestInitInfo();
				else {
					HandlerUtil.sendMessage(handler,
							-100, getString(R.string.connect_device_tips));
					finishDelayed();
				}
			}
		} else {
			HandlerUtil.sendMessage(handler, -200, getString(R.string.connect_device_tips));
			finishDelayed();
		}
	}

	private void finishDelayed() {
		// Runs on the main thread 1000 ms later.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 1000);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -100:
				UiHelper.showToast(InitializationBBPOS_BT.this, "请求失败");
				break;
			// Carries the ApiException from requestInitInfo. Error code 1360 leads to the login
			// screen or to session-expired handling, depending on the message text. Other codes go
			// to handleApiError, with a toast as fallback.
			case 32: {
				ApiException error = (ApiException) msg.obj;
				if (error != null) {
					if (error.getCode() == 1360) {
						if ("123".equals(error.getMessage())) {
							Intent intent = new Intent(
									InitializationBBPOS_BT.this,
									UILogin.class);
							startActivity(intent);
						} else
							HandlerUtil.handleSessionExpired(InitializationBBPOS_BT.this, error);
					} else {
						if (!UiHelper
								.handleApiError(InitializationBBPOS_BT.this, error))
							UiHelper.showToast(
									InitializationBBPOS_BT.this,
									error.getMessage());
					}
				} else
					UiHelper.showToast(InitializationBBPOS_BT.this,
							"后台服务异常");
				break;
			}
			case 100: {
				BbposInitResult result = (BbposInitResult) msg.obj;
				// A terminalId of "00" counts as success: shopNo is stored as the store code,
				// posCati as the terminal number, and the device is marked initialized. On
				// failure, merchantId supplies the reason text.
				if ("00"
						.equals(result.terminalId)) {
					AppContext
							.setStoreCode(
									InitializationBBPOS_BT.this,
									result.shopNo);
					AppContext.setTerminalNumber(
							InitializationBBPOS_BT.this,
							result.posCati);
					showResult(true, getString(R.string.init_success));
					AppContext.setIisFlag(InitializationBBPOS_BT.this, true);
					AppContext.firstRunFlag = true;
					AppContext
							.setCurrentDevice(
									InitializationBBPOS_BT.this,
									DeviceType.M188);
				} else {
					String reason = result.merchantId;
					showResult(false,
							getString(R.string.init_failed, reason));
					AppContext.setIisFlag(InitializationBBPOS_BT.this, false);
				}
				initializing = false;
				break;
			}

		    case -200: {
				String reason = (String) msg.obj;
				showResult(false,
						getString(R.string.init_failed, reason));
				AppContext.setIisFlag(InitializationBBPOS_BT.this, false);
				initializing = false;
				break;
			}
			default:
				break;
			}
		}
	};

	private void requestInitInfo() {

		new Thread() {
			@Override
			public void run() {
				Map<String, String> params;

				try {
					params = new HashMap<String, String>();
					// Sends the stored serial with the customer number, operator code, device id
					// and login key. A parsed reply posts 100, an ApiException posts 32, and any
					// other failure posts -200.
					params.put("s", AppContext.getSerialNumber());
					params.put("c", AppContext.getCustomerNo());
					params.put("oc", AppContext.getOperatorCode());
					params.put("pm", AppContext.getDeviceUid());
					params.put("lk", AppContext.getLoginKey());
					BbposInitResult result = ResponseParser
							.parsePosCatiShopResult(HttpClient
									.post(params,
											"",
											"http://app.pay.example/mes/bb/si"));
					HandlerUtil.sendMessage(handler,
							100, result);
				} catch (ApiException ae) {
					HandlerUtil.sendMessage(handler,
							32, ae);
				} catch (Exception e) {
					Log.e("InitializationBBPOS_BT", "init request failed", e);
					HandlerUtil.sendMessage(handler,
							-200, "请求失败");
				}
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
			// Only the search screen's reply with result 904352 is handled. No data means the user
			// backed out of that screen. With data, the flow resumes through checkDeviceAndInit,
			// using the serial already stored in AppContext.
			if (requestCode == 83474
					&& resultCode == 904352) {
				if (data == null) {
					initializing = false;
					showResult(false,
							getString(R.string.conn_bt_divice_tips));
				} else {
					if (AppContext.cardReaderFlag) {
						data.getStringExtra("sn");
						checkDeviceAndInit();
					} else
						showResult(false,
								getString(R.string.conn_bt_divice_tips));
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears initializing, so a request that has not yet started is skipped. Default key
		// handling still runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			initializing = false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
