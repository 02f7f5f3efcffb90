package com.landicorp.device.callback.model;

/**
 * 下电请求的数据，形式同 CancelCallback
 */
public class PinDataCallback extends CancelCallback {
}
