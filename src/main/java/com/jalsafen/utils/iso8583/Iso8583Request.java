package com.jalsafen.utils.iso8583;

import com.jalsafen.utils.iso8583.common.ISO8583Code;

/**
 * 待打包的 8583 请求：交易类型与各域数据。
 */
public class Iso8583Request {
	ISO8583Code transType;
	UnionPayBean bean;

	public void setTransType(ISO8583Code transType) {
		this.transType = transType;
	}

	public void setBean(UnionPayBean bean) {
		this.bean = bean;
	}
}
