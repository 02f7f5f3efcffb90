/*
 * Builds the pending-settlement list body: setTerminalAndBatch stores the terminal code and batch
 * number, which are sent as "terminal|batch".
 */
package com.jalsafen.utils.model.request;

import com.jalsafen.utils.model.TransRecord;

/**
 * 待清算列表请求消息体
 * 
 * 
 */
public class RequestOrderSettleList extends TransRecord {
	private String terminalCode; // 终端号
	private String batchNo; // 批次号

	public void setTerminalAndBatch(String terminalCode, String batchNo) {
		this.terminalCode = terminalCode;
		this.batchNo = batchNo;
	}

	/**
	 * Terminal "T9" with batch "000001" gives "T9|000001"; leading zeros survive because the batch
	 * stays text, and unset parts appear as "null".
	 */
	@Override
	public byte[] getBytes() {
		StringBuffer requestRawStrBuffer = new StringBuffer()
				.append(terminalCode).append("|").append(batchNo);

		return requestRawStrBuffer.toString().getBytes();
	}

	@Override
	public String toString() {
		return "RequestOrderSettleListBean [terminalCode=" + terminalCode
				+ ", batchNo=" + batchNo + ", field5=" + field5
				+ ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
				+ ", macKey=" + macKey + "]";
	}

}
