package com.landicorp.robert.comm.api;

/**
 * 通讯参数（蓝牙通道不用）
 */
public class CommParameter {
}
