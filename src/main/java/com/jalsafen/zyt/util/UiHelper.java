package com.jalsafen.zyt.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.jalsafen.app.AppContext;
import com.jalsafen.utils.net.http.ApiException;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class UiHelper {
	private static ProgressDialog progressDialog;

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showProgress(Activity activity) {
		dismissProgress();
		progressDialog = ProgressDialog.show(activity, null, "请稍候...", true, false);
	}

	public static void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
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

	/** 流水号补足 6 位，如 12 得 "000012"。 */
	public static String formatTraceNo(int traceNo) {
		return String.format("%06d", traceNo);
	}

	/** 读出以 key 保存在应用私有文件中的对象，没有或读取失败时返回 null。 */
	public static Object readObject(Context context, String key) {
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(key));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveObject(Context context, String key, Object object) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE));
			out.writeObject(object);
			out.close();
		} catch (Exception e) {
			// 缓存写不进时下次从服务器取
		}
	}

	/** 在 C821 刷卡器屏幕上显示两行提示 seconds 秒。 */
	public static void showPosWarning(String title, String text, int seconds) {
		AppContext.centermController.a(title, text, seconds);
	}
}
