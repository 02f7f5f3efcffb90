/*
 * Callback returning an error code and the TLV string built for the card.
 */
package com.jalsafen.zyt.bbpos.bt;

public interface TlvListener {
	void onTlv(int error, String tlv);
}
