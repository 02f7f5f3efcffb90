package com.landicorp.device.callback.model;

/**
 * 透传给读卡器的 APDU：命令号、标志和 APDU 数据
 */
public class ApduRequest extends CardInfoRequest {
}
