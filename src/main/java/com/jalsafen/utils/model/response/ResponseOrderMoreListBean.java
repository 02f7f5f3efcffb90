/*
 * Wraps a list of OrderBean entries together with the inherited reserve1 and reserve2, which
 * toString prints under the labels responseCode and errorMsg.
 */
package com.jalsafen.utils.model.response;

import com.jalsafen.utils.model.BaseInfo;
import com.jalsafen.utils.bean.OrderBean;

import java.util.List;

/**
 * 
 * @ClassName: ResponseOrderMoreListBean
 *
 */
public class ResponseOrderMoreListBean extends BaseInfo {
	public List<OrderBean> orderMoreList;

	@Override
	public String toString() {
		return "ResponseOrderMoreListBean [orderMoreList=" + orderMoreList
				+ ", responseCode=" + reserve1 + ", errorMsg=" + reserve2 + "]";
	}
	
}
