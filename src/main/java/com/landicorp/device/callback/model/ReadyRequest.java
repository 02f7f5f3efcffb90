package com.landicorp.device.callback.model;

/**
 * 准备请求的种类，即 DolType
 */
public interface ReadyRequest {
}
