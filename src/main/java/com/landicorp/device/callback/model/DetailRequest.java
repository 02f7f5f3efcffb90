package com.landicorp.device.callback.model;

/**
 * DataRequest 的另一个名字
 */
public class DetailRequest extends DataRequest {
}
