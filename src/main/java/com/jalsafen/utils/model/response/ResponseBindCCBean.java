/*
 * Result holder for the bind call; BindCCService fills creditCardBeans from the reply text only
 * when the result code in reserve1 is "00", so the list stays null otherwise.
 */
package com.jalsafen.utils.model.response;

import com.jalsafen.utils.model.BaseInfo;
import com.jalsafen.utils.bean.SimpleRecord;

import java.util.List;

/**
 * 
 * @ClassName: ResponseBindCCBean
 *
 */
public class ResponseBindCCBean extends BaseInfo {
	/**
	 * Built by JsonParser.parseBankCards from field 1 of a successful reply.
	 */
	public List<SimpleRecord> creditCardBeans;

	@Override
	public String toString() {
		return "ResponseBindCCBean [creditCardBeanList=" + creditCardBeans + "]";
	}
	
}
