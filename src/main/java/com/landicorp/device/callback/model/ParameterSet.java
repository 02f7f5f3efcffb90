/*
 * Exposes transaction parameters through getters over protected fields. With no setters declared,
 * only subclasses or classes in this package can assign them.
 */
package com.landicorp.device.callback.model;

/**
 * 交易参数：金额、币种、商户号、日期、交易类型、是否强制、终端、终端国家、商户类别
 */
public class ParameterSet {
	protected String amount, currency, merchantId, date, transactionType, terminal, terminalCountry, category;
	/**
	 * Boxed, so isForced returns null when the field was never assigned, and unboxing that result
	 * needs a null check.
	 */
	protected Boolean forced;

	public String getAmount() {
		return amount;
	}

	public String getCurrency() {
		return currency;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public String getDate() {
		return date;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public Boolean isForced() {
		return forced;
	}

	public String getTerminal() {
		return terminal;
	}

	public String getTerminalCountry() {
		return terminalCountry;
	}

	public String getCategory() {
		return category;
	}
}
