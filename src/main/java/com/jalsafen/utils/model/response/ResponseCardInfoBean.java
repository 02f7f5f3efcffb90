/*
 * Holds the card lookup reply; CardInfoService sets result, bankNo and bankName from reply fields
 * 2 to 4 only when reserve1 is "00", so all three stay null otherwise.
 */
package com.jalsafen.utils.model.response;

import com.jalsafen.utils.model.BaseInfo;

/**
 * 
 * @ClassName: ResponseCardInfoBean
 *
 */
public class ResponseCardInfoBean extends BaseInfo {
	public String result;
	public String bankNo;
	public String bankName;

	@Override
	public String toString() {
		return "ResponseCardInfoBean [result=" + result + ", bankNo=" + bankNo
				+ ", bankName=" + bankName + "]";
	}
	
}
