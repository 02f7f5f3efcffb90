/*
 * Holds the two types that CommandBuilder.buildField55 sends as enum ordinals; both must be
 * non-null before building.
 */
package com.landicorp.device.callback.model;

/**
 * 交易完成请求：完成方式与认证方式
 */
public class Field55Callback {
	public CompletionType completionType;
	public OnlineResult.AuthType authType;

	public void setCompletionType(CompletionType completionType) {
		this.completionType = completionType;
	}

	public void setAuthType(OnlineResult.AuthType authType) {
		this.authType = authType;
	}
}
