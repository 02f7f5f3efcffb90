/*
 * Binds a card-reader terminal to the merchant. On creation it opens ChoseDevice with six terminal
 * types. When a type is chosen, startDeviceConnect either opens a Bluetooth search activity (M35,
 * C821, ME30, M188) or, for ME11 and M1210, raises AppContext.syncFlag and waits for a
 * "check_ok_action" broadcast. Both routes put the reported serial in deviceSn and post message 1,
 * after which the handler saves the serial and shows the bind button. The button, once the
 * terminal is ready, sends the binding request on a worker thread, and the handler finishes the
 * flow: 1091 records the binding and opens IshuaFunc after three seconds, while 32 reports the
 * error.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.data.model.EntryMode;
import com.jalsafen.zyt.bbpos.bt.BtSearchBTbbpos;
import com.jalsafen.zyt.centerm.BtSearchCenterm;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;

import java.util.HashMap;
import java.util.Map;

public class BindDevice extends Activity implements View.OnClickListener {
	/**
	 * feedbackTip carries status text and, after a terminal reports in, its serial; feedbackTip2
	 * is made visible after a successful bind (1091) and hidden on 1092.
	 */
	private TextView feedbackTip, feedbackTip2;

	private Button bindSureButton;

	/**
	 * Serial reported by the terminal. It is written by onActivityResult or CheckOkReceiver just
	 * before message 1 is posted, and read by the handler when that message runs, so the write
	 * must come first.
	 */
	private String deviceSn;

	/**
	 * Set only on the ME11 and M1210 paths; onDestroy unregisters it when it is non-null.
	 */
	private CheckOkReceiver checkOkReceiver;

	/**
	 * Branches on AppContext.getCurrentDevice(), not on the name returned by the chooser. The
	 * search activities are started with 90483 as both the request code and the REQUEST_CODE
	 * extra, so their result lands in the 90483 branch of onActivityResult. A device type outside
	 * the six listed leads to no action.
	 */
	private void startDeviceConnect() {
		if (AppContext.getCurrentDevice() == DeviceType.M35) {
			Intent intent = new Intent(BindDevice.this, BtSearchLandi.class);
			intent.putExtra("REQUEST_CODE", 90483);
			startActivityForResult(intent, 90483);
		} else if (AppContext.getCurrentDevice() == DeviceType.C821) {
			Intent intent = new Intent(BindDevice.this, BtSearchCenterm.class);
			intent.putExtra("REQUEST_CODE", 90483);
			startActivityForResult(intent, 90483);
		} else if (AppContext.getCurrentDevice() == DeviceType.ME30) {
			Intent intent = new Intent(BindDevice.this, BtSearchNewLand.class);
			intent.putExtra("REQUEST_CODE", 90483);
			startActivityForResult(intent, 90483);
		} else if (AppContext.getCurrentDevice() == DeviceType.ME11) {
			// ME11 shows the AppContext loading overlay, which onPause hides again; M1210 below
			// uses toggleProgress instead.
			AppContext.toggleLoading(true, BindDevice.this);

			// 启动校验
			AppContext.syncFlag = true;
			// On these two types no activity result arrives; the serial comes back through the
			// broadcast handled by CheckOkReceiver.
			IntentFilter filter = new IntentFilter();
			filter.addAction("check_ok_action");
			checkOkReceiver = new CheckOkReceiver();
			registerReceiver(checkOkReceiver, filter);
		} else if (AppContext.getCurrentDevice() == DeviceType.M1210) {
			AppContext.toggleProgress(true, BindDevice.this);
			// 启动校验
			AppContext.syncFlag = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction("check_ok_action");
			checkOkReceiver = new CheckOkReceiver();
			registerReceiver(checkOkReceiver, filter);
		} else if (AppContext.getCurrentDevice() == DeviceType.M188) {

			Intent intent = new Intent(BindDevice.this, BtSearchBTbbpos.class);
			intent.putExtra("REQUEST_CODE", 90483);
			startActivityForResult(intent, 90483);
		}
	}

	/**
	 * Both checks can hit. The bound check runs second, so when the customer number is empty and
	 * binding is already enabled, the screen shows bind_device_already. In either case the bind
	 * button stays hidden until message 1 makes it visible again.
	 */
	private void initViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.bind_device_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		bindSureButton = (Button) findViewById(R.id.bind_sure);
		bindSureButton.setOnClickListener(this);
		feedbackTip = (TextView) findViewById(R.id.bind_feedback_tip);
		feedbackTip2 = (TextView) findViewById(R.id.bind_feedback_tip02);

		if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
			feedbackTip.setText(R.string.bind_device_data_lost);
			bindSureButton.setVisibility(View.GONE);
		}

		if (AppContext.isDbEnabled()) {
			feedbackTip.setText(R.string.bind_device_already);
			bindSureButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Without a network it shows the error and starts no thread. Otherwise the POST runs off the
	 * main thread and only posts to the handler. It sends 1091 when requireSuccessCode returns
	 * without throwing, 32 with the ApiException it threw, or 32 with ApiException(35) for any
	 * other exception. The progress shown here is dismissed when the handler takes either message.
	 */
	private void requestBindDevice() {
		if (UiHelper.isNetworkAvailable(this)) {
			UiHelper.showProgress(this);
			new Thread() {
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();

						params.put("s", AppContext.getSerialNumber());
						params.put("c", AppContext.getCustomerNo());
						params.put("oc", AppContext.getOperatorCode());
						params.put("lk", AppContext.getLoginKey());
						params.put("pm", AppContext.getDeviceUid());

						ResponseParser.requireSuccessCode(HttpClient.post(
								params, "",
								"https://pay.example/mes/mbc/b"));
						HandlerUtil.sendMessage(handler, 1091);
					} catch (ApiException e) {
						HandlerUtil.sendMessage(handler, 32, e);
					} catch (Exception e) {
						HandlerUtil.sendMessage(handler, 32,
								new ApiException(35));
					}
				}
			}.start();
		} else
			UiHelper.showNetworkError(this);
	}

	/**
	 * 设备选择和蓝牙连接后的回调
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 90755: 选择设备; 90483: 蓝牙连接
		if (requestCode == 90755
				&& resultCode == 807631) {
			// The chooser reports its pick as a string. "NULL" means nothing was picked, and any
			// other unlisted name is echoed back in the toast.
			String tempType = data.getStringExtra("chooseDev");
			if ("M35".equals(tempType) || "C821".equals(tempType)
					|| "ME11".equals(tempType) || "ME30".equals(tempType)
					|| "M1210".equals(tempType) || "M188".equals(tempType)) {
				startDeviceConnect();
			} else if ("NULL".equals(tempType)) {
				UiHelper.showToast(this, this.getString(R.string.chose_divice_title));
			} else {
				UiHelper.showToast(this, "unknown device:" + tempType);
			}
		} else if (requestCode == 90483
				&& (resultCode == 904831
						|| resultCode == 904352 || resultCode == 904363)) {
			// A matching result code without data means no serial came back, so the user is asked
			// to connect the terminal.
			if (data == null) {
				UiHelper.showToast(this, this.getString(R.string.conn_bt_divice_tips));
			} else {
				String deviceVersions = data.getStringExtra("sn");
				// The serial is not shown here; message 1 makes the handler save and display it on
				// the main thread.
				Message msg = new Message();
				msg.what = 1;
				deviceSn = deviceVersions;
				handler.sendMessage(msg);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Each terminal type has its own readiness test before binding: scanFlag for ME11 and M1210,
	 * cardReaderFlag for M188, and UiHelper.isDeviceConnected for M35, C821 and ME30. The header
	 * back button sets workMode to TOOL, whereas the hardware back key sets MERCHANT.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bind_sure:
			if (AppContext.getCurrentDevice() == DeviceType.ME11) {
				if (AppContext.scanFlag) {
					requestBindDevice();
				} else
					UiHelper.showToast(this, this
							.getString(R.string.connect_device_tips));
			} else if (AppContext.getCurrentDevice() == DeviceType.M35) {
				if (UiHelper.isDeviceConnected(DeviceType.M35)) {
					requestBindDevice();
				} else
					UiHelper.showToast(this, this
							.getString(R.string.connect_device_tips));
			} else if (AppContext.getCurrentDevice() == DeviceType.C821) {
				if (UiHelper.isDeviceConnected(DeviceType.C821)) {
					requestBindDevice();
				} else
					UiHelper.showToast(this, this
							.getString(R.string.connect_device_tips));
			} else if (AppContext.getCurrentDevice() == DeviceType.ME30) {
				if (UiHelper.isDeviceConnected(DeviceType.ME30)) {
					requestBindDevice();
				} else
					UiHelper.showToast(this, this
							.getString(R.string.connect_device_tips));
			} else if (AppContext.getCurrentDevice() == DeviceType.M1210) {
				if (AppContext.scanFlag) {
					requestBindDevice();
				} else
					UiHelper.showToast(this, this
							.getString(R.string.connect_device_tips));
			} else if (AppContext.getCurrentDevice() == DeviceType.M188) {
				if (AppContext.cardReaderFlag) {
					requestBindDevice();
				} else
					UiHelper.showToast(this, this
							.getString(R.string.connect_device_tips));
			}
			break;
		case R.id.main_head_back:
			AppContext.workMode = EntryMode.TOOL;
			this.finish();
			break;
		}
	}

	/**
	 * The chooser is opened on every creation, with needInitDev false and the six types this
	 * screen can bind; its answer arrives in onActivityResult under 90755.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_device_layout);

		initViews();

		Intent choseIntent = new Intent(BindDevice.this, ChoseDevice.class);
		choseIntent.putExtra("needInitDev", false);
		CharSequence[] deviceTypes = { "ME11", "M35", "C821", "ME30", "M1210", "M188" };
		choseIntent.putExtra("deviceTypes", deviceTypes);

		startActivityForResult(choseIntent, 90755);
	}

	/**
	 * Cleanup runs only for the two broadcast-based types. Any exception from unregisterReceiver
	 * is swallowed so that super.onDestroy still runs.
	 */
	protected void onDestroy() {
		if (AppContext.getCurrentDevice() == DeviceType.ME11
				|| AppContext.getCurrentDevice() == DeviceType.M1210) {
			try {
				if (checkOkReceiver != null)
					unregisterReceiver(checkOkReceiver);
			} catch (Exception e) {
			}
		}
		super.onDestroy();
	}

	/**
	 * 接收广播
	 */
	public class CheckOkReceiver extends BroadcastReceiver {

		/**
		 * The serial arrives in the "g-s" extra; any action other than check_ok_action is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			String versionAndSn = intent.getStringExtra("g-s");

			if (intentAction.equals("check_ok_action")) {
				Message msg = new Message();
				msg.what = 1;
				deviceSn = versionAndSn;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Every message first dismisses the UiHelper progress, so the spinner from requestBindDevice
	 * ends with either reply.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			UiHelper.dismissProgress();
			switch (msg.what) {
			case 1:
				// Persists the serial, shows it in feedbackTip and re-shows the bind button even
				// if initViews hid it.
				AppContext.setSerialNumber(BindDevice.this, deviceSn);
				UiHelper.showToast(BindDevice.this, BindDevice.this
						.getString(R.string.bind_device_tips_0));
				feedbackTip.setText(deviceSn);
				bindSureButton.setVisibility(View.VISIBLE);
				break;
			case 32:
				UiHelper.dismissProgress();
				ApiException ex = (ApiException) msg.obj;
				// For code 1092 the server message is shown as is. Otherwise handleApiError gets
				// the first chance, and a toast follows only if it returns false.
				if (ex.getCode() == 1092) {
					UiHelper.showToast(BindDevice.this, ex.getMessage());
				} else {
					if (!UiHelper.handleApiError(BindDevice.this, ex))
						UiHelper.showToast(BindDevice.this, ex.getMessage());
				}
				break;
			case 1091:
				UiHelper.showToast(BindDevice.this, BindDevice.this
						.getString(R.string.bind_device_tips_2));
				feedbackTip.setText(R.string.bind_device_tips_2);
				feedbackTip2.setVisibility(View.VISIBLE);
				// Records the binding: the bound flag, the device name under "bdn", and the
				// current device re-set through setCurrentDevice with this context. Message 100
				// follows after 3000 ms to move on to IshuaFunc.
				AppContext.setDbFlag(BindDevice.this, true);

				AppContext.saveString(BindDevice.this, "bdn", AppContext.getCurrentDevice()
						.toString());

				AppContext.setCurrentDevice(BindDevice.this,
						AppContext.getCurrentDevice());

				Message mesage = new Message();
				mesage.what = 100;
				handler.sendMessageDelayed(mesage, 3000);
				break;
			// msg.obj must be a String, since it fills the format argument of both messages. Which
			// text is shown depends on whether binding is already enabled.
			case 1092:
				feedbackTip2.setVisibility(View.INVISIBLE);
				if (AppContext.isDbEnabled()) {
					UiHelper.showToast(BindDevice.this, BindDevice.this
							.getString(R.string.bind_only_one_device,
									(String) msg.obj));
				} else {
					UiHelper.showToast(BindDevice.this, BindDevice.this
							.getString(R.string.bind_device_tips_1,
									(String) msg.obj));
					feedbackTip.setText(BindDevice.this.getString(
							R.string.bind_device_tips_1, (String) msg.obj));
				}
				break;
			case 100:
				startActivity(new Intent(BindDevice.this, IshuaFunc.class));
				BindDevice.this.finish();
				break;
			}
		}
	};

	/**
	 * Volume keys return true without reaching super, so they are consumed. Back sets workMode to
	 * MERCHANT, finishes and returns true; other keys go to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean f = true;
		if (KeyEvent.KEYCODE_VOLUME_DOWN != keyCode
				&& KeyEvent.KEYCODE_VOLUME_UP != keyCode) {
			if (KeyEvent.KEYCODE_BACK == keyCode) {
				AppContext.workMode = EntryMode.MERCHANT;
				this.finish();
			} else {
				f = super.onKeyDown(keyCode, event);
			}

		}
		return f;
	}

	/**
	 * Only ME11 clears its loading overlay and syncFlag here; M1210 keeps syncFlag raised while
	 * paused.
	 */
	@Override
	protected void onPause() {
		UiHelper.dismissProgress();

		if (AppContext.getCurrentDevice() == DeviceType.ME11) {
			AppContext.toggleLoading(false, BindDevice.this);
			AppContext.syncFlag = false;
		}
		super.onPause();
	}
}
