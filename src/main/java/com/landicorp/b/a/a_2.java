/*
 * Declares callback interfaces that each extend one DeviceCallbacks interface and supply default
 * onXxx methods forwarding to abstract a overloads. An implementer writes only the a methods. The
 * no-argument or data-taking a receives the success result, and a(int, String) receives the error
 * code and message. Each interface is passed to the matching call on the a_2 controller.
 */
package com.landicorp.b.a;

import com.landicorp.device.callback.DeviceCallbacks;

/**
 * DeviceCallbacks 的回调在 SDK 混淆后的名字：应用实现 a(...)，SDK 调用的 onXxx 转给它。a(int, String) 即 onError。
 */
public interface a_2 {

	/** 关闭设备后（NotifyCallback） */
	interface q extends DeviceCallbacks.NotifyCallback {
		/**
		 * q declares no error forwarder, so onNotify is its only route to the implementer.
		 */
		void a();

		default void onNotify() {
			a();
		}
	}

	/** 读出的用户数据（MessageTextCallback） */
	interface aq extends DeviceCallbacks.MessageTextCallback {
		/**
		 * aq has two a overloads, told apart by their parameters: the error pair and the text
		 * result.
		 */
		void a(int code, String message);

		void a(String text);

		default void onError(int code, String message) {
			a(code, message);
		}

		default void onMessageText(String text) {
			a(text);
		}
	}

	/** 写入用户数据（EjectCallback） */
	interface bs extends DeviceCallbacks.EjectCallback {
		void a();

		void a(int code, String message);

		default void onError(int code, String message) {
			a(code, message);
		}

		default void onEject() {
			a();
		}
	}

	/** APDU 的应答，如 MAC（ApduResponseCallback） */
	interface h extends DeviceCallbacks.ApduResponseCallback {
		void a(int code, String message);

		void a(byte[] response);

		default void onError(int code, String message) {
			a(code, message);
		}

		/**
		 * The response bytes reach the implementer's a(byte[]) unchanged.
		 */
		default void onApduResponse(byte[] response) {
			a(response);
		}
	}

	/** 装入 PIN 密钥（PauseCallback） */
	interface au extends DeviceCallbacks.PauseCallback {
		void a();

		void a(int code, String message);

		default void onError(int code, String message) {
			a(code, message);
		}

		default void onPause() {
			a();
		}
	}

	/** 装入 MAC 密钥（ResumeCallback） */
	interface aw extends DeviceCallbacks.ResumeCallback {
		void a();

		void a(int code, String message);

		default void onError(int code, String message) {
			a(code, message);
		}

		default void onResume() {
			a();
		}
	}
}
