/*
 * Adds four string fields to OnlineResult, each filled separately through its own setter.
 */
package com.landicorp.device.callback.model;

/**
 * 读卡器认证的结果（OnlineResult）：二磁道、服务码、有效期、KSN
 */
public class AuthInfo extends OnlineResult {
	private String track2, serviceCode, expireDate, ksn;

	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}

	public void setKsn(String ksn) {
		this.ksn = ksn;
	}
}
