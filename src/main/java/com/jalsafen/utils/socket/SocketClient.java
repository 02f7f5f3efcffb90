/*
 * Sends a request frame over TCP and returns the reply bytes. send opens a fresh socket on each
 * call, while sendPersistent uses the shared static socket through ensureConnected. Both hand off
 * to exchange, which writes the frame, reads a BCD length header, reads the body and closes
 * everything. Because of that close, the shared socket is reopened on the next persistent call.
 * Host and port come from the ydzf.socket.host and ydzf.socket.port system properties.
 */
package com.jalsafen.utils.socket;

import com.jalsafen.utils.iso8583.util.HexUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class SocketClient {

	private static Socket socket;

	public static void ensureConnected() throws NetworkException{
		try {
			// Reconnects whenever the shared socket is absent, closed or never connected. Connect
			// and read timeouts are both 58000 ms.
			if (socket == null || socket.isClosed() || !socket.isConnected()) {
				socket = new Socket();
				socket.connect(new InetSocketAddress(System.getProperty("ydzf.socket.host", "203.0.113.10"), Integer.getInteger("ydzf.socket.port", 13811)), 58000);
				socket.setSoTimeout(58000);
			}
		} catch (Exception e) {
			throw new NetworkException();
		}

	}

	public static byte[] send(byte[] sendMsg) throws NetworkException {
		try{
			Socket socket=new Socket();
			socket.connect(new InetSocketAddress(System.getProperty("ydzf.socket.host", "203.0.113.10"), Integer.getInteger("ydzf.socket.port", 13811)), 58000);
			socket.setSoTimeout(58000);
			return exchange(sendMsg, socket);	
		}catch (Exception e) {
			throw new NetworkException();
		}
	}

	private static byte[] exchange(byte[] sendMsg, Socket socket) throws NetworkException {
		byte[] result = null;
		// A null socket or request skips the exchange and returns null.
		if (socket != null && sendMsg != null) {
			OutputStream os = null;
			InputStream is = null;
			try {
				os = socket.getOutputStream();
				os.write(sendMsg);
				os.flush();
				byte[] buffer = new byte[204800];// 缓存
				byte[] tmp = new byte[20480];
				is = socket.getInputStream();
				int len = 0;
				int realLen = 0;
				// 2-byte length prefix; 9999 means a 3-byte length follows
				byte[] length = new byte[2];
				is.read(length);
				String len1 = HexUtil.bcdToString(length, false);
				realLen = Integer.parseInt(len1);
				// The three-byte value replaces the first one; neither header is copied into the
				// result.
				if (9999 == realLen) {
					byte[] length1 = new byte[3];
					is.read(length1);
					String len2 = HexUtil.bcdToString(length1, false);
					realLen = Integer.parseInt(len2);
				}
				int reallength = 0;
				int number = 0;
				int num = 0;
				do {
					// read returns -1 at end of stream, which makes the arraycopy throw and
					// surfaces as NetworkException. The loop may stop past realLen, and the result
					// keeps every byte read.
					num = is.read(tmp);
					System.arraycopy(tmp, 0, buffer, len, num);
					len += num;
					reallength += num;
				} while (len < realLen);
				// 合并数组
				number = len;
				result = new byte[number];
				System.arraycopy(buffer, 0, result, 0, reallength);
			} catch (Exception e) {
				throw new NetworkException();
			} finally {
				try {
					if (null != os) {
						os.close();
						os = null;
					}
					if (null != is) {
						is.close();
						is = null;
					}

					if (null != socket && !socket.isClosed()) {
						socket.close();
					}
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	public static byte[] sendPersistent(byte[] sendMsg) throws NetworkException{
		try {
			ensureConnected();
			return exchange(sendMsg, socket);	
		}catch (Exception e) {
			throw new NetworkException();
		}
	}
}
