/*
 * Turns an error or status code into display text through a string resource whose name is built at
 * run time.
 */
package com.jalsafen.zyt.data.model;

import android.content.Context;

/** 刷卡器、交易与订单的错误码和状态码的提示文字，取自字符串资源 err_类别_码。 */
public class DeviceManager {
	private final Context context;

	public DeviceManager(Context context) {
		this.context = context;
	}

	public String getErrorMessage(Object code, ErrorKind kind) {
		// The name is lowercased, so kind TRANS with code A1 looks up err_trans_a1; getIdentifier
		// returns 0 when no such resource exists, and the fallback then shows the raw code.
		int id = context.getResources().getIdentifier(("err_" + kind + "_" + code).toLowerCase(), "string",
				context.getPackageName());
		return id == 0 ? "错误（" + code + "）" : context.getString(id);
	}
}
