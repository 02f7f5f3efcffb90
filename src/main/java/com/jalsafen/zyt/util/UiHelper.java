/*
 * Gathers UI and device helpers used across screens. Toast and progress calls go through
 * onUiThread, so worker threads may call them, and the single static ProgressDialog is replaced
 * rather than stacked. The rest are input checks and masks, private-file object storage, network
 * and API error toasts, and per-DeviceType connection checks and closing through the controllers
 * held in AppContext.
 */
package com.jalsafen.zyt.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.jalsafen.app.AppContext;
import com.jalsafen.utils.json.parser.Md5Util;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.zyt.data.model.DeviceType;
import com.newland.controller.Listener.CloseDeviceListener;

public class UiHelper {
	/**
	 * Shared by all screens; it is read and written only inside runnables that run on the main
	 * thread.
	 */
	private static ProgressDialog progressDialog;

	/** 界面操作在主线程执行：已在主线程时立即执行，否则投递过去。 */
	private static void onUiThread(Runnable action) {
		// On the main thread the action runs at once, so the dismissProgress inside showProgress
		// finishes before the new dialog is shown.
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
				// The dialog is indeterminate and not cancelable, so the back key does not close
				// it; it stays until dismissProgress or the next showProgress.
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
				// Cleared even when the dialog was no longer showing.
				progressDialog = null;
			}
		});
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no active network, which counts as
		// unavailable.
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

	/** 用户名为 2 到 10 个字符，同注册时的规则。 */
	public static boolean isValidUsername(String username) {
		// Counts characters: "ab" passes, while "a" and an 11-character name fail. A null username
		// throws.
		return username.length() >= 2 && username.length() <= 10;
	}

	/** 把 text 中 [start, end) 位置的字符换成 *，如卡号只露出头尾。 */
	public static String maskText(String text, int start, int end) {
		StringBuilder sb = new StringBuilder(text);
		// start and end must lie within text or setCharAt throws. For example, maskText("abcdef",
		// 1, 3) gives "a**def".
		for (int i = start; i < end; i++) {
			sb.setCharAt(i, '*');
		}
		return sb.toString();
	}

	/** 银行卡号：15 到 19 位数字 */
	public static boolean isValidBankCard(String cardNo) {
		// matches() checks the whole string, so spaces or separators fail.
		return cardNo.matches("\\d{15,19}");
	}

	/** 手机号：1 开头的 11 位数字 */
	public static boolean isPhoneNumber(String phone) {
		return phone.matches("1\\d{10}");
	}

	/** 登录密码以 MD5（小写十六进制）提交 */
	public static String encodePassword(String pwd) {
		return Md5Util.md5Hex(pwd);
	}

	/** 刷卡器尚未初始化（无终端号、商户号）时的提示。 */
	public static void promptNotReady(Activity activity) {
		showToast(activity, "刷卡器尚未初始化，请先初始化");
	}

	public static void showLoadError(Activity activity) {
		showToast(activity, "页面加载失败，请稍后重试");
	}

	/** 卡号只显示前 6 位和后 4 位，中间为 *。 */
	public static String maskCardNo(String cardNo) {
		// Always six stars whatever the length, so "1234567890123456" gives "123456******3456".
		// Null or fewer than 11 characters is returned unchanged.
		return cardNo == null || cardNo.length() < 11 ? cardNo
				: cardNo.substring(0, 6) + "******" + cardNo.substring(cardNo.length() - 4);
	}

	/** 卡号为 13 到 19 位数字。 */
	public static boolean isValidCardNo(String cardNo) {
		// Wider than isValidBankCard, which requires 15 to 19 digits.
		return cardNo.matches("\\d{13,19}");
	}

	/** 对象序列化保存到应用私有文件 key。 */
	public static void saveObject(Context context, String key, Object value) {
		try {
			// value must be Serializable; any failure is only printed, and the caller is not told.
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE));
			out.writeObject(value);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 读回 saveObject 保存的对象，没有时为 null。 */
	public static Object readObject(Context context, String key) {
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(key));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// A missing file, unreadable data or a missing class all give null, the same as a
			// stored null.
			return null;
		}
	}

	/** 流水号补足 6 位，如 12 得 "000012"。 */
	public static String formatTraceNo(int traceNo) {
		// Longer numbers are not cut: 1234567 gives "1234567".
		return String.format("%06d", traceNo);
	}

	/** 在 C821 刷卡器屏幕上显示两行提示 seconds 秒。 */
	public static void showPosWarning(String title, String text, int seconds) {
		AppContext.centermController.a(title, text, seconds);
	}
	/** 刷卡器是否连着：音频刷卡器看 scanFlag，M188 看 cardReaderFlag，其它问各自的控制器。 */
	public static boolean isDeviceConnected(DeviceType type) {
		switch (type) {
		case ME11:
		case M1210:
			// ME11 and M1210 both report scanFlag.
			return AppContext.scanFlag;
		case M188:
			return AppContext.cardReaderFlag;
		case M35:
			// A missing controller counts as not connected.
			return AppContext.landiController != null && AppContext.landiController.isConnected();
		case C821:
			return AppContext.centermController != null && AppContext.centermController.isConnected();
		case ME30:
			return AppContext.newLandBtController != null && AppContext.newLandBtController.isConnected();
		// Any other type counts as not connected.
		default:
			return false;
		}
	}

	/** 关闭（复位）该型号的刷卡器。 */
	public static void closeDevice(DeviceType type) {
		// Listener for close results that are not used.
		CloseDeviceListener ignored = new CloseDeviceListener() {
			@Override
			public void result(int code) {
			}
		};
		// At most one branch runs, and a type whose controller is null is left untouched.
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
