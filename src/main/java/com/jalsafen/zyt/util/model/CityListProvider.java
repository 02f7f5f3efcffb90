/*
 * Turns cityMap into spinner names with stateNames[0] at position 0.
 */
package com.jalsafen.zyt.util.model;

import com.jalsafen.utils.bean.LabelValue;

import java.util.HashMap;

/** 所选省份的城市列表（mes/murc/ct），label 为城市代码，value 为城市名；下拉框第 0 项为“请选择”。 */
public class CityListProvider {
	/**
	 * Public and mutable; only element 0 is read.
	 */
	public static String[] stateNames = { "请选择城市" };

	public HashMap<Integer, LabelValue> cityMap = new HashMap<Integer, LabelValue>();

	public String[] getNames() {
		String[] names = new String[cityMap.size() + 1];
		names[0] = stateNames[0];
		for (int i = 1; i < names.length; i++)
			names[i] = cityMap.get(i - 1).value;
		return names;
	}

	public String getCityCode(int index) {
		return cityMap.get(index).label;
	}
}
