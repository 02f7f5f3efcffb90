/*
 * Turns JSON text into the app's bean and list types using org.json, copying string values key by
 * key. A missing key raises JSONException, and every method catches it. What a failure returns
 * differs. parseAccountInfo and parseOrderSummary return null. The list parsers return the entries
 * added before the failing one. parseSettleSummary returns its partly filled bean.
 */
package com.jalsafen.utils.json.parser;

import com.jalsafen.utils.bean.CardBean;
import com.jalsafen.utils.bean.MerchantInfo;
import com.jalsafen.utils.bean.OrderBean;
import com.jalsafen.utils.bean.OrderListBean;
import com.jalsafen.utils.bean.OrderSettleListBean;
import com.jalsafen.utils.bean.SimpleRecord;
import com.jalsafen.utils.model.response.ResponseLefuTongLoginBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonParser {
	
	/**
	 * Expects one object whose short keys all map to strings; for example 'cn' fills customerNo
	 * and 'ptl' fills deviceTypes. Any absent key makes the whole result null.
	 */
	public static ResponseLefuTongLoginBean parseAccountInfo(String result) {

		ResponseLefuTongLoginBean bean = new ResponseLefuTongLoginBean();

		try {
			JSONObject json = new JSONObject(result);
			bean.customerNo = json.getString("cn");
			bean.operatorCode = json.getString("oc");
			bean.loginKey = json.getString("ilk");
			bean.lefuTongLoginKey = json.getString("llk");
			bean.macKey = json.getString("mk");
			bean.bindFlag = json.getString("bf");
			bean.mcc = json.getString("mc");
			bean.deviceTypes = json.getString("ptl");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return bean;
	}
	
	/**
	 * Expects a top-level array of objects. The four values are stored in MerchantInfo fields
	 * under other names: chargeStatus in address, phoneNo in merchantNo, createTime in phone and
	 * rechargeAmount in merchantName. Callers must read them back from those fields.
	 */
	public static List<MerchantInfo> parseChargeRecords(String response) {
		List<MerchantInfo> results = new ArrayList<MerchantInfo>();
		try {
			JSONArray jsonArray = new JSONArray(response);
			for (int i = 0; i < jsonArray.length(); i++) {
				// opt returns the element without throwing. An element that is not an object fails
				// the cast with ClassCastException, which the catch below does not handle.
				JSONObject obj = (JSONObject) jsonArray.opt(i);
				MerchantInfo mi = new MerchantInfo();
				mi.address = obj.getString("chargeStatus");
				mi.merchantNo = obj.getString("phoneNo");
				mi.phone = obj.getString("createTime");
				mi.merchantName = obj.getString("rechargeAmount");
				results.add(mi);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return results;
	}

	/**
	 * Reads four top-level totals, then ten keys from each orderList entry. One missing key
	 * anywhere makes the method return null rather than a partial summary.
	 */
	public static OrderListBean parseOrderSummary(String jsonText) {
		OrderListBean info = new OrderListBean();
		List<OrderBean> orderBeans = new ArrayList<OrderBean>();
		try {
			JSONObject json = new JSONObject(jsonText);
			info.todayCount = json.getString("todayCount");
			info.todaySum = json.getString("todaySum");
			info.creditDayLeft = json.getString("creditDayLeft");
			info.creditMonthLeft = json.getString("creditMonthLeft");

			JSONArray ja = json.getJSONArray("orderList");
			for (int i = 0; i < ja.length(); i++) {
				JSONObject obj = (JSONObject) ja.opt(i);
				OrderBean bean = new OrderBean();
				bean.cardNo = obj.getString("cardNo");
				bean.orderId = obj.getString("orderId");
				bean.amount = obj.getString("amount");
				bean.orderNo = obj.getString("orderNo");
				bean.orderTime = obj.getString("orderTime");
				bean.orderStatus = obj.getString("orderStatus");
				bean.batchNo = obj.getString("batchNo");
				bean.traceNo = obj.getString("traceNo");
				bean.realCardNo = obj.getString("realCardNo");
				bean.signStatus = obj.getString("signStatus");
				orderBeans.add(bean);
			}
			info.orderList = orderBeans;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return info;
	}
	
	/**
	 * Same layout as parseOrderSummary, but with two totals and five keys per order; the sum is
	 * read from key 'watiSettleSum'. On failure the bean is still returned, holding whatever
	 * totals were read. orderList is not set by this call, because it is assigned only after the
	 * loop.
	 */
	public static OrderSettleListBean parseSettleSummary(String jsonText) {
		OrderSettleListBean info = new OrderSettleListBean();
		List<OrderBean> orderBeans = new ArrayList<OrderBean>();
		try {
			JSONObject json = new JSONObject(jsonText);
			info.waitSettleCount = json.getString("waitSettleCount");
			info.waitSettleSum = json.getString("watiSettleSum");
			JSONArray ja = json.getJSONArray("orderList");
			for (int i = 0; i < ja.length(); i++) {
				JSONObject obj = (JSONObject) ja.opt(i);
				OrderBean bean = new OrderBean();
				bean.cardNo = obj.getString("cardNo");
				bean.amount = obj.getString("amount");
				bean.orderNo = obj.getString("orderNo");
				bean.orderTime = obj.getString("orderTime");
				bean.orderStatus = obj.getString("orderStatus");
				orderBeans.add(bean);
			}
			info.orderList = orderBeans;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}
	
	/**
	 * Reads only the orderList array of a top-level object, using the same ten order keys as
	 * parseOrderSummary; top-level totals are ignored.
	 */
	public static List<OrderBean> parseOrderList(String jsonText) {
		List<OrderBean> orderBeans = new ArrayList<OrderBean>();
		try {
			JSONObject json = new JSONObject(jsonText);
			JSONArray ja = json.getJSONArray("orderList");
			for (int i = 0; i < ja.length(); i++) {
				JSONObject obj = (JSONObject) ja.opt(i);
				OrderBean bean = new OrderBean();
				bean.orderId = obj.getString("orderId");
				bean.cardNo = obj.getString("cardNo");
				bean.amount = obj.getString("amount");
				bean.orderNo = obj.getString("orderNo");
				bean.orderTime = obj.getString("orderTime");
				bean.orderStatus = obj.getString("orderStatus");
				bean.batchNo = obj.getString("batchNo");
				bean.traceNo = obj.getString("traceNo");
				bean.realCardNo = obj.getString("realCardNo");
				bean.signStatus = obj.getString("signStatus");
				orderBeans.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return orderBeans;
	}
	
	/**
	 * Each array entry becomes a SimpleRecord, with bankName as key and cardNo as content.
	 */
	public static List<SimpleRecord> parseBankCards(String jsonText) {
		List<SimpleRecord> results = new ArrayList<SimpleRecord>();
		try {
			JSONArray jsonArray = new JSONArray(jsonText);
			for(int i=0;i<jsonArray.length();i++) { 
				JSONObject obj = (JSONObject) jsonArray.opt(i);
				SimpleRecord sr = new SimpleRecord();
				sr.key = obj.getString("bankName");
				sr.content = obj.getString("cardNo");
				results.add(sr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return results;
	}
	
	/**
	 * Values are stored in CardBean fields with other names: createTime in cardNo, payBackAmount
	 * in cardType and status in bankName.
	 */
	public static List<CardBean> parsePayBackRecords(String jsonText) {
		List<CardBean> resuls = new ArrayList<CardBean>();
		try {
			JSONArray jsonArray = new JSONArray(jsonText);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = (JSONObject) jsonArray.opt(i);
				CardBean cb = new CardBean();
				cb.cardNo = obj.getString("createTime");
				cb.cardType = obj.getString("payBackAmount");
				cb.bankName = obj.getString("status");
				resuls.add(cb);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resuls;
	}
}
