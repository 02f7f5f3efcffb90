/*
 * Turns a JSON array of fee entries into a map keyed by position and lists the entry names for a
 * spinner.
 */
package com.jalsafen.zyt.data.model;

import com.jalsafen.utils.bean.MccFee;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/** 登录用户的费率列表（mes/cflv/cft），键为下拉框中的位置 0..n-1。 */
public class ToolListModel {
	public HashMap<Integer, MccFee> feeMap;

	/** 解析 result 数组：每项 feeName、mcc，isCustSuportFee 为 "Y" 的是默认选中的费率（同 parseFeeRule）。 */
	public static HashMap<Integer, MccFee> parse(String json) throws JSONException {
		// Keys follow array order, so entry i is stored under i. Missing fields become empty
		// strings through optString, and only an exact Y sets custSupportFee.
		HashMap<Integer, MccFee> map = new HashMap<Integer, MccFee>();
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			MccFee fee = new MccFee();
			fee.feeName = obj.optString("feeName");
			fee.mcc = obj.optString("mcc");
			fee.custSupportFee = "Y".equals(obj.optString("isCustSuportFee"));
			map.put(i, fee);
		}
		return map;
	}

	public String[] getFeeLabels() {
		// Assumes keys 0 to size-1, as parse produces them; labels come out in key order.
		String[] labels = new String[feeMap.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = feeMap.get(i).feeName;
		}
		return labels;
	}
}
