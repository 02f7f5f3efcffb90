package com.landicorp.device.callback.model;

/**
 * ReadRequest 的另一个名字
 */
public class ApduCommand extends ReadRequest {
}
