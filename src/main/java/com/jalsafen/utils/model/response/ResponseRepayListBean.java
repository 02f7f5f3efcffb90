/*
 * Holds a list of CardBean entries; toString prints the list under the label
 * "ResponseRpHistoryBean [repayHistoryBeanList=", not under this class's own name.
 */
package com.jalsafen.utils.model.response;

import com.jalsafen.utils.model.BaseInfo;
import com.jalsafen.utils.bean.CardBean;

import java.util.List;

/**
 * 
 * @ClassName: ResponseRepayListBean
 *
 */
public class ResponseRepayListBean extends BaseInfo {
	public List<CardBean> repayList;

	@Override
	public String toString() {
		return "ResponseRpHistoryBean [repayHistoryBeanList=" + repayList + "]";
	}
	
}
