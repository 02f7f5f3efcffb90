// Stand-in for the Landi M35 card reader at the far end of the Bluetooth link. It reads the frames
// the app writes (STX 0x02, type, frame number and length high byte first, data, XOR LRC, ETX 0x03),
// acknowledges each data frame and answers it (under the number of its ACK) with what its command set
// returns, echoes cancel and shutdown frames, answers a bad frame with a NAK, and sends its last frame
// again on a NAK.
// Its command set (answer) is the one com.landicorp.device.callback.CommandBuilder builds. The run supplies
// the card and the reader's state as system properties, read at each command:
//   ydzf.card.track2  track 2 of the card in the reader (PAN=YYMM + service code ...); unset: no card
//                     (status word 6A82), not of that form: a bad read (6A84)
//   ydzf.card.ic      true: the card is an IC card inserted, else a magnetic card swiped
//   ydzf.reader.sn    the reader's serial number (default M35000001)
//   ydzf.reader.error a status word (decimal) the reader answers every command with, e.g. 27392 (6B00)
// It keeps what is written to it: the batch and trace numbers (user data 0 and 1) and the PIN and MAC
// working keys; it encrypts PIN blocks with the PIN key and computes the MAC with the MAC key by the
// UnionPay ECB algorithm (16 hex characters).
package com.landicorp.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.function.UnaryOperator;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class M35Reader extends Thread {
	private final DataInputStream in;
	private final OutputStream out;
	private final UnaryOperator<byte[]> commands;
	private byte[] last;
	private final String[] userData = new String[2];
	private byte[] pinKey, macKey;

	/**
	 * in 是读卡器收到的数据，out 是它发回的数据，按它自己的命令集应答
	 */
	public M35Reader(InputStream in, OutputStream out) {
		this(in, out, null);
	}

	/**
	 * in 是读卡器收到的数据，out 是它发回的数据，commands 由命令数据得出应答数据（null 表示不应答）
	 */
	public M35Reader(InputStream in, OutputStream out, UnaryOperator<byte[]> commands) {
		this.in = new DataInputStream(in);
		this.out = out;
		this.commands = commands != null ? commands : this::answer;
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			while (true) {
				// 与 ConnectedThread 一样先等数据到达：写数据的线程结束后，管道上的阻塞读会出错
				if (in.available() == 0 || in.readByte() != 0x02) {
					Thread.sleep(10);
					continue;
				}
				byte type = in.readByte();
				int number = in.readUnsignedShort();
				byte[] data = new byte[in.readUnsignedShort()];
				in.readFully(data);
				byte lrc = (byte) (type ^ number >> 8 ^ number ^ data.length >> 8 ^ data.length);
				for (byte b : data) {
					lrc ^= b;
				}
				// 用 | 以便 LRC 与 ETX 两个字节都读掉
				if (in.readByte() != lrc | in.readByte() != 0x03) {
					send(78, number + 1, new byte[0]);
				} else if (type == 68) {
					send(65, number + 1, new byte[0]);
					byte[] answer = commands.apply(data);
					if (answer != null) {
						send(68, number + 1, answer);
					}
				} else if (type == 67 || type == 83) {
					send(type, number + 1, new byte[0]);
				} else if (type == 78 && last != null) {
					out.write(last);
				}
			}
		} catch (Exception e) {
			// 连接已断开
		}
	}

	private void send(int type, int number, byte[] data) throws java.io.IOException {
		byte[] frame = new byte[data.length + 8];
		frame[0] = 0x02;
		frame[1] = (byte) type;
		frame[2] = (byte) (number >> 8);
		frame[3] = (byte) number;
		frame[4] = (byte) (data.length >> 8);
		frame[5] = (byte) data.length;
		System.arraycopy(data, 0, frame, 6, data.length);
		for (int i = 1; i < data.length + 6; i++) {
			frame[data.length + 6] ^= frame[i];
		}
		frame[data.length + 7] = 0x03;
		out.write(last = frame);
	}

	/**
	 * 一条命令（4 字节命令头、2 字节长度、数据）的应答：TLV 数据后跟状态字
	 */
	private byte[] answer(byte[] command) {
		String track2 = System.getProperty("ydzf.card.track2");
		byte[] data = Arrays.copyOfRange(command, 6, command.length);
		int error = Integer.getInteger("ydzf.reader.error", 0);
		if (error != 0) {
			return status(error);
		}
		try {
			switch (ByteBuffer.wrap(command).getInt()) {
			case 0x01010000: // 等刷卡或插卡
				return track2 == null ? status(0x6A82)
						: ok(tlv("FF4E", new byte[] {(byte) (Boolean.getBoolean("ydzf.card.ic") ? 2 : 1)}));
			case 0x8A040000: // 卡号、二磁道、三磁道
				if (track2 == null || !track2.matches("\\d{12,19}=\\d{7,}")) {
					return status(track2 == null ? 0x6A82 : 0x6A84);
				}
				return ok(tlv("FF0B", ascii(track2.substring(0, track2.indexOf('=')))), tlv("FF0C", ascii(track2)),
						tlv("FF0D", new byte[0]));
			case 0x8A050000: // 设备编号
				return ok(tlv("FF03", ascii(System.getProperty("ydzf.reader.sn", "M35000001"))));
			case 0x00050000: // 写用户数据：序号、超时、数据
				userData[data[0]] = new String(data, 2, data.length - 2, StandardCharsets.US_ASCII);
				return ok();
			case 0x00050100: // 读用户数据：批次号（FF2D）和流水号（FF02）
				if (userData[0] == null && userData[1] == null) {
					return status(0x6A83);
				}
				return ok(userData[0] == null ? new byte[0] : tlv("FF2D", ascii(userData[0])),
						userData[1] == null ? new byte[0] : tlv("FF02", ascii(userData[1])));
			case 0x8A010300: // 装入 PIN 密钥：命令号、标志、密钥前 8 字节、8 个 0、其余
				pinKey = key(data);
				return ok();
			case 0x8A010200: // 装入 MAC 密钥
				macKey = key(data);
				return ok();
			case 0x8A020000: // APDU 命令 1：算 MAC
				return macKey == null || data[0] != 1 ? status(macKey == null ? 0x6A88 : 0x6D00)
						: ok(tlv("FF0E", ascii(mac(Arrays.copyOfRange(data, 2, data.length)))));
			case 0x8A030000: // 用 PIN 密钥加密：类别、指令、参数、长度、数据
				return pinKey == null ? status(0x6A88)
						: ok(tlv("FF07", des(pinKey, Arrays.copyOfRange(data, 4, 4 + (data[3] & 0xFF)))));
			default:
				return status(0x6D00);
			}
		} catch (Exception e) {
			return status(0x6F00);
		}
	}

	private static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] tlv(String tag, byte[] value) {
		return ByteBuffer.allocate(tag.length() / 2 + 1 + value.length).put(HexFormat.of().parseHex(tag))
				.put((byte) value.length).put(value).array();
	}

	private static byte[] ok(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		out.writeBytes(new byte[] {(byte) 0x90, 0});
		return out.toByteArray();
	}

	private static byte[] status(int sw) {
		return new byte[] {(byte) (sw >> 8), (byte) sw};
	}

	/** 去掉命令号、标志和应用在密钥前 8 字节后插入的 8 个 0 */
	private static byte[] key(byte[] data) {
		return ByteBuffer.allocate(data.length - 10).put(data, 2, 8).put(data, 18, data.length - 18).array();
	}

	/** 银联 ECB 算法：数据按 8 字节异或，结果的十六进制前半经 MAC 密钥加密、与后半异或、再加密，取十六进制 */
	private String mac(byte[] data) throws Exception {
		byte[] block = new byte[8];
		for (int i = 0; i < data.length; i++) {
			block[i % 8] ^= data[i];
		}
		byte[] hex = ascii(HexFormat.of().withUpperCase().formatHex(block));
		byte[] e = des(macKey, Arrays.copyOf(hex, 8));
		for (int i = 0; i < 8; i++) {
			e[i] ^= hex[8 + i];
		}
		return HexFormat.of().withUpperCase().formatHex(des(macKey, e));
	}

	/** DES（8 字节密钥）或 3DES（16、24 字节密钥）ECB 加密 */
	private static byte[] des(byte[] key, byte[] data) throws Exception {
		byte[] k = key.length == 16 ? ByteBuffer.allocate(24).put(key).put(key, 0, 8).array() : key;
		String algorithm = k.length == 8 ? "DES" : "DESede";
		Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, algorithm));
		return cipher.doFinal(data);
	}
}
