/*
 * Carries an order and an action code as a button tag. OrderListAdapter uses 1 for the void button
 * and 2 for sign-again.
 */
package com.jalsafen.zyt.adptr.list;

import com.jalsafen.utils.bean.OrderBean;

/** 记录列表项点击处理的数据(便于VIEW传递) */
public class OrderActionTag {
	/** 操作方式 */
	public int action;
	public OrderBean order;
}
