/*
 * Carries only the inherited reserve1 code and reserve2 message that DeleteCCService sets;
 * toString shows them under the labels responseCode and errorMsg.
 */
package com.jalsafen.utils.model.response;

import com.jalsafen.utils.model.BaseInfo;

/**
 * 
 * @ClassName: ResponseDeleCCBean
 *
 */
public class ResponseDeleCCBean extends BaseInfo {

	@Override
	public String toString() {
		return "ResponseDeleCCBean [responseCode=" + reserve1
				+ ", errorMsg=" + reserve2 + "]";
	}
	
}
