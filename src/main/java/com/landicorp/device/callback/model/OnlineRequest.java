/*
 * Turns each transaction parameter into a TLV item on the inherited list. Items are sent in the
 * order the setters are called, and repeating a call adds a duplicate tag.
 */
package com.landicorp.device.callback.model;

import com.landicorp.device.util.TlvItem;

/**
 * 联机交易的参数，以 EMV 标签放入请求
 */
public class OnlineRequest extends PowerRequest {
	private String pan;

	private void put(String tag, String value) {
		// Values are sent as their text bytes; String.valueOf sends a null value as the text null.
		items.add(new TlvItem(tag, String.valueOf(value).getBytes()));
	}

	public void setAmount(String amount) {
		put("9F02", amount);
	}

	public void setCurrency(String currency) {
		put("5F2A", currency);
	}

	public void setMerchantId(String merchantId) {
		put("9F16", merchantId);
	}

	public void setDate(String date) {
		put("9A", date);
	}

	public void setTransactionType(String type) {
		put("9C", type);
	}

	public void setForced(Boolean forced) {
		// A null Boolean throws when unboxed; true is sent as the character 1 and false as 0.
		put("DF01", forced ? "1" : "0");
	}

	public void setTerminal(String terminal) {
		put("9F1C", terminal);
	}

	public void setTerminalCountry(String country) {
		put("9F1A", country);
	}

	public void setCategory(String category) {
		put("9F15", category);
	}

	public String getPan() {
		return pan;
	}
}
