/*
 * Merchant settings screen with a fixed list of functions (password change, settlement card, owned
 * devices, help page, update check) plus a logout button. Logout and update checks each run on a
 * background thread. Logout always ends with message 0, after which logout() closes the current
 * card reader if one matches, and in most branches it then clears login data and returns to the
 * login screen. The handler turns failures (code 32) into session-expiry handling, a forced return
 * to login, or a toast. The loggingOut flag stops repeated logout taps while a request runs, and
 * any handler message clears it.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.landicorp.device.callback.a_2;
import com.newland.controller.Listener.CloseDeviceListener;
import com.jalsafen.utils.bean.IconItem;
import com.jalsafen.utils.model.request.RequestTerminalCode;
import com.jalsafen.utils.model.request.RequestUpdateApp;
import com.jalsafen.utils.model.response.ResponseUpdateAppBean;
import com.jalsafen.utils.socket.NetworkException;
import com.jalsafen.utils.service.AppUpdateQuery;
import com.jalsafen.utils.service.LefuTongLogoutService;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.ydzf.R;
import com.jalsafen.app.ActivityStack;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.adptr.MerchantFunctionAdapter;
import com.jalsafen.zyt.ui.common.CommonWebShow;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.UiHelper;
import com.jalsafen.zyt.data.model.DeviceType;
import com.jalsafen.zyt.data.model.ErrorKind;

import java.util.ArrayList;
import java.util.List;

public class UISubMerchant extends Activity implements View.OnClickListener {

	private ListView listView;

	private MerchantFunctionAdapter adapter;
	/**
	 * The adapter is built from this same list, and the click listener looks items up in it by row
	 * position.
	 */
	private List<IconItem> functions;
	private boolean loggingOut;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared on every message; the update check also reports its errors here, so it
			// resets this flag too.
			loggingOut = false;
			UiHelper.dismissProgress();
			switch (msg.what) {
			case 0:
				// logout request finished, close the card reader
				logout();
				break;

			case 32:
				ApiException exception = (ApiException) msg.obj;
				// Code 790 shows a device-manager error text for the message, then clears login
				// data, opens the login screen and calls ActivityStack.finishAll. Code 784 goes to
				// session-expiry handling, and other codes try handleApiError before a plain
				// toast.
				if (exception.getCode() == 790) {
					UiHelper.showToast(
							UISubMerchant.this,
							AppContext.deviceManager.getErrorMessage(
									exception.getMessage(),
									ErrorKind.LT));
					AppContext.clearLoginData(UISubMerchant.this);
					UISubMerchant.this.startActivity(new Intent(
							UISubMerchant.this, UILogin.class));
					ActivityStack.getInstance().finishAll();
				} else if (exception.getCode() == 784) {
					HandlerUtil.handleSessionExpired(UISubMerchant.this, exception);
				} else if (!UiHelper.handleApiError(UISubMerchant.this, exception)) {
					UiHelper.showToast(UISubMerchant.this,
							exception.getMessage());
				}
				break;

			// Same forced return to login as code 790, without a toast.
			case 789:
				AppContext.clearLoginData(UISubMerchant.this);
				UISubMerchant.this.startActivity(new Intent(
						UISubMerchant.this, UILogin.class));
				ActivityStack.getInstance().finishAll();
				break;
			}
		}
	};

	private void setupViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.tab_title_merchant);

		findViewById(R.id.logout_btn_001).setOnClickListener(this);

		functions = buildFunctions();
		adapter = new MerchantFunctionAdapter(this, functions,
				R.layout.sub_merchant_listitem);
		listView = (ListView) findViewById(R.id.merchant_funcs_list_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long id) {
				IconItem item = functions.get(pos);
				if (null == item)
					return;
				// Dispatch is on the item id, not the row: the fourth row (pos 3) holds id 8 and
				// opens the web page with type "question", while the fifth holds id 7 and runs the
				// update check.
				switch (item.id) {
				case 1:
					// 更改密码
					startActivity(new Intent(UISubMerchant.this,
							UIChgPwd.class));
					break;
				case 2:
					// 结算卡管理
					startActivity(new Intent(UISubMerchant.this,
							UISettleCard.class));
					break;
				case 3:
					startActivity(new Intent(UISubMerchant.this,
							UIOwnDev.class));
					break;
				case 7:
					checkUpdate();
					break;
				case 8:
					Intent intent = new Intent(UISubMerchant.this,
							CommonWebShow.class);
					intent.putExtra("type", "question");
					startActivity(intent);
					break;
				}
			}
		});
	}

	private void checkUpdate() {
		UiHelper.showProgress(this);
		new Thread() {
			@Override
			public void run() {
				try {
					RequestUpdateApp request = new RequestUpdateApp();
					request.setAppInfo(AppContext.appVersion, null, null, null,
							null, null, null);
					// Session values from AppContext identify the device and operator; the same
					// four fields are also set on the logout request.
					request.field5 = AppContext.getDeviceUid();
					request.loginKey = AppContext.getLoginKey();
					request.macKey = AppContext.getMacKey();
					request.operatorCode = AppContext.getOperatorCode();
					ResponseUpdateAppBean response = new AppUpdateQuery()
							.execute(request);

					// Only reserve1 "00" counts as a valid reply, and anything else is reported as
					// code 33. A NetworkException maps to 36 and every other exception to 33.
					if ("00".equals(response.reserve1)) {
						handleUpdateResponse(response);
					} else {
						HandlerUtil.sendMessage(handler, 32,
								new ApiException(33, ""));
					}

				} catch (NetworkException e) {
					ApiException exception = new ApiException(36, "");
					HandlerUtil.sendMessage(handler, 32, exception);
				} catch (Exception e) {
					ApiException exception = new ApiException(33, "");
					HandlerUtil.sendMessage(handler, 32, exception);
				}
			}
		}.start();
	}

	private void handleUpdateResponse(ResponseUpdateAppBean response) {
		UiHelper.dismissProgress();

		// updateType "2" forces the update and resets the stored auth time to 0, "1" offers an
		// optional update, and "0" shows a no-update toast. Any other value shows nothing, though
		// the progress dialog has already been dismissed.
		if ("2".equals(response.updateType)) {
			/**
			 * 必须升级
			 */
			AppContext.setAuthTime(UISubMerchant.this, 0l);
			Intent intent = new Intent();
			intent.putExtra("URL", response.url);
			intent.putExtra("isForce", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(this, UIAppUpdate.class);
			startActivity(intent);
		} else if ("1".equals(response.updateType)) {
			/**
			 * 可选升级
			 */
			Intent intent = new Intent();
			intent.putExtra("URL", response.url);
			intent.putExtra("isForce", false);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(this, UIAppUpdate.class);
			startActivity(intent);
		} else if ("0".equals(response.updateType)) {

			UiHelper.showToast(UISubMerchant.this,
					getString(R.string.app_update_no_update));
		}
	}

	private List<IconItem> buildFunctions() {
		List<IconItem> items = new ArrayList<IconItem>();

		IconItem icon = new IconItem();
		icon.id = 1;
		icon.title = getString(R.string.sc_change_pwd);

		IconItem icon2 = new IconItem();
		icon2.id = 2;
		icon2.title = getString(R.string.sc_settle_card);

		IconItem icon3 = new IconItem();
		icon3.id = 3;
		icon3.title = getString(R.string.sc_owned_device);

		IconItem icon4 = new IconItem();
		icon4.id = 8;
		icon4.title = getString(R.string.app_question);

		IconItem icon5 = new IconItem();
		icon5.id = 7;
		icon5.title = getString(R.string.app_update_check_title,
				AppContext.appVersion);

		// Insertion order sets the row order: ids 1, 2, 3, 8, 7.
		items.add(icon);
		items.add(icon2);
		items.add(icon3);
		items.add(icon4);
		items.add(icon5);
		return items;
	}

	private void requestLogout() {
		try {
			// 1. 调用联机接口
			RequestTerminalCode request = new RequestTerminalCode();

			request.field5 = AppContext.getDeviceUid();
			request.loginKey = AppContext.getLoginKey();
			request.macKey = AppContext.getMacKey();
			request.operatorCode = AppContext.getOperatorCode();
			request.setTerminalCode(AppContext.getLoginToken());

			// A "00" reply, any other reply and an exception all send message 0, so logout() runs
			// however the request ends.
			if ("00".equals(new LefuTongLogoutService().execute(request).reserve1)) {
				handler.sendEmptyMessage(0);
			} else {
				handler.sendEmptyMessage(0);
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(0);
		}
	}

	private void logout() {
		// Each branch matches the current device type and requires its controller to exist and,
		// depending on type, a connection, the scan flag or the card-reader flag. The first match
		// wins, and no match falls through to the plain logout at the end.
		if (AppContext.getCurrentDevice() == DeviceType.M35
				&& AppContext.landiController != null
				&& UiHelper.isDeviceConnected(DeviceType.M35)) {
			// Login data is cleared only once this callback fires.
			AppContext.landiController.a(new a_2.q() {
				@Override
				public void a() {
					AppContext.clearLoginData(UISubMerchant.this);
					Intent intent = new Intent(UISubMerchant.this, UILogin.class);
					startActivity(intent);
					ActivityStack.getInstance().finishAll();
				}
			});

		} else if (AppContext.getCurrentDevice() == DeviceType.C821
				&& AppContext.centermController != null
				&& UiHelper.isDeviceConnected(DeviceType.C821)) {
			AppContext.centermController.closeDevice();
			AppContext.clearLoginData(UISubMerchant.this);
			startActivity(new Intent(UISubMerchant.this, UILogin.class));
			ActivityStack.getInstance().finishAll();

		} else if (AppContext.getCurrentDevice() == DeviceType.ME30
				&& AppContext.newLandBtController != null
				&& UiHelper.isDeviceConnected(DeviceType.ME30)) {
			AppContext.newLandBtController
					.closeDevice(new CloseDeviceListener() {
						@Override
						public void result(int result) {
							// Only a result of 0 continues to the login screen; any other result
							// leaves this screen open.
							if (result == 0) {
								AppContext.clearLoginData(UISubMerchant.this);
								Intent intent = new Intent(UISubMerchant.this,
										UILogin.class);
								startActivity(intent);
								ActivityStack.getInstance().finishAll();
							}
						}
					});
		} else if (AppContext.getCurrentDevice() == DeviceType.ME11
				&& AppContext.newLandAdController != null
				&& AppContext.scanFlag) {
			// This branch shows a progress dialog and finishes activities once the close result is
			// 0; it doesn't clear login data or open the login screen here.
			UiHelper.showProgress(this);
			System.currentTimeMillis();
			AppContext.newLandAdController
					.adCloseDevice(new CloseDeviceListener() {
						@Override
						public void result(int result) {
							if (result == 0) {
								UiHelper.dismissProgress();
								ActivityStack.getInstance().finishAll();
							}
						}
					});

		} else if (AppContext.getCurrentDevice() == DeviceType.M1210
				&& AppContext.bbposController != null && AppContext.scanFlag) {
			// These two branches only close the reader; nothing further happens in this method.
			AppContext.bbposController.closeDevice();
		} else if (AppContext.getCurrentDevice() == DeviceType.M188
				&& AppContext.bbposBtController != null
				&& AppContext.cardReaderFlag) {
			AppContext.bbposBtController.closeDevice();
		} else {
			AppContext.clearLoginData(UISubMerchant.this);
			Intent intent = new Intent(UISubMerchant.this, UILogin.class);
			startActivity(intent);
			ActivityStack.getInstance().finishAll();

		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.logout_btn_001:

			// Checked before the guard, so an offline tap shows a toast and leaves loggingOut
			// false.
			if (!UiHelper.isNetworkAvailable(this)) {

				UiHelper.showToast(this, getString(R.string.no_net_conn));
				return;
			}

			if (loggingOut)
				return;

			// Set before the thread starts, so a second tap during the request returns early.
			loggingOut = true;
			UiHelper.showProgress(this);

			new Thread() {
				@Override
				public void run() {
					requestLogout();
				}
			}.start();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_merchant);
		setupViews();
	}
}
