/*
 * Lists the request kinds. Each carries a flag byte that is both the frame's first byte and the
 * bitmap of fields MessageBuilder writes. Each also has a four-digit code sent as field 1.
 */
package com.jalsafen.utils.json.parser;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

public enum MsgType {
	TRANS((byte) 0xF9),
	UPDATE_PARAMS((byte) 0xF9),
	ORDER_LIST((byte) 0xF9),
	GET_SIGN((byte) 0xF9),
	ORDER_SETTLE_LIST((byte) 0xF9),
	UPDATE_APP_1((byte) 0xF9),
	UPDATE_APP_2((byte) 0x99),
	ORDER_MORE_LIST((byte) 0xF9),
	SIGN_PIC((byte) 0xFD),
	CHECK_LOGIN_PWD((byte) 0xF9),
	CREDIT_CARD_PAY_BACK((byte) 0xF9),
	BIND_CC((byte) 0xF9),
	REPAY_HISTORY((byte) 0xF9),
	DELETE_CC((byte) 0xF9),
	MOBILE_RECHARGE((byte) 0xF9),
	BALANCE_SEARCH((byte) 0xF9),
	GET_CARDINFO((byte) 0xF9),
	GET_RECHARGEAMOUNT((byte) 0xF9),
	GET_MR_HISTORY((byte) 0xF9),	
	CUSTOMER_STISTIC((byte) 0xF9),
	LEFU_TONG_LOGIN((byte) 0x99), 
	LEFU_TONG_LOGOUT((byte) 0xF9);

	private final byte flag;
	private final static Map<MsgType, String> codes = new HashMap<MsgType, String>();
	
	MsgType(byte code) {
		flag = code;
	}
	
	public byte getFlag() {
		return flag;
	}
	
	/**
	 * Looks up the argument, not this constant. CUSTOMER_STISTIC has no entry, so it yields null.
	 */
	public String getCode(MsgType type) {
		return codes.get(type);
	}
	
	/**
	 * Field n maps to bit 0x80 >> (n-1). 0xF9 selects fields 1 to 5 and 8, 0x99 fields 1, 4, 5 and
	 * 8, and 0xFD fields 1 to 6 and 8. A new BitSet is built on every call.
	 */
	public boolean hasFlag(int bitIndex) {
		BitSet bit = BcdUtil.toBitSet(flag);
		return bit.get(bitIndex);
	}
	
	static {
		codes.put(MsgType.TRANS, "0003");
		codes.put(MsgType.UPDATE_PARAMS, "0004");
		codes.put(MsgType.ORDER_LIST, "0005");
		codes.put(MsgType.ORDER_SETTLE_LIST, "0006");
		codes.put(MsgType.UPDATE_APP_1, "0008");
		// Both update variants share code 0008 and differ only in their flag byte.
		codes.put(MsgType.UPDATE_APP_2, "0008");
		codes.put(MsgType.ORDER_MORE_LIST, "0009");
		codes.put(MsgType.SIGN_PIC, "0010");
		codes.put(MsgType.CHECK_LOGIN_PWD, "0012");
		codes.put(MsgType.CREDIT_CARD_PAY_BACK, "0021"); 
		codes.put(MsgType.GET_SIGN,"0022");
		codes.put(MsgType.BIND_CC, "0023");
		codes.put(MsgType.REPAY_HISTORY, "0024");
		codes.put(MsgType.DELETE_CC, "0025");
		codes.put(MsgType.BALANCE_SEARCH, "0027");		
		codes.put(MsgType.GET_CARDINFO,"0028");
		codes.put(MsgType.GET_RECHARGEAMOUNT, "0031");
		codes.put(MsgType.MOBILE_RECHARGE, "0032");
		codes.put(MsgType.GET_MR_HISTORY, "0033");		
		codes.put(MsgType.LEFU_TONG_LOGIN, "0039");
		codes.put(MsgType.LEFU_TONG_LOGOUT, "0040");		
	}
}
