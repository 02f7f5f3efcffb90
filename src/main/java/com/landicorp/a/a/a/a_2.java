/*
 * Gives one process-wide instance of EmvTransactionManager, obtained through a(Context) before any
 * other call. The remaining a overloads each pass their arguments unchanged to one base-class
 * method. Callbacks are typed by the interfaces in com.landicorp.b.a.a_2, and the argument types
 * alone choose the overload.
 */
package com.landicorp.a.a.a;

import android.content.Context;

import com.landicorp.b.a.a_2.au;
import com.landicorp.b.a.a_2.aw;
import com.landicorp.b.a.a_2.aq;
import com.landicorp.b.a.a_2.bs;
import com.landicorp.b.a.a_2.h;
import com.landicorp.b.a.a_2.q;
import com.landicorp.payment.emv.EmvTransactionManager;

/**
 * M35 刷卡器控制器：EmvTransactionManager 在 SDK 混淆后的名字，a(...) 即它的各方法。
 */
public class a_2 extends EmvTransactionManager {
	/**
	 * Created on the first call to a(Context) and kept afterwards; contexts passed in later calls
	 * are ignored.
	 */
	private static a_2 instance;

	private a_2(Context context) {
		super(context);
	}

	/** getInstance */
	public static synchronized a_2 a(Context context) {
		// synchronized ensures that concurrent first calls create only one instance.
		if (instance == null) {
			instance = new a_2(context);
		}
		return instance;
	}

	/** 关闭设备，之后 q.a()（setNotifyCallback） */
	public void a(q callback) {
		setNotifyCallback(callback);
	}

	/** 读用户数据（transmit），0 为批次号加流水号 */
	public void a(int mode, aq callback, int timeout) {
		transmit(mode, callback, timeout);
	}

	/** 写用户数据（sendAsciiCommand）：0 批次号，1 流水号 */
	public void a(int index, String data, bs callback, int timeout) {
		sendAsciiCommand(index, data, callback, timeout);
	}

	/** 算 MAC（sendApdu），应答为 MAC 的 ASCII 字节 */
	public void a(byte[] data, h callback) {
		sendApdu(data, callback);
	}

	/** 装入 PIN 工作密钥（sendWithPause） */
	public void a(Byte command, byte[] key, au callback) {
		// Differs from the next overload only in the callback type, so a null callback needs a
		// cast to pick one.
		sendWithPause(command, key, callback);
	}

	/** 装入 MAC 工作密钥（sendWithResume） */
	public void a(Byte command, byte[] key, aw callback) {
		sendWithResume(command, key, callback);
	}
}
