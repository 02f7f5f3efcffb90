/*
 * Holds today's order count and sum and the remaining day and month credit as strings, plus the
 * OrderBean list; toString includes every field.
 */
package com.jalsafen.utils.bean;

import java.io.Serializable;
import java.util.List;

public final class OrderListBean implements Serializable {
	
	public String todayCount;
	public String todaySum;
	public String creditDayLeft;
	public String creditMonthLeft;
	/**
	 * Null until assigned, in which case toString prints the text "null" for it.
	 */
	public List<OrderBean> orderList ;
	@Override
	public String toString() {
		return "OrderListBean [todayCount=" + todayCount + ", todaySum="
				+ todaySum + ", creditDayLeft=" + creditDayLeft
				+ ", creditMonthLeft=" + creditMonthLeft + ", orderList="
				+ orderList + "]";
	}
   
}
