/*
 * Holds the reply bytes that the transaction services decode from hex when reserve1 is "00";
 * toString prints only these bytes.
 */
package com.jalsafen.utils.model.response;

import com.jalsafen.utils.model.BaseInfo;

import java.util.Arrays;

/**
 * 
 * @ClassName: ResponseTransBean
 *
 */
public class ResponseTransBean extends BaseInfo {
	public byte[] msg8583;

	@Override
	public String toString() {
		return "ResponseTransBean [msg8583=" + Arrays.toString(msg8583) + "]";
	}

}
