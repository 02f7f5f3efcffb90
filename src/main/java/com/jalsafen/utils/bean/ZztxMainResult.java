/*
 * Holds a shop name and account amounts as primitive doubles, which default to 0.0; toString
 * leaves out remark and pendingAmount.
 */
package com.jalsafen.utils.bean;

public class ZztxMainResult {

	public String shopName;
	public double accountAmount;
	public double availableCash;
	public double dayRemainingSum;
	public String remark;
	public double pendingAmount;

	@Override
	public String toString() {
		return "ZZTXMainResult [shopName=" + shopName + ", AccountAmount="
				+ accountAmount + ", AvailableCash=" + availableCash
				+ ", DayRemainingSum=" + dayRemainingSum + "]";
	}

}
