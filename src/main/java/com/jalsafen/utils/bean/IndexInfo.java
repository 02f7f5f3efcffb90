package com.jalsafen.utils.bean;

import java.util.ArrayList;

public class IndexInfo {
	public String customerShortName;
	public String customerNo;
	public String unsettledAmount;
	public String transAmount;
	public String transNum;
	public String settleInfo;
	public String settleDate;
	public ArrayList<ExtraItem> orderList;
}
