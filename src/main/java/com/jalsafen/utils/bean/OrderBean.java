/*
 * Holds one transaction record entirely as strings and is Serializable; toString lists all ten
 * fields in declaration order.
 */
package com.jalsafen.utils.bean;

import java.io.Serializable;

/**
 * 交易流水
 * 
 */
public final class OrderBean implements Serializable {
	public String orderId;  //流水号
	public String cardNo;   //卡号
	public String realCardNo;
	/**
	 * Kept as text, so it passes through unchanged; parse it before doing any arithmetic.
	 */
	public String amount;   //交易金额
	public String orderNo;   //订单号
	public String batchNo;    //批次号
	public String traceNo;   //凭证号
	public String orderTime;  //交易时间
	public String orderStatus;   //交易状态
	public String signStatus;    //签名状态

	@Override
	public String toString() {
		return "Order [orderId=" + orderId + ", cardNo=" + cardNo
				+ ", realCardNo=" + realCardNo + ", amount=" + amount
				+ ", orderNo=" + orderNo + ", batchNo=" + batchNo + ", traceNo="
				+ traceNo + ", orderTime=" + orderTime + ", orderStatus="
				+ orderStatus + ", signStatus=" + signStatus + "]";
	}
	
}
