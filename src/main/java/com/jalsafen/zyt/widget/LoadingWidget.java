/*
 * Watches the audio reader. Every headset-plug broadcast, and show() during binding, runs check(),
 * which opens the device through AppContext.newLandAdController and acts on the reported serial.
 * The constructor installs that controller as a proxy that counts every command's result into
 * AppContext's send and retry counters. show() and hide() set the activity check() reports to;
 * with none set, a result only updates scanFlag.
 */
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
import com.newland.controller.NewLandADController;
import com.newland.controller.NewLandBTControllerImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 音频刷卡器 ME11 的检测，对应 M1210 的 CheckDeviceHelper：刷卡器插入时（以及绑定中显示时）读它的序列号并记下
 * scanFlag；绑定中（AppContext.syncFlag）把序列号用 check_ok_action 广播给绑定界面，否则换了刷卡器时打开初始化界面。
 */
public class LoadingWidget {
	/** 监听插拔的应用 */
	private static Context listening;
	/** 上一条失败的命令 */
	private static String failed;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Activity activity;

	public LoadingWidget(Context context) {
		AppContext.newLandAdController = counted(NewLandBTControllerImpl.getADInstance(context),
				context.getApplicationContext());
		// The receiver is registered once per application context and always calls whichever
		// widget is in AppContext.loadingWidget.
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

	/**
	 * 刷卡器的每条命令的结果都经过这里，记进 ME11StatisticService 上报的次数：成功、失败为发送次数；上一条失败的命令
	 * 再做一次（界面上的重试、继续）为重试次数。各结果监听的最后一个参数是刷卡器的结果码，0 为成功。
	 */
	private static NewLandADController counted(final NewLandADController controller, final Context app) {
		return (NewLandADController) Proxy.newProxyInstance(NewLandADController.class.getClassLoader(),
				new Class<?>[] { NewLandADController.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, final Method command, Object[] args) throws Throwable {
						// Every controller method must take its result listener last, and each
						// listener method must pass an Integer code last, or the indexing or cast
						// fails.
						final Object listener = args[args.length - 1];
						Class<?> type = command.getParameterTypes()[args.length - 1];
						args[args.length - 1] = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
								new InvocationHandler() {
									@Override
									public Object invoke(Object proxy, Method result, Object[] values) throws Throwable {
										count(app, command.getName(), (Integer) values[values.length - 1] == 0);
										// Counting runs before the real listener receives the same
										// values.
										return result.invoke(listener, values);
									}
								});
						return command.invoke(controller, args);
					}
				});
	}

	/**
	 * synchronized because failed is read and then replaced as one step.
	 */
	private static synchronized void count(Context app, String command, boolean ok) {
		// A retry is any command named like the last failed one. If adOpenDevice fails, that
		// counts as a send failure; if it fails again, a retry failure; if it then succeeds, a
		// retry success, and failed is cleared.
		boolean retry = command.equals(failed);
		if (retry && ok) {
			AppContext.incrementRetrySuccessCount(app);
		} else if (retry) {
			AppContext.incrementRetryFailCount(app);
		} else if (ok) {
			AppContext.incrementSendSuccessCount(app);
		} else {
			AppContext.incrementSendFailCount(app);
		}
		failed = ok ? null : command;
	}

	public void show(Activity activity) {
		this.activity = activity;
		if (AppContext.syncFlag) {
			// Only during binding is check() posted to the main thread; show() does not run it
			// itself.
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
				// Set for every result, before the activity check, so plug events update it even
				// when no screen is shown.
				AppContext.scanFlag = code == 0;
				if (code != 0 || activity == null) {
					return;
				}
				if (AppContext.syncFlag) {
					activity.sendBroadcast(new Intent("check_ok_action").putExtra("g-s", sn));
				} else if (!sn.equals(AppContext.getSerialNumber())) {
					AppContext.setSerialNumber(activity, sn);
					// A different reader: the new serial is stored, IisFlag is cleared and the
					// initialization screen opens.
					AppContext.setIisFlag(activity, false);
					activity.startActivity(new Intent(activity, InitializationME11.class));
				} else {
					UiHelper.showToast(activity, activity.getString(R.string.check_device_success));
				}
			}
		});
	}
}
