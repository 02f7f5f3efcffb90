/*
 * Builds a card-info request body on top of TransRecord: setCardInfo stores the card number and
 * business type, and getBytes joins them with a pipe.
 */
package com.jalsafen.utils.model.request;

import com.jalsafen.utils.model.TransRecord;

public class RequestCardInfo extends TransRecord {

	private String bankcardNo;
	private int businessType;

	public void setCardInfo(String cardNo, int businessType) {
		this.bankcardNo = cardNo;
		this.businessType = businessType;
	}

	/**
	 * Card "6222" with type 3 gives "6222|3" in the default charset; an unset card number appears
	 * as "null".
	 */
	@Override
	public byte[] getBytes() {

		StringBuffer requestRawStrBuffer = new StringBuffer().append(bankcardNo)
				.append("|").append(businessType);

		return requestRawStrBuffer.toString().getBytes();

	}

	@Override
	public String toString() {
		return "RequestCardInfoBean [bankcardNo=" + bankcardNo
				+ ", businessType=" + businessType + ", field5=" + field5
				+ ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
				+ ", macKey=" + macKey + "]";
	}

}
