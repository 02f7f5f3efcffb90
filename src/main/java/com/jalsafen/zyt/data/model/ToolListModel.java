package com.jalsafen.zyt.data.model;

import com.jalsafen.utils.bean.MccFee;

import java.util.HashMap;

/** 登录用户的工具与费率列表。 */
public class ToolListModel {
	/** 可选费率，键为 0..n-1 的显示顺序。 */
	public HashMap<Integer, MccFee> feeMap;

	public String[] getFeeLabels() {
		String[] labels = new String[feeMap.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = feeMap.get(i).feeName;
		}
		return labels;
	}
}
