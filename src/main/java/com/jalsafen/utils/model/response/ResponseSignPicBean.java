/*
 * Carries a raw byte payload in msg8583 plus the inherited code fields; toString prints every byte
 * value, followed by reserve1 and reserve2.
 */
package com.jalsafen.utils.model.response;

import com.jalsafen.utils.model.BaseInfo;

import java.util.Arrays;

/**
 * 
 * @ClassName: ResponseSignPicBean
 *
 */
public class ResponseSignPicBean extends BaseInfo {
	public byte[] msg8583;

	@Override
	public String toString() {
		return "ResponseSignPicBean [msg8583=" + Arrays.toString(msg8583)
				+ ", responseCode=" + reserve1 + ", errorMsg=" + reserve2 + "]";
	}
}
