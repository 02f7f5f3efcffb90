package com.landicorp.device.callback.model;

/**
 * StatusRequest 的另一个名字
 */
public class NameRequest extends StatusRequest {
}
