package com.landicorp.device.callback.model;

/**
 * 列表（读卡）请求的结果；BasicReader 交给 ListCallback 的是它的子类 CardInfo
 */
public class ListData {
	public String items;
}
