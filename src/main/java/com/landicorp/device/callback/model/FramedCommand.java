package com.landicorp.device.callback.model;

/**
 * ApduRequest 的另一个名字
 */
public class FramedCommand extends ApduRequest {
}
