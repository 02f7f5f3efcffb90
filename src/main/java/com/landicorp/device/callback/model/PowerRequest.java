/*
 * Holds TLV items that CommandBuilder.buildPower encodes in list order; the list reference is
 * final but its contents can change.
 */
package com.landicorp.device.callback.model;

import com.landicorp.device.util.TlvItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 以 TLV 数据元组成的请求（即 OnlineRequest）
 */
public class PowerRequest {
	public final List<TlvItem> items = new ArrayList<TlvItem>();
}
