package com.jalsafen.utils.iso8583;

/**
 * 由刷卡器计算 MAC：参数为 8 字节 MAC 块的十六进制串，返回 MAC 的十六进制串，无结果时返回 null。
 */
public interface MacCallback {
	String getMac(String macBlockContent);
}
