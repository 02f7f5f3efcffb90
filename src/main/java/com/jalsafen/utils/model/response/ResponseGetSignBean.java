/*
 * Holds a signature picture as raw bytes, which GetSignService copies from the reply starting at
 * offset 3; toString prints every byte value, then reserve1 and reserve2.
 */
package com.jalsafen.utils.model.response;

import com.jalsafen.utils.model.BaseInfo;

import java.util.Arrays;

/**
 * 
 * @ClassName: ResponseGetSignBean
 *
 */
public class ResponseGetSignBean extends BaseInfo {
	public byte[] signPic;

	@Override
	public String toString() {
		return "ResponseGetSignBean [signpic=" + Arrays.toString(signPic)
				+ ", responseCode=" + reserve1 + ", errorMsg=" + reserve2 + "]";
	}
	
}
