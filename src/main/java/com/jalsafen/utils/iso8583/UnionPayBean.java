package com.jalsafen.utils.iso8583;

/**
 * 银联 8583 各域的值（数字串、文本，二进制域为十六进制串），下标即域号，0 为消息类型码。
 * 60 域由 60.1 消息类型码、60.2 批次号、60.3 网络管理信息码、60.4 终端读取能力、60.5 IC 卡条件代码组成，
 * 61 域由 61.1 原批次号、61.2 原流水号组成。
 */
public class UnionPayBean {
	final String[] f = new String[65];
	String msgTypeCode, batchNo, netMngInfoCode, terminalAbility, cardConditionCode;
	String sourceBatchNo, sourcePosRequestId;

	public void setPan(String v) { f[2] = v; }
	public void setProcessCode(String v) { f[3] = v; }
	/** 金额如 "1,234.50"，按分存为数字串。 */
	public void setAmount(String v) { f[4] = v.replaceAll("[^0-9]", ""); }
	public void setSystemsTraceAuditNumber(String v) { f[11] = v; }
	public void setDateExpiration(String v) { f[14] = v; }
	public void setPosEntryModeCode(String v) { f[22] = v; }
	public void setCardSequenceNumber(String v) { f[23] = v; }
	public void setPosConditionCode(String v) { f[25] = v; }
	public void setPosPinCaptureCode(String v) { f[26] = v; }
	public void setTrack2(String v) { f[35] = v; }
	public void setRetrievalReferenceNumber(String v) { f[37] = v; }
	public String getRetrievalReferenceNumber() { return f[37]; }
	public String getResponseCode() { return f[39]; }
	public void setResponseCode(String v) { f[39] = v; }
	public void setCardAcceptorTerminalId(String v) { f[41] = v; }
	public void setCardAcceptorId(String v) { f[42] = v; }
	public void setAdditionalData48(String v) { f[48] = v; }
	public String getAdditionalData48() { return f[48]; }
	public void setCurrencyCode(String v) { f[49] = v; }
	public void setPin(String v) { f[52] = v; }
	/** 余额：账户类型、余额类型、币种、C/D 与 12 位金额（分） */
	public void setBalance(String v) { f[54] = v; }
	public void setSecurityControlInfo(String v) { f[53] = v; }
	public void setIcData(String v) { f[55] = v; }
	public void setMsgTypeCode(String v) { msgTypeCode = v; }
	public void setBatchNo(String v) { batchNo = v; }
	public String getBatchNo() { return batchNo; }
	public void setNetMngInfoCode(String v) { netMngInfoCode = v; }
	public void setTerminalAbility(String v) { terminalAbility = v; }
	public void setCardConditionCode(String v) { cardConditionCode = v; }
	public void setSourceBatchNo(String v) { sourceBatchNo = v; }
	public void setSourcePosRequestId(String v) { sourcePosRequestId = v; }
	public void setSwitchingData(String v) { f[62] = v; }
	public String getSwitchingData() { return f[62]; }
	public void setOperator(String v) { f[63] = v; }
	/** 第 i 域（0 为消息类型码），未设时为 null */
	public String get(int i) { return f[i]; }
}
