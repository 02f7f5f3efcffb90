/*
 * Lowercased names form the err_<kind>_ prefix of DeviceManager message resources.
 */
package com.jalsafen.zyt.data.model;

/** 错误码所属的类别：新大陆刷卡器、交易应答码、登录/登出、订单状态。 */
public enum ErrorKind {
	NL, TRANS, LT, ORDER_STATUS
}
