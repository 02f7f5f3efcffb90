package com.landicorp.device.callback.model;

/**
 * PowerLevelCallback 的结果；BasicReader 交给它的是子类 SelectionResult
 */
public class PowerLevel {
}
