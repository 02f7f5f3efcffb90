/*
 * Carries only the inherited reserve1 and reserve2; CheckLoginPwdService puts the result code in
 * reserve1 and, when it is not "00", the message in reserve2.
 */
package com.jalsafen.utils.model.response;

import com.jalsafen.utils.model.BaseInfo;

/**
 * 
 * @ClassName: ResponseBindDeviceBean
 *
 */
public class ResponseBindDeviceBean extends BaseInfo {
	

	@Override
	public String toString() {
		return "ResponseBindDeviceBean [responseCode=" + reserve1
				+ ", errorMsg=" + reserve2 + "]";
	}
	
}
