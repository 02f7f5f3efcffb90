/*
 * Holds an authentication type and a uid string, both set through setters; getData returns the
 * uid.
 */
package com.landicorp.device.callback.model;

/**
 * ResultCallback 的结果（联机结果）；BasicReader 交给它的是子类 AuthInfo
 */
public class OnlineResult {
	/**
	 * CommandBuilder.buildField55 sends these ordinals as a byte, so constant order matters:
	 * ONLINE_PIN_AUTH is 0 through IC_FALL_BACK at 3.
	 */
	public enum AuthType {
		ONLINE_PIN_AUTH, OFFLINE_PIN_AUTH, CREDENTIAL_AUTH, IC_FALL_BACK
	}

	private AuthType authType;
	private String uid;

	public void setAuthType(AuthType authType) {
		this.authType = authType;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * 结果的数据：读卡器给的 uid（FF03）
	 */
	public String getData() {
		return uid;
	}
}
