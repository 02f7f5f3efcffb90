/*
 * Holds card-read results in public fields that a producer assigns directly; resultStatus is a
 * boxed Byte.
 */
package com.landicorp.device.callback.model;

/**
 * 读卡的结果（ListData），各域取自应答的 TLV，没有的为 null
 */
public class CardInfo extends ListData {
	public Byte resultStatus;
	public String pan, pinBlock, cvv, expDate, serviceCode, pinKeyNo, cardNo, pbocStatus, errorDesc;
	public byte[] identityCode, random;
	public PinEntryCallback pin;
}
