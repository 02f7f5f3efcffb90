package com.jalsafen.zyt.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.jalsafen.utils.net.http.ApiException;

public class UiHelper {
	private static ProgressDialog progressDialog;

	/** 界面操作在主线程执行：已在主线程时立即执行，否则投递过去。 */
	private static void onUiThread(Runnable action) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			action.run();
		} else {
			new Handler(Looper.getMainLooper()).post(action);
		}
	}

	public static void showToast(final Context context, final String text) {
		onUiThread(new Runnable() {
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showProgress(final Activity activity) {
		onUiThread(new Runnable() {
			public void run() {
				dismissProgress();
				progressDialog = ProgressDialog.show(activity, null, "请稍候...", true, false);
			}
		});
	}

	public static void dismissProgress() {
		onUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
		});
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void showNetworkError(Activity activity) {
		showToast(activity, "网络连接失败，请检查网络设置");
	}

	/**
	 * 处理通用错误码：33 数据解析错误，35 请求失败，36 网络异常。已处理返回 true，其它错误由调用者显示。
	 */
	public static boolean handleApiError(Activity activity, ApiException e) {
		switch (e.getCode()) {
		case 33:
			showToast(activity, "数据解析错误");
			return true;
		case 35:
			showToast(activity, "请求失败，请稍后重试");
			return true;
		case 36:
			showNetworkError(activity);
			return true;
		default:
			return false;
		}
	}

	/** 用户名为 2 到 20 位字母、数字或下划线。 */
	public static boolean isValidUsername(String username) {
		return username.matches("\\w{2,20}");
	}
}
