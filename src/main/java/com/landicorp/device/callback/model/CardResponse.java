/*
 * Appends issuer response values to the inherited TLV list in call order; calling a setter twice
 * adds a second item with the same tag.
 */
package com.landicorp.device.callback.model;

import com.landicorp.device.util.TlvItem;

/**
 * 发卡行的应答：认证数据（91）、授权应答码（8A）、脚本（71、72）
 */
public class CardResponse extends SearchRequest {

	public void setIssuerAuthData(byte[] data) {
		items.add(new TlvItem("91", data));
	}

	public void setArc(byte[] arc) {
		items.add(new TlvItem("8A", arc));
	}

	public void setScriptTemplate1(byte[] script) {
		items.add(new TlvItem("71", script));
	}

	public void setScriptTemplate2(byte[] script) {
		items.add(new TlvItem("72", script));
	}
}
