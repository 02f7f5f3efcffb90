/*
 * Simulates the reader hardware, so no real device is involved: each model name maps to one shared
 * instance in a static map. Every command rereads the system properties through ready() and leaves
 * its result in code.
 */
package com.jalsafen.stub;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 刷卡器设备替身：各厂商刷卡器 SDK 的替身（com.newland.controller、com.centerm、com.bbpos）背后的那台刷卡器，
 * 每个型号一台。卡、密码、序列号和出错都取自运行的设置（系统属性）：
 * ydzf.card.track2 刷的卡的二磁道（卡号=有效期服务码…），不设为无卡，格式不对为刷卡不良；
 * ydzf.card.ic 为 true 时是插入的 IC 卡；ydzf.card.seq IC 卡序列号；
 * ydzf.card.pin 在刷卡器键盘上输入的密码，不设为未输入；ydzf.reader.sn 刷卡器序列号；
 * ydzf.reader.error 非 0 时刷卡器对每条命令都答这个错误码。
 * 蓝牙刷卡器连上后才应答，音频刷卡器插入（ACTION_HEADSET_PLUG state=1）后才应答。
 * 它保存写入的用户数据和工作密钥，用装入的 PIN 密钥加密 PIN 块，用 MAC 密钥按银联 ECB 算法算 MAC。
 */
public class CardReader {
	private static final Map<String, CardReader> readers = new HashMap<String, CardReader>();
	/** 上一条命令的结果：0 成功，1 未连接（未插入），2 无卡，3 未装密钥，4 无用户数据，其它为设置的错误码 */
	public int code;
	public boolean connected;
	/** 音频刷卡器所插的手机；蓝牙刷卡器为 null */
	public Context context;
	private final String model;
	private String userData, address = "";
	private byte[] pinKey, macKey;

	private CardReader(String model) {
		this.model = model;
	}

	public static synchronized CardReader of(String model) {
		if (!readers.containsKey(model)) {
			readers.put(model, new CardReader(model));
		}
		return readers.get(model);
	}

	public boolean ready() {
		code = Integer.getInteger("ydzf.reader.error", 0);
		if (code == 0 && !(context != null ? plugged(context) : connected)) {
			code = 1;
		}
		return code == 0;
	}

	/** 音频口是否插着刷卡器 */
	public static boolean plugged(Context context) {
		Intent plug = context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		return plug != null && plug.getIntExtra("state", 0) == 1;
	}

	/** 连接（蓝牙地址）或打开（address 为 null）刷卡器，返回序列号，失败为 null */
	public String open(String address) {
		if (address != null) {
			this.address = address.replace(":", "");
			// No Bluetooth link is made. connected becomes true whenever ydzf.reader.error is
			// unset or 0, whatever the address.
			connected = Integer.getInteger("ydzf.reader.error", 0) == 0;
		}
		// A real reader reports its own serial number. Here the model name in hex is followed by
		// the colon-free address, padded with zeros and cut to 20 characters, unless
		// ydzf.reader.sn overrides it.
		String sn = hex(model.getBytes(StandardCharsets.US_ASCII)) + this.address + "00000000000000000000";
		return ready() ? System.getProperty("ydzf.reader.sn", sn.substring(0, 20)) : null;
	}

	public String fetch() {
		if (ready() && userData == null) {
			code = 4;
		}
		return code == 0 ? userData : null;
	}

	public int save(String data) {
		if (ready()) {
			userData = data;
		}
		return code;
	}

	public int loadKeys(byte[] pinKey, byte[] macKey) {
		if (ready()) {
			this.pinKey = pinKey;
			this.macKey = macKey;
		}
		return code;
	}

	/**
	 * 刷卡或插卡。无卡为 null（code 2）；刷卡不良时表里没有 PAN。表里有 PAN、track2、expiry、serviceCode、
	 * cardSeq、randomNumber、ic（Y/N）。
	 */
	public Hashtable<String, String> readCard() {
		String track2 = System.getProperty("ydzf.card.track2");
		if (!ready() || track2 == null) {
			code = code == 0 ? 2 : code;
			return null;
		}
		Hashtable<String, String> card = new Hashtable<String, String>();
		if (track2.matches("\\d{12,19}=\\d{7,}")) {
			int i = track2.indexOf('=');
			card.put("PAN", track2.substring(0, i));
			card.put("track2", track2);
			card.put("expiry", track2.substring(i + 1, i + 5));
			card.put("serviceCode", track2.substring(i + 5, i + 8));
			card.put("cardSeq", System.getProperty("ydzf.card.seq", "000"));
			card.put("ic", Boolean.getBoolean("ydzf.card.ic") ? "Y" : "N");
			card.put("randomNumber", String.valueOf(10000000 + new SecureRandom().nextInt(90000000)));
		}
		return card;
	}

	/** 键盘上输入的密码，未输入为 null */
	public String pin() {
		return System.getProperty("ydzf.card.pin");
	}

	/** IC 卡的 55 域：授权金额 9F02、卡序列号 5F34、随机数 9F37 */
	public static String field55(Hashtable<String, String> card, String amount) {
		String cents = String.format("%012d", Math.round(Double.parseDouble(amount) * 100));
		return "9F0206" + cents + "5F3401" + card.get("cardSeq").substring(1) + "9F3704" + card.get("randomNumber");
	}

	/** ISO 9564 格式 0 的 PIN 块（明文） */
	public static String pinBlock(String pin, String pan) {
		String p = String.format("%02d%s", pin.length(), pin) + "FFFFFFFFFFFFFF";
		String a = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
		byte[] b = bytes(p.substring(0, 16));
		byte[] c = bytes(a);
		for (int i = 0; i < 8; i++) {
			b[i] ^= c[i];
		}
		return hex(b);
	}

	/** 用 PIN 密钥加密 PIN 块 */
	public String encryptPin(String pinBlock) {
		return ready() && key(pinKey) ? hex(des(pinKey, bytes(pinBlock))) : null;
	}

	/** 银联 ECB 算法的 MAC（16 个十六进制字符，同 M35 替身）：数据按 8 字节异或，结果的十六进制两半经 MAC 密钥加密、异或、再加密 */
	public String mac(byte[] data) {
		if (!ready() || !key(macKey)) {
			return null;
		}
		byte[] r = new byte[8];
		for (int i = 0; i < data.length; i++) {
			r[i % 8] ^= data[i];
		}
		byte[] h = hex(r).getBytes(StandardCharsets.US_ASCII);
		byte[] e = des(macKey, Arrays.copyOf(h, 8));
		for (int i = 0; i < 8; i++) {
			e[i] ^= h[8 + i];
		}
		return hex(des(macKey, e));
	}

	private boolean key(byte[] key) {
		if (key == null) {
			code = 3;
		}
		return key != null;
	}

	/** DES（8 字节密钥）或 3DES（16、24 字节密钥）ECB 加密 */
	private static byte[] des(byte[] key, byte[] data) {
		try {
			byte[] k = key.length == 16 ? Arrays.copyOf(key, 24) : key;
			if (key.length == 16) {
				System.arraycopy(key, 0, k, 16, 8);
			}
			String alg = k.length == 8 ? "DES" : "DESede";
			Cipher cipher = Cipher.getInstance(alg + "/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, alg));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02X", x));
		}
		return s.toString();
	}

	public static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
