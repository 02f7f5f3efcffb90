package com.jalsafen.utils.iso8583.util;

import com.jalsafen.utils.json.parser.MessageException;

/**
 * 报文 MAC 校验失败。
 */
public class PosCardCallback extends MessageException {

	public PosCardCallback(int code) {
		super("mac verify error " + code);
	}
}
