/*
 * Turns bankMap into spinner names with a placeholder at position 0.
 */
package com.jalsafen.zyt.util.model;

import com.jalsafen.utils.bean.StringPair;

import java.util.HashMap;

/** 注册时的开户银行列表（mes/rb/rbl），键为服务器返回的顺序号；下拉框第 0 项为“请选择”。 */
public class BankListProvider {
	public HashMap<Integer, StringPair> bankMap = new HashMap<Integer, StringPair>();

	public String[] getNames() {
		String[] names = new String[bankMap.size() + 1];
		names[0] = "请选择开户银行";
		for (int i = 1; i < names.length; i++)
			names[i] = bankMap.get(i - 1).first;
		return names;
	}

	public String getBankCode(int index) {
		return bankMap.get(index).second;
	}
}
