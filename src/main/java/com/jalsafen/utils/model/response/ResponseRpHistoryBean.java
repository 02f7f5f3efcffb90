/*
 * Holds the MerchantInfo list that GetMrHistoryService builds with JsonParser.parseChargeRecords
 * when reserve1 is "00"; otherwise the list stays null.
 */
package com.jalsafen.utils.model.response;

import com.jalsafen.utils.model.BaseInfo;
import com.jalsafen.utils.bean.MerchantInfo;

import java.util.List;

/**
 * 
 * @ClassName: ResponseRpHistoryBean
 *
 */
public class ResponseRpHistoryBean extends BaseInfo {
	public List<MerchantInfo> repayHistoryBeans;

	@Override
	public String toString() {
		return "ResponseRpHistoryBean [repayHistoryBeanList=" + repayHistoryBeans + "]";
	}
	
}
