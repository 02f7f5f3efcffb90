/*
 * Holds a fee-change result: a model flag, an audit count and message, a remark, and a list of
 * MccFee entries.
 */
package com.jalsafen.utils.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ChangeTransFeeResult implements Serializable {
	public boolean feeModel;
	public double auditCount;
	public String auditMsg;
	public String remark;
	/**
	 * Starts as an empty list, never null, so entries can be added without a null check.
	 */
	public ArrayList<MccFee> resultList = new ArrayList<MccFee>();

	@Override
	public String toString() {
		return "ChangeTransFeeResult [feeModle=" + feeModel + ", auditCount="
				+ auditCount + ", auditMeg=" + auditMsg + ", resultList="
				+ resultList + "]";
	}

}
