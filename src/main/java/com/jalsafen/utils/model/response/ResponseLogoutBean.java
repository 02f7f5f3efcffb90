/*
 * Carries only the inherited reserve1 result code, which LefuTongLogoutService sets whatever its
 * value; that service leaves reserve2 unset.
 */
package com.jalsafen.utils.model.response;

import com.jalsafen.utils.model.BaseInfo;

/**
 * 
 * @ClassName: ResponseLogoutBean
 *
 */
public class ResponseLogoutBean extends BaseInfo {

	@Override
	public String toString() {
		return "ResponseLogoutBean [responseCode=" + reserve1
				+ ", errorMsg=" + reserve2 + "]";
	}
	
}
