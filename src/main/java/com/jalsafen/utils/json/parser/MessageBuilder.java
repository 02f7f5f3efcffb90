/*
 * Serialises one request frame into a 20480-byte scratch buffer and returns a copy trimmed to the
 * bytes written. The frame starts with the MsgType flag byte, whose bits choose which of eight
 * fields follow, in field order. Text fields carry a one-byte BCD length and the business data a
 * two-byte one. Fields 1, 5 and 8 are required. Field 8 closes the frame with a 16-byte MD5 MAC
 * over everything after the flag byte. offset is the single write cursor that every block
 * advances.
 */
package com.jalsafen.utils.json.parser;

import android.text.TextUtils;

import com.jalsafen.utils.iso8583.util.HexUtil;

public class MessageBuilder {

	public static byte[] build(MsgType type, String phoneCode, String lefuLoginKey, byte[] md5Body, String phoneMac,
			String phoneRegId, String phoneOsVersion, MacType macType, String terminalIdMd5, String macPhoneCodePart2)
			throws MessageException {

		byte[] coordBody = new byte[20480];

		int offset = 0;

		// mtype
		coordBody[offset] = type.getFlag();
		offset += 1;
		
		// FIELD1_BITMAP
		if (type.hasFlag(1)) {
			String word = type.getCode(type);
			// The four-digit type code, for example "0005" for ORDER_LIST, is written as bare
			// bytes with no length prefix.
			System.arraycopy(word.getBytes(), 0, coordBody, offset,word.getBytes().length);
			offset += word.getBytes().length;
		} else {
			throw new MessageException("PhoneBitmap can not be null");
		}
		
		// FIELD2_PHONE_CODE
		if (type.hasFlag(2)) {
			if (TextUtils.isEmpty(phoneCode)) {
				throw new MessageException("field2OperatorCode can not be null");
			}

			byte[] phoneCodeTmp = phoneCode.getBytes();

			// One BCD byte holds at most 99, so a longer value makes toBcd throw
			// ArithmeticException rather than MessageException. An 11-byte code is prefixed with
			// 0x11.
			byte[] len = BcdUtil.toBcd(phoneCodeTmp.length, 1);
			System.arraycopy(len, 0, coordBody, offset, len.length);
			offset += len.length;

			System.arraycopy(phoneCodeTmp, 0, coordBody, offset, phoneCodeTmp.length);
			offset += phoneCodeTmp.length;
		}

		// FIELD3_LEFU_LOGIN_KEY
		if (type.hasFlag(3)) {
			if (TextUtils.isEmpty(lefuLoginKey)) {
				throw new MessageException("field3LoginKey can not be null");
			}
			byte[] lefoLoginTmp = lefuLoginKey.getBytes();

			byte[] len = BcdUtil.toBcd(lefoLoginTmp.length, 1);
			System.arraycopy(len, 0, coordBody, offset, len.length);
			offset += len.length;
			System.arraycopy(lefoLoginTmp, 0, coordBody, offset, lefoLoginTmp.length);
			offset += lefoLoginTmp.length;
		}

		// FIELD4_BUSINESS_DATA
		if (type.hasFlag(4)) {
			if (md5Body == null) {
				throw new MessageException("field4BusinessData can not be null");
			}

			// Before login, the body gains '|' plus macPhoneCodePart2 ahead of the length, so the
			// length covers both. A 30-byte body with part 'abc' becomes 34 bytes, prefixed 0x00
			// 0x34.
			if (MacType.MSG_MAC_TYPE_UNLOGIN.compareTo(macType) == 0) {
				StringBuilder builder = new StringBuilder("|").append(macPhoneCodePart2);
				byte[] code = builder.toString().getBytes();
				byte[] tmp = new byte[code.length + md5Body.length];
				System.arraycopy(md5Body, 0, tmp, 0, md5Body.length);
				System.arraycopy(code, 0, tmp, md5Body.length, code.length);
				md5Body = tmp;
			}

			byte[] bd = BcdUtil.toBcd(md5Body.length, 2);
			System.arraycopy(bd, 0, coordBody, offset, bd.length);
			offset += bd.length;

			System.arraycopy(md5Body, 0, coordBody, offset, md5Body.length);
			offset += md5Body.length;
		}

		// FIELD5_PHONE_MAC
		if (type.hasFlag(5)) {
			if (TextUtils.isEmpty(phoneMac)) {
				throw new MessageException("field5PhoneMAC can not be null");
			}

			byte[] phoneMacTmp = phoneMac.getBytes();

			byte[] len = BcdUtil.toBcd(phoneMacTmp.length, 1);
			System.arraycopy(len, 0, coordBody, offset, len.length);
			offset += len.length;
			System.arraycopy(phoneMacTmp, 0, coordBody, offset, phoneMacTmp.length);
			offset += phoneMacTmp.length;
		} else {
			throw new MessageException("field5PhoneMAC can not be null");
		}

		// FIELD6_PHONE_REG_ID
		if (type.hasFlag(6)) {
			if (TextUtils.isEmpty(phoneRegId)) {
				throw new MessageException("field6Reserved can not be null");
			}

			byte[] phoneRegTmp = phoneRegId.getBytes();

			byte[] len = BcdUtil.toBcd(phoneRegTmp.length, 1);
			System.arraycopy(len, 0, coordBody, offset, len.length);
			offset += len.length;
			System.arraycopy(phoneRegTmp, 0, coordBody, offset, phoneRegTmp.length);
			offset += phoneRegTmp.length;
		}

		// FIELD7 (written from the reg id)
		if (type.hasFlag(7)) {
			if (TextUtils.isEmpty(phoneRegId)) {
				throw new MessageException("field6Reserved can not be null");
			}

			// Field 7 repeats the phoneRegId bytes with their own length prefix.
			byte[] reservedTmp = phoneRegId.getBytes();

			byte[] len = BcdUtil.toBcd(reservedTmp.length, 1);
			System.arraycopy(len, 0, coordBody, offset, len.length);
			offset += len.length;
			System.arraycopy(reservedTmp, 0, coordBody, offset, reservedTmp.length);
			offset += reservedTmp.length;
		}

		// FIELD8_MSG_MAC
		if (type.hasFlag(8)) {

			// The MAC input skips byte 0, the flag, and covers fields 1 to 7 as written. It is
			// hex-encoded, and terminalIdMd5 is appended before hashing.
			byte[] body = new byte[offset - 1];
			System.arraycopy(coordBody, 1, body, 0, offset - 1);

			if (terminalIdMd5 == null) {
				throw new MessageException("need mac key when it is login mode");
			}

			StringBuilder builder = new StringBuilder(String.valueOf(HexUtil.bytesToHex(body))).append(terminalIdMd5);

			byte[] mac = Md5Util.md5Bytes(builder.toString());
			System.arraycopy(mac, 0, coordBody, offset, mac.length);
			offset += mac.length;
		} else {
			throw new MessageException("FIELD8_MSG_MAC can not be null");
		}

		// Anything beyond 20480 bytes would already have failed an arraycopy with an index
		// exception.
		byte[] sendBody = new byte[offset];
		System.arraycopy(coordBody, 0, sendBody, 0, offset);
		return sendBody;
	}
}
