// Stand-in for the Landi M35 card reader at the far end of the Bluetooth link. It reads the frames
// the app writes (STX 0x02, type, frame number and length high byte first, data, XOR LRC, ETX 0x03),
// acknowledges each data frame and answers it with what its command set returns, echoes cancel and
// shutdown frames, answers a bad frame with a NAK, and sends its last frame again on a NAK.
package com.landicorp.stub;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.UnaryOperator;

public class M35Reader extends Thread {
	private final DataInputStream in;
	private final OutputStream out;
	private final UnaryOperator<byte[]> commands;
	private byte[] last;
	private int frameNumber;

	/**
	 * in 是读卡器收到的数据，out 是它发回的数据，commands 由命令数据得出应答数据（null 表示不应答）
	 */
	public M35Reader(InputStream in, OutputStream out, UnaryOperator<byte[]> commands) {
		this.in = new DataInputStream(in);
		this.out = out;
		this.commands = commands;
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
						send(68, frameNumber++, answer);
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
}
