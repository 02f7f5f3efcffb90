/*
 * Posts messages to a screen Handler only when the handler is not null. On an expired session it
 * toasts the server message or a default, clears login data, opens UILogin and finishes the
 * current activity.
 */
package com.jalsafen.zyt.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.jalsafen.app.AppContext;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.zyt.ui.UILogin;

public class HandlerUtil {

	// Screens drop their handler in onDestroy; a worker thread that ends later posts nothing.
	public static void sendMessage(Handler handler, int what) {
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}

	public static void sendMessage(Handler handler, int what, Object obj) {
		if (handler != null) {
			handler.sendMessage(Message.obtain(handler, what, obj));
		}
	}

	public static void sendMessage(Handler handler, int what, int arg1, Object obj) {
		if (handler != null) {
			// arg2 is always 0; only what, arg1 and obj are carried.
			handler.sendMessage(Message.obtain(handler, what, arg1, 0, obj));
		}
	}

	/** 登录已失效：提示服务器的信息，清除登录数据并回到登录界面。 */
	public static void handleSessionExpired(Activity activity, ApiException e) {
		UiHelper.showToast(activity, e.getMessage() == null ? "登录过期，请重新登录" : e.getMessage());
		AppContext.clearLoginData(activity);
		activity.startActivity(new Intent(activity, UILogin.class));
		activity.finish();
	}
}
