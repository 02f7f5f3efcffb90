/*
 * Carries terminal, merchant, posCati and shopNo strings; toString reports only posCati and
 * shopNo.
 */
package com.jalsafen.utils.bean;

public class BbposInitResult {
	public String terminalId;
	public String merchantId;
	public String posCati;
	public String shopNo;
	@Override
	public String toString() {
		return "BBPOSInitializationResult [posCati=" + posCati + ", shopNo="
				+ shopNo + "]";
	}
	
	
}
