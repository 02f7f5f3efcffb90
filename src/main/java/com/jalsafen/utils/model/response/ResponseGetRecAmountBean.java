/*
 * Holds the amount query reply; GetRecAmountService sets returnCode whenever reserve1 is "00", and
 * sets orderId and amount only when returnCode is also "00".
 */
package com.jalsafen.utils.model.response;

import com.jalsafen.utils.model.BaseInfo;

/**
 * 
 * @ClassName: ResponseGetRecAmountBean
 *
 */
public class ResponseGetRecAmountBean extends BaseInfo {
	public String returnCode;	// 返回码
	public String orderId;	// 订单ID
	public String amount;	// 金额


	@Override
	public String toString() {
		return "ResponseGetRecAmountBean [returnCode=" + returnCode
				+ ", orderID=" + orderId + ", amount=" + amount
				+ "]";
	}
	
}
