package com.jalsafen.utils.bean;

public class BankInfo {
	public String code;
	public String name;
	public String clearingBankCode;

	public BankInfo(String code, String name, String clearingBankCode) {
		this.code = code;
		this.name = name;
		this.clearingBankCode = clearingBankCode;
	}
}
