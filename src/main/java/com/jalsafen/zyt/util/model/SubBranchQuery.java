/*
 * Lists found branch names and looks up their code and name by the displayed name.
 */
package com.jalsafen.zyt.util.model;

import com.jalsafen.utils.bean.BankInfo;

import java.util.HashMap;

/** 按关键字查到的开户支行（mes/murc/abn），以支行名为键；输入的名称不在列表中时代码与名称为 null。 */
public class SubBranchQuery {
	public HashMap<String, BankInfo> branchMap = new HashMap<String, BankInfo>();

	public String[] getNames() {
		// The order follows the HashMap's iteration, so it may differ from the order entries were
		// put in.
		return branchMap.keySet().toArray(new String[0]);
	}

	public String getBranchCode(String name) {
		BankInfo info = branchMap.get(name);
		return info == null ? null : info.code;
	}

	public String getBranchName(String name) {
		BankInfo info = branchMap.get(name);
		return info == null ? null : info.name;
	}
}
