package com.landicorp.device.callback.model;

/**
 * CardInfoRequest 的另一个名字
 */
public class CommandPacket extends CardInfoRequest {
}
