/*
 * Holds update type, url and login status strings plus the inherited code fields; toString prints
 * all of them, with reserve1 as responseCode and reserve2 as errorMsg.
 */
package com.jalsafen.utils.model.response;

import com.jalsafen.utils.model.BaseInfo;

/**
 * 
 * @ClassName: ResponseUpdateAppBean
 *
 */
public class ResponseUpdateAppBean extends BaseInfo {
	public String updateType;
	public String url;
	public String loginStatus;
	@Override
	public String toString() {
		return "ResponseUpdateAppBean [updateType=" + updateType + ", url="
				+ url + ", loginStatus=" + loginStatus + ", responseCode="
				+ reserve1 + ", errorMsg=" + reserve2 + "]";
	}
}
