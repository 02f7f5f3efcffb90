/*
 * Plain record of a bound reader; the constructor sets only the model and the connection type,
 * leaving deviceId and deviceName null.
 */
package com.jalsafen.zyt.data.model;

/** 已绑定的刷卡器：型号、连接方式、地址（蓝牙 MAC）与名称。 */
public class DeviceInfo2 {
	public DeviceType deviceType;
	public ConnectType connectType;
	public String deviceId;
	public String deviceName;

	public DeviceInfo2(DeviceType deviceType, ConnectType connectType) {
		this.deviceType = deviceType;
		this.connectType = connectType;
	}
}
