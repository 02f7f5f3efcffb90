/*
 * Session data returned by the login call, made of customer, operator, key, flag and type strings.
 * LefuTongLoginService replaces its empty instance with the one built by
 * JsonParser.parseAccountInfo from the reply text and only then sets reserve1. When login fails,
 * only reserve1 and reserve2 are filled and every field here stays null.
 */
package com.jalsafen.utils.model.response;

import com.jalsafen.utils.model.BaseInfo;

/**
 * 
 * @ClassName: ResponseLefuTongLoginBean
 *
 */
public class ResponseLefuTongLoginBean extends BaseInfo {
	public String customerNo;
	public String operatorCode;
	public String lefuTongLoginKey;
	public String loginKey;
	public String macKey;
	public String bindFlag;
	public String mcc;
	public String deviceTypes;
	
	@Override
	public String toString() {
		return "ResponseLefuTongLoginBean [customerNo=" + customerNo
				+ ", operatorCode=" + operatorCode + ", lefuTongLoginKey="
				+ lefuTongLoginKey + ", loginKey=" + loginKey + ", macKey="
				+ macKey + ", bindFlag=" + bindFlag + ", mcc=" + mcc
				+ ", deviceTypes=" + deviceTypes + "]";
	}

	
}
