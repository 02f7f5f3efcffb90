/*
 * Holds the pending-settlement count and sum as strings, with the matching OrderBean list;
 * toString includes all three fields.
 */
package com.jalsafen.utils.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 待清算列表响应消息体
 * 
 * 
 */
public final class OrderSettleListBean implements Serializable {

	public String waitSettleCount;
	public String waitSettleSum;
	public List<OrderBean> orderList;

	@Override
	public String toString() {
		return "OrderSettleListBean [waitSettleCount=" + waitSettleCount
				+ ", watiSettleSum=" + waitSettleSum + ", orderList="
				+ orderList + "]";
	}

}
