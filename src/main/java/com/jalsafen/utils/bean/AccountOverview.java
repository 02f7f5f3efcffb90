package com.jalsafen.utils.bean;

import java.io.Serializable;

public class AccountOverview implements Serializable {
	public String totalAmount;
	public String totalInterest;
	public String yestodayInterest;
	public String tenThousandToday;
	public String incomeThisWeek;
	public String incomeThisMonth;
	public String availableTransitBalance;
	public String investAmount;
	public String earningsTime;
	public String autoStatus;
}
