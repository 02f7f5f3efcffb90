/*
 * Implementers handle connect, disconnect, received data, responses and errors. Four default
 * methods need no override.
 */
package com.landicorp.robert.comm.api;

/**
 * 通讯事件。数据帧(onReceive)是读卡器对命令的应答，交给 onDataReceived（BasicReader 在这里解析应答）；消息帧
 * (onMessage)交给 onResponseReceived。
 */
public interface CommunicationCallback {
	void onConnected();

	void onDisconnected();

	void onDataReceived(byte[] data);

	void onResponseReceived(byte[] data);

	void onError(int code, String message);

	default void onReceive(byte[] data) {
		onDataReceived(data);
	}

	default void onMessage(byte[] data) {
		onResponseReceived(data);
	}

	/**
	 * Empty defaults let a callback ignore send confirmations and timeouts.
	 */
	default void onSendOK() {
	}

	default void onTimeout() {
	}
}
