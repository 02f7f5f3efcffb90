/*
 * Builds reader command requests and parses their responses. Each build method passes a 32-bit
 * header and zero or more byte arrays to build. build returns a Request whose encode joins the
 * arrays and prefixes the header and a two-byte data length, both big-endian. Several commands
 * carry data as TLV produced by tlv. parseResponse splits a reply into its data and the last two
 * status bytes.
 */
package com.landicorp.device.callback;

import com.landicorp.device.callback.DeviceCallbacks.CardSlot;
import com.landicorp.device.callback.model.ApduRequest;
import com.landicorp.device.callback.model.CancelCallback;
import com.landicorp.device.callback.model.CardInfoRequest;
import com.landicorp.device.callback.model.DataRequest;
import com.landicorp.device.callback.model.DolType;
import com.landicorp.device.callback.model.Field55Callback;
import com.landicorp.device.callback.model.PinDataCallback;
import com.landicorp.device.callback.model.PowerRequest;
import com.landicorp.device.callback.model.ReadRequest;
import com.landicorp.device.callback.model.ReadyRequest;
import com.landicorp.device.callback.model.SearchRequest;
import com.landicorp.device.callback.model.StatusRequest;
import com.landicorp.device.util.HexUtil;
import com.landicorp.device.util.TlvItem;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * 读卡器的命令集。命令为 4 字节命令头（类别、指令、参数 1、参数 2，即 BasicReader 的 mCommandId 的低 4 字节）、
 * 2 字节数据长度和数据；应答为数据后跟状态字 SW1 SW2，0x9000 为成功，数据为 TLV。
 */
public class CommandBuilder {

	/**
	 * The arrays are captured by reference and read only when encode runs, so changes made between
	 * build and encode are sent; a null part makes encode throw.
	 */
	protected Request build(final int header, final byte[]... parts) {
		return new Request() {
			@Override
			public byte[] encode() throws Exception {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				for (byte[] part : parts) {
					data.write(part);
				}
				// Example: header 0x81040000 with one data byte 0x01 encodes as 81 04 00 00 00 01
				// 01, seven bytes.
				return ByteBuffer.allocate(6 + data.size()).putInt(header).putShort((short) data.size())
						.put(data.toByteArray()).array();
			}
		};
	}

