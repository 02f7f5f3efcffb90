package com.jalsafen.zyt.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.jalsafen.app.AppContext;
import com.jalsafen.ydzf.R;
import com.jalsafen.zyt.ui.me11.InitializationME11;
import com.jalsafen.zyt.util.UiHelper;
import com.newland.controller.Listener.ConnectDeviceListener;
import com.newland.controller.NewLandBTControllerImpl;

/**
 * 音频刷卡器 ME11 的检测，对应 M1210 的 CheckDeviceHelper：刷卡器插入时（以及绑定中显示时）读它的序列号并记下
 * scanFlag；绑定中（AppContext.syncFlag）把序列号用 check_ok_action 广播给绑定界面，否则换了刷卡器时打开初始化界面。
 */
public class LoadingWidget {
	/** 监听插拔的应用 */
	private static Context listening;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Activity activity;

	public LoadingWidget(Context context) {
		AppContext.newLandAdController = NewLandBTControllerImpl.getADInstance(context);
		if (listening != context.getApplicationContext()) {
			listening = context.getApplicationContext();
			listening.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					if (AppContext.loadingWidget != null) {
						AppContext.loadingWidget.check();
					}
				}
			}, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		}
	}

	public void show(Activity activity) {
		this.activity = activity;
		if (AppContext.syncFlag) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					check();
				}
			});
		}
	}

	public void hide() {
		activity = null;
	}

	private void check() {
		AppContext.newLandAdController.adOpenDevice(new ConnectDeviceListener() {
			@Override
			public void result(String sn, int code) {
				AppContext.scanFlag = code == 0;
				if (code != 0 || activity == null) {
					return;
				}
				if (AppContext.syncFlag) {
					activity.sendBroadcast(new Intent("check_ok_action").putExtra("g-s", sn));
				} else if (!sn.equals(AppContext.getSerialNumber())) {
					AppContext.setSerialNumber(activity, sn);
					AppContext.setIisFlag(activity, false);
					activity.startActivity(new Intent(activity, InitializationME11.class));
				} else {
					UiHelper.showToast(activity, activity.getString(R.string.check_device_success));
				}
			}
		});
	}
}
