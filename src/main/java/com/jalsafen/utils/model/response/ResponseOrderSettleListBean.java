/*
 * Wraps one OrderSettleListBean with the inherited code fields; toString prints it under the label
 * orderListBean, then reserve1 as responseCode and reserve2 as errorMsg.
 */
package com.jalsafen.utils.model.response;

import com.jalsafen.utils.model.BaseInfo;
import com.jalsafen.utils.bean.OrderSettleListBean;

/**
 * 
 * @ClassName: ResponseOrderSettleListBean
 *
 */
public class ResponseOrderSettleListBean extends BaseInfo {
	public OrderSettleListBean orderSettleList;

	@Override
	public String toString() {
		return "ResponseOrderSettleListBean [orderListBean=" + orderSettleList
				+ ", responseCode=" + reserve1 + ", errorMsg=" + reserve2 + "]";
	}
}
