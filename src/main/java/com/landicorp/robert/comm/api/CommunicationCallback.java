package com.landicorp.robert.comm.api;

/**
 * 通讯事件。应答数据帧(onReceive)按交换的应答交给 onResponseReceived，设备主动上送的消息帧(onMessage)交给
 * onDataReceived。
 */
public interface CommunicationCallback {
	void onConnected();

	void onDisconnected();

	void onDataReceived(byte[] data);

	void onResponseReceived(byte[] data);

	void onError(int code, String message);

	default void onReceive(byte[] data) {
		onResponseReceived(data);
	}

	default void onMessage(byte[] data) {
		onDataReceived(data);
	}

	default void onSendOK() {
	}

	default void onTimeout() {
	}
}
