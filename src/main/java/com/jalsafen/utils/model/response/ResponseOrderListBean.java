/*
 * Wraps one OrderListBean together with the inherited reserve1 and reserve2, which toString prints
 * as responseCode and errorMsg.
 */
package com.jalsafen.utils.model.response;

import com.jalsafen.utils.model.BaseInfo;
import com.jalsafen.utils.bean.OrderListBean;

/**
 * 
 * @ClassName: ResponseOrderListBean
 *
 */
public class ResponseOrderListBean extends BaseInfo {
	public OrderListBean orderListBean;

	@Override
	public String toString() {
		return "ResponseOrderListBean [orderListBean=" + orderListBean
				+ ", responseCode=" + reserve1 + ", errorMsg=" + reserve2 + "]";
	}
}
