package com.jalsafen.utils.iso8583;

import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.util.HexUtil;

import java.util.Arrays;

/**
 * 8583 报文解包，格式见 Iso8583Packer。有 MacCallback 且报文带 64 域时，由刷卡器重算 MAC 核对，不符抛出
 * MacException(2)。
 */
public class Iso8583Unpacker {

	public static UnionPayBean unpack(byte[] msg, MacCallback macCallback) throws MacException {
		UnionPayBean bean = new UnionPayBean();
		bean.f[0] = HexUtil.bytesToHex(Arrays.copyOf(msg, 2));
		int pos = 10;
		for (int i = 2; i <= 64; i++) {
			if ((msg[2 + (i - 1) / 8] & (0x80 >> ((i - 1) % 8))) != 0) {
				pos = Iso8583Packer.decode(msg, pos, i, bean);
			}
		}
		String f60 = bean.f[60];
		if (f60 != null && f60.length() >= 8) {
			bean.msgTypeCode = f60.substring(0, 2);
			bean.batchNo = f60.substring(2, 8);
		}
		if (macCallback != null && bean.f[64] != null
				&& !bean.f[64].equalsIgnoreCase(Iso8583Packer.mac(macCallback, msg))) {
			throw new MacException(2);
		}
		return bean;
	}
}
