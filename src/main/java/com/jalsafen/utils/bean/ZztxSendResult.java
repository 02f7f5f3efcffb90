/*
 * Holds a send result whose amounts are boxed Doubles, so an unset amount is null rather than 0.0.
 */
package com.jalsafen.utils.bean;

public class ZztxSendResult {

	public Double cashWithdrawal;
	public String cardNum;
	public String name;
	public String paymentDate;
	public Double transFee;
	public Double dayRemainingSum;
	public String state;
	public Double balance;
	public String message;

	/**
	 * Leaves out balance and message; a null amount prints as the text "null".
	 */
	@Override
	public String toString() {
		return "ZZTXSendResult [CashWithdrawal=" + cashWithdrawal + ", cardNum="
				+ cardNum + ", name=" + name + ", PaymentDate=" + paymentDate
				+ ", transFee=" + transFee + ", DayRemainingSum="
				+ dayRemainingSum + ", state=" + state + "]";
	}

}