	/**
	 * 数据元依次编成 TLV，长度超过 127 时为 0x82 加 2 字节
	 */
	private static byte[] tlv(List<TlvItem> items) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (TlvItem item : items) {
			byte[] tag = HexUtil.toBytes(item.tag);
			out.write(tag, 0, tag.length);
			// Lengths up to 127 take one byte, longer ones take 0x82 and two bytes. Example: a
			// 300-byte value writes 82 01 2C. Lengths of 65536 or more keep only their low 16
			// bits.
			if (item.getLength() > 0x7F) {
				out.write(0x82);
				out.write(item.getLength() >> 8);
			}
			out.write(item.getLength());
			out.write(item.getValue(), 0, item.getLength());
		}
		return out.toByteArray();
	}

	/** 取下卡片（卡槽） */
	public Request buildCommand(byte slot) {
		return build(0x81040000, new byte[] {slot});
	}

	/** 准备数据对象列表：种类（0 应答用，1 联机用）和标签 */
	public Request buildReady(ReadyRequest request, List<String> tags) {
		// The comparison is by identity, so any ReadyRequest other than ONLINE_DOL is sent as 0;
		// tags are joined in list order.
		return build(0x81070000, new byte[] {(byte) (request == DolType.ONLINE_DOL ? 1 : 0)},
				HexUtil.toBytes(String.join("", tags)));
	}

	/** 暂停：命令号、标志、数据（装入 PIN 工作密钥） */
	public Request buildPause(CardInfoRequest request) {
		// commandId is a boxed Byte, so a null value throws NullPointerException when unboxed into
		// the array.
		return build(0x8A010300, new byte[] {request.commandId, request.flag}, request.payload);
	}

	/** 恢复：命令号、标志、数据（装入 MAC 工作密钥） */
	public Request buildResume(CardInfoRequest request) {
		// Differs from buildPause only in the third header byte, 02 instead of 03.
		return build(0x8A010200, new byte[] {request.commandId, request.flag}, request.payload);
	}

	/** APDU：命令号（1 为算 MAC）、标志、数据 */
	public Request buildApdu(ApduRequest request) {
		return build(0x8A020000, new byte[] {request.commandId, request.flag}, request.payload);
	}

	public Request buildCancelable(CancelCallback request) {
		return build(0x81000000, request.head, request.data);
	}

	public Request buildPinData(PinDataCallback request) {
		return build(0x81020000, request.head, request.data);
	}

	public Request buildField55(Field55Callback request) {
		// Sends enum ordinals, so reordering CompletionType or AuthType constants changes the
		// bytes sent; COMPLETE is 0 and IC_FALL_BACK is 3.
		return build(0x81130000,
				new byte[] {(byte) request.completionType.ordinal(), (byte) request.authType.ordinal()});
	}

	public Request buildPower(PowerRequest request) {
		return build(0x81100000, tlv(request.items));
	}

	/** 读数据：data 为 CommandFactory.buildApdu 组成的 APDU */
	public Request buildRead(ReadRequest request) {
		return build(0x8A030000, request.data);
	}

	public Request buildSearch(SearchRequest request) {
		return build(0x81140000, tlv(request.items));
	}

	/** 读卡号与磁道 */
	public Request buildData(DataRequest request) {
		return build(0x8A040000, new byte[] {request.type, request.tag, request.index});
	}

	/** 读设备编号 */
	public Request buildStatus(StatusRequest request) {
		return build(0x8A050000, new byte[] {request.type, request.index, request.flag});
	}

	public Request buildFrame(Byte topic, byte[] data) {
		return build(0x8A01EF00, new byte[] {topic}, data);
	}

	public Request buildTlv(List<TlvItem> items) {
		// A null list is sent as an empty TLV block, giving a six-byte command with length 0.
		return build(0x81120000, tlv(items == null ? Arrays.<TlvItem>asList() : items));
	}

	/** 读卡结果 */
	public Request buildList() {
		// No data parts, so the request is only the header and a zero length.
		return build(0x00040000);
	}

	/** 等待刷卡或插卡：卡槽、等待秒数、金额（9F02）和返现金额（9F03） */
	public Request buildCardType(CardSlot slot, String amount, String cashBackAmount, int time) {
		// The slot ordinal and time are cut to one byte, so a 300-second wait is sent as 44.
		// String.valueOf turns a null amount into the text null before its bytes are taken.
		return build(0x01010000, new byte[] {(byte) slot.ordinal(), (byte) time},
				tlv(Arrays.asList(new TlvItem("9F02", String.valueOf(amount).getBytes()),
						new TlvItem("9F03", String.valueOf(cashBackAmount).getBytes()))));
	}

	public Request buildInsertCard() {
		return build(0x81010000);
	}

	/** 读用户数据：方式和超时秒数 */
	public Request buildMessageText(int mode, int timeout) {
		// The timeout is given in milliseconds and sent as whole seconds: 30000 becomes 30, values
		// under 1000 become 0, and the byte wraps past 255 seconds.
		return build(0x00050100, new byte[] {(byte) mode, (byte) (timeout / 1000)});
	}

	public Request buildProcessing() {
		return build(0x81150000);
	}

	/** 写用户数据：序号、超时秒数、数据 */
	public Request buildEjectCommand(int index, byte[] data, int timeout) {
		// Same millisecond-to-second conversion and wrapping as buildMessageText.
		return build(0x00050000, new byte[] {(byte) index, (byte) (timeout / 1000)}, data);
	}

	/**
	 * 末尾两个字节为状态字，之前为数据
	 */
	public CommandResponse parseResponse(byte[] response) {
		// A response shorter than two bytes throws; a two-byte response gives empty data. Example:
		// 01 02 90 00 yields data 01 02, SW1 0x90 and SW2 0x00.
		return new CommandResponse(Arrays.copyOf(response, response.length - 2), response[response.length - 2],
				response[response.length - 1]);
	}
}
