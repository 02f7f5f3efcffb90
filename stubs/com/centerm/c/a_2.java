// Stand-in for the Centerm C821 (Bluetooth) reader SDK's controller (obfuscated name kept; not served
// here). It answers as its reader, a com.jalsafen.stub.CardReader, on the calling thread.
package com.centerm.c;

import android.content.Context;

import com.jalsafen.stub.CardReader;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

public class a_2 {
	private static a_2 instance;
	private final CardReader reader = CardReader.of("C821");

	public static a_2 a(Context context) {
		if (instance == null) {
			instance = new a_2();
		}
		return instance;
	}

	private boolean ok(b_2 callback) {
		if (reader.code != 0) {
			callback.a(reader.code, "C821:" + reader.code);
		}
		return reader.code == 0;
	}

	/** 连接刷卡器，成功时 b(序列号) */
	public void connect(String address, b_2 callback) {
		String sn = reader.open(address);
		if (ok(callback)) {
			callback.b(sn);
		}
	}

	public boolean isConnected() {
		return reader.connected;
	}

	public void close() {
		reader.connected = false;
	}

	public void closeDevice() {
		close();
	}

	public void a() {
		close();
	}

	/** 在刷卡器屏幕上显示两行提示 seconds 秒；替身没有屏幕 */
	public void a(String title, String text, int seconds) {
	}

	/** 写用户数据，成功时 h() */
	public void a(String data, b_2 callback) {
		reader.save(data);
		if (ok(callback)) {
			callback.h();
		}
	}

	/** 读用户数据，成功时 b(用户数据) */
	public void c(b_2 callback) {
		String data = reader.fetch();
		if (ok(callback)) {
			callback.b(data);
		}
	}

	/** 计算 MAC，成功时 a(MAC 的 ASCII 字节) */
	public void d(int index, byte[] data, b_2 callback) {
		String mac = reader.mac(data);
		if (ok(callback)) {
			callback.a(mac.getBytes(StandardCharsets.US_ASCII));
		}
	}

	/** 装入工作密钥（PIN 密钥、MAC 密钥），成功时 b() */
	public void a(int index, byte[] trackKey, byte[] pinKey, byte[] macKey, b_2 callback) {
		reader.loadKeys(pinKey, macKey);
		if (ok(callback)) {
			callback.b();
		}
	}

	/** 在刷卡器上结束 IC 卡交易，成功时 g() */
	public void a(int timeout, b_2 callback) {
		reader.ready();
		if (ok(callback)) {
			callback.g();
		}
	}

	/** 刷卡或插卡，读到卡时 a(卡数据)，IC 卡另有 field55 */
	public void readCard(String amount, b_2 callback) {
		Hashtable<String, String> card = reader.readCard();
		if (ok(callback)) {
			if ("Y".equals(card.get("ic"))) {
				card.put("field55", CardReader.field55(card, amount));
			}
			callback.a(card);
		}
	}

	/** 用 PIN 密钥加密 PIN 块，成功时 b(密文) */
	public void encryptPin(String pinBlock, b_2 callback) {
		String block = reader.encryptPin(pinBlock);
		if (ok(callback)) {
			callback.b(block);
		}
	}
}
