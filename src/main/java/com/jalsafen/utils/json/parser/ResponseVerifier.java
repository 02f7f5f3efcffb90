/*
 * Checks the MD5 MAC on a response, whose last 16 bytes are the MAC and whose rest is a
 * '|'-separated body. The key is either a six-character segment cut from a body field or the
 * caller's phoneCode. A mismatch throws PosCardCallback with ERROR_VERIFY. Other failures, such as
 * too few fields, become MessageException.
 */
package com.jalsafen.utils.json.parser;

import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.iso8583.util.PosCardCallback;

public class ResponseVerifier {

	private static boolean verifyMac(String primaryKey, byte[] body, byte[] msgMac) throws Exception {
		String mac = HexUtil.bytesToHex(msgMac);
		String bodyStr = HexUtil.bytesToHex(body);
		// The expected MAC is MD5 over the body's hex text followed by the key. It is compared
		// case-insensitively with the received bytes in hex.
		return Md5Util.md5Hex(bodyStr + primaryKey).equalsIgnoreCase(mac);
	}
	
	private static byte[] stripMac(byte[] response) throws Exception {
		// A response under 16 bytes gives a negative size here, and the resulting exception is
		// reported as MessageException.
		byte[] body = new byte[response.length - 16];
		System.arraycopy(response, 0, body, 0, body.length);
		return body;
	}
	
	public static String[] splitFields(MacType macType, MsgType type, String phoneCode, byte[] response) throws MessageException {
		try {
			byte[] body = stripMac(response);
			byte[] msgMac = extractMac(response);
			String strFields = new String(body);
			String[] fields = strFields.split("\\|");

			// 平台更新接口MAC验证
			if (MsgType.UPDATE_APP_1.compareTo(type) == 0 || MsgType.UPDATE_APP_2.compareTo(type) == 0) {
				// Update replies take the key from field 3 when field 0 is "01" or "00", and from
				// field 2 otherwise.
				if (!verifyMac("01".equals(fields[0]) || "00".equals(fields[0]) ? Md5Util.extractSegment(fields[3])
						: Md5Util.extractSegment(fields[2]), body, msgMac)) {
		
					throw new PosCardCallback(ResponseVerifier.ERROR_VERIFY);
				}
				
			} else if (MacType.MSG_MAC_TYPE_UNLOGIN.compareTo(macType) == 0) {

				if (verifyMac(Md5Util.extractSegment(fields[fields.length - 1]), body, msgMac)) {
					
				} else {					
					throw new PosCardCallback(ResponseVerifier.ERROR_VERIFY);
				}
				
			} else {
				// 登录后MAC校验
				if (verifyMac("00".equals(fields[0]) ? phoneCode : Md5Util.extractSegment(fields[fields.length - 1]), body,
						msgMac)) {

				} else {

					throw new PosCardCallback(ResponseVerifier.ERROR_VERIFY);
				}
			}
			return fields;
		} catch (PosCardCallback pc) {
			throw pc;
		} catch (Exception e) {
			throw new MessageException("phone msg's structure error");
		}
	}

	private static final int ERROR_VERIFY = 1;

	/**
	 * Returns the body with the MAC removed. Only LOGIN mode verifies, using phoneCode when the
	 * first two bytes read "00" and a segment of the last field otherwise. Other modes return the
	 * body unchecked.
	 */
	public static byte[] checkLoginResponse(MacType macType, MsgType type, String phoneCode, byte[] response)
			throws MessageException {
		try {
			byte[] body = stripMac(response);
			byte[] msgMac = extractMac(response);
			String strFields = new String(body, 0, 2);

			if (MacType.MSG_MAC_TYPE_LOGIN.compareTo(macType) == 0) {
				if (!"00".equals(strFields)) {
					String tmp = new String(body);
					String[] field = tmp.split("\\|");
					phoneCode = Md5Util.extractSegment(field[field.length - 1]);
				}

				if (!verifyMac(phoneCode, body, msgMac)) {
					throw new PosCardCallback(ResponseVerifier.ERROR_VERIFY);
				}
			}
			return body;
		} catch (PosCardCallback pc) {
			throw pc;
		} catch (Exception e) {
			throw new MessageException("phone msg's structure error");
		}
	}

	private static byte[] extractMac(byte[] response) throws Exception {
		byte[] mac = new byte[16];
		System.arraycopy(response, response.length - mac.length, mac, 0, mac.length);
		return mac;
	}
}
