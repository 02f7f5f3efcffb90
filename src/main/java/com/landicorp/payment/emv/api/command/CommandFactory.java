/*
 * Builds reader requests: an APDU byte frame from header bytes, data and an optional label, and
 * cancel or PIN requests that carry head and data as given.
 */
package com.landicorp.payment.emv.api.command;

import com.landicorp.device.callback.model.ApduCommand;
import com.landicorp.device.callback.model.CancelCallback;
import com.landicorp.device.callback.model.PinDataCallback;

import java.nio.ByteBuffer;

/**
 * 组成送给读卡器的 APDU、上电和下电请求
 */
public class CommandFactory {

	/**
	 * APDU：类别、指令、参数、数据长度、数据，后跟标签的字节
	 */
	public static ApduCommand buildApdu(byte cla, byte ins, byte p1, byte[] data, String label) {
		// A null label adds no bytes; otherwise its bytes in the platform charset follow the data.
		byte[] tail = label == null ? new byte[0] : label.getBytes();
		ApduCommand apdu = new ApduCommand();
		// The frame is four header bytes plus data plus label; cla 00, ins A4, p1 04 with two data
		// bytes give 00 A4 04 02 d1 d2, and the length byte keeps only the low eight bits of
		// data.length.
		apdu.data = ByteBuffer.allocate(4 + data.length + tail.length).put(cla).put(ins).put(p1)
				.put((byte) data.length).put(data).put(tail).array();
		return apdu;
	}

	public static CancelCallback buildCancel(byte[] head, byte[] data) {
		return fill(new CancelCallback(), head, data);
	}

	public static PinDataCallback buildPinData(byte[] head, byte[] data) {
		return fill(new PinDataCallback(), head, data);
	}

	/**
	 * Serves both builders, since PinDataCallback is accepted as a CancelCallback.
	 */
	private static <T extends CancelCallback> T fill(T request, byte[] head, byte[] data) {
		request.head = head;
		request.data = data;
		return request;
	}
}
