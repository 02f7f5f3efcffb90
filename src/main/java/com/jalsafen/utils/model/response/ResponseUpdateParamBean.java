/*
 * Holds terminal code, shop code and master key value strings; toString prints these three but not
 * the inherited reserve1 and reserve2.
 */
package com.jalsafen.utils.model.response;

import com.jalsafen.utils.model.BaseInfo;

/**
 * 
 * @ClassName: ResponseUpdateParamBean
 *
 */
public class ResponseUpdateParamBean extends BaseInfo {
	public String terminalCode;
	public String shopCode;
	public String masterKeyValue;
	
	@Override
	public String toString() {
		return "ResponseUpdateParamBean [terminalCode=" + terminalCode
				+ ", shopCode=" + shopCode + ", masterKeyValue="
				+ masterKeyValue + "]";
	}
	
}
