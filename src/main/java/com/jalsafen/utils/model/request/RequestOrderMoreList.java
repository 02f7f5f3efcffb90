/*
 * Builds a paged order-list body: setOrderAndTerminal stores an order id and a terminal code,
 * which are sent as "orderId|terminalCode".
 */
package com.jalsafen.utils.model.request;

import com.jalsafen.utils.model.TransRecord;

public class RequestOrderMoreList extends TransRecord {
	private String orderId;
	private String terminalCode; // 终端号

	public void setOrderAndTerminal(String orderId, String terminalCode) {
		this.orderId = orderId;
		this.terminalCode = terminalCode;
	}

	/**
	 * Order id "A1" with terminal "T9" gives "A1|T9"; an unset part becomes "null" rather than
	 * throwing.
	 */
	@Override
	public byte[] getBytes() {
		StringBuffer requestRawStrBuffer = new StringBuffer().append(orderId)
				.append("|").append(terminalCode);

		return requestRawStrBuffer.toString().getBytes();
	}

	@Override
	public String toString() {
		return "RequestOrderMoreListBean [orderId=" + orderId
				+ ", terminalCode=" + terminalCode + ", field5=" + field5
				+ ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
				+ ", macKey=" + macKey + "]";
	}

}
