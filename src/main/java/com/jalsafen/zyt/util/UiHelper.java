package com.jalsafen.zyt.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.jalsafen.app.AppContext;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.zyt.data.model.DeviceType;
import com.newland.controller.Listener.CloseDeviceListener;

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

	/** 刷卡器是否连着：音频刷卡器看 scanFlag，M188 看 cardReaderFlag，其它问各自的控制器。 */
	public static boolean isDeviceConnected(DeviceType type) {
		switch (type) {
		case ME11:
		case M1210:
			return AppContext.scanFlag;
		case M188:
			return AppContext.cardReaderFlag;
		case M35:
			return AppContext.landiController != null && AppContext.landiController.isConnected();
		case C821:
			return AppContext.centermController != null && AppContext.centermController.isConnected();
		case ME30:
			return AppContext.newLandBtController != null && AppContext.newLandBtController.isConnected();
		default:
			return false;
		}
	}

	/** 关闭（复位）该型号的刷卡器。 */
	public static void closeDevice(DeviceType type) {
		CloseDeviceListener ignored = new CloseDeviceListener() {
			@Override
			public void result(int code) {
			}
		};
		if (type == DeviceType.M35 && AppContext.landiController != null) {
			AppContext.landiController.a(new com.landicorp.b.a.a_2.q() {
				@Override
				public void a() {
				}
			});
		} else if (type == DeviceType.C821 && AppContext.centermController != null) {
			AppContext.centermController.close();
		} else if (type == DeviceType.ME30 && AppContext.newLandBtController != null) {
			AppContext.newLandBtController.closeDevice(ignored);
		} else if (type == DeviceType.ME11 && AppContext.newLandAdController != null) {
			AppContext.newLandAdController.adCloseDevice(ignored);
		} else if (type == DeviceType.M1210 && AppContext.bbposController != null) {
			AppContext.bbposController.closeDevice();
		} else if (type == DeviceType.M188 && AppContext.bbposBtController != null) {
			AppContext.bbposBtController.closeDevice();
		}
	}
}
