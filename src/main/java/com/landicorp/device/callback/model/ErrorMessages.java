/*
 * Maps an error code to display text through a switch; any code not listed falls through to a
 * generic message.
 */
package com.landicorp.device.callback.model;

/**
 * 错误码的说明：SDK 自己的码（2、3、16、18、19、21）和读卡器应答的状态字（如 0x6A82）
 */
public class ErrorMessages {

	public static String getMessage(int code) {
		switch (code) {
		case 2:
			return "厂商代码错";
		case 3:
			return "设备连接已断开";
		case 16:
			return "设备未打开";
		case 18:
			return "数据发送失败";
		case 19:
			return "应答数据错误";
		case 21:
			return "交易失败";
		case 0x6A82:
			return "无卡或刷卡超时";
		case 0x6A84:
			return "读卡失败，请重新刷卡";
		case 0x6A83:
			return "设备中没有数据";
		case 0x6A88:
			return "未装密钥";
		case 0x6D00:
			return "设备不支持此命令";
		default:
			// Example: code 0x6A81 gives the generic text followed by 6A81; -1 shows as FFFFFFFF.
			return "设备错误" + Integer.toHexString(code).toUpperCase();
		}
	}
}
