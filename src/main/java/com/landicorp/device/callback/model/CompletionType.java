/*
 * The single constant has ordinal 0, which CommandBuilder.buildField55 sends as the completion
 * byte.
 */
package com.landicorp.device.callback.model;

/**
 * 交易完成的方式
 */
public enum CompletionType {
	COMPLETE
}
