/*
 * Carries one bank and branch pairing as code and name strings.
 */
package com.jalsafen.utils.bean;

public class BankItem {
	public String bankCode;
	public String bankName;
	public String branchCode;
	public String branchName;
}
