/*
 * Runs the app's own message builder, socket client, response verifier and HTTP client against a
 * ReplacementServer that is started fresh before each test and stopped after it. Login messages
 * carry an unlogged-in MAC, keyed by Md5Util.md5Hex of a master key taken from the current time.
 * After login, the parsed account bean supplies the keys: macKey signs the logout, and loginKey
 * goes with the HTTP flag query. Each test checks the response code that the verifier splits out
 * as field 0.
 */
package com.jalsafen.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.jalsafen.utils.iso8583.util.PosCardCallback;
import com.jalsafen.utils.json.parser.JsonParser;
import com.jalsafen.utils.json.parser.MacType;
import com.jalsafen.utils.json.parser.Md5Util;
import com.jalsafen.utils.json.parser.MessageBuilder;
import com.jalsafen.utils.json.parser.MsgType;
import com.jalsafen.utils.json.parser.ResponseParser;
import com.jalsafen.utils.json.parser.ResponseVerifier;
import com.jalsafen.utils.model.response.ResponseLefuTongLoginBean;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.socket.SocketClient;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** 应用自己的报文与 HTTP 类经替代后台往返：登录、提现开关、登出、MAC 校验。 */
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class ReplacementServerTest {

	private ReplacementServer server;

	@Before
	public void start() throws Exception {
		server = ReplacementServer.start();
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	/**
	 * Builds a login whose body is "demo|" plus the password and returns the raw reply bytes
	 * unverified, so a caller can tamper with them before checking.
	 */
	private static byte[] login(String key, String mk, String password) throws Exception {
		return SocketClient.send(MessageBuilder.build(MsgType.LEFU_TONG_LOGIN, null, null, ("demo|" + password).getBytes(),
				"pm1", null, null, MacType.MSG_MAC_TYPE_UNLOGIN, key, mk));
	}

	/**
	 * Makes a new mk per call and verifies the reply with the same key. Field 0 is then the
	 * response code and field 1 the account JSON.
	 */
	private static String[] login(String password) throws Exception {
		String mk = String.valueOf(System.currentTimeMillis()), key = Md5Util.md5Hex(mk);
		return ResponseVerifier.splitFields(MacType.MSG_MAC_TYPE_UNLOGIN, MsgType.LEFU_TONG_LOGIN, key, login(key, mk, password));
	}

	/**
	 * Passing a key other than the session's macKey lets a test see the server refuse the logout.
	 * The reply is verified with that same key.
	 */
	private static String[] logout(ResponseLefuTongLoginBean bean, String macKey) throws Exception {
		byte[] reply = SocketClient.send(MessageBuilder.build(MsgType.LEFU_TONG_LOGOUT, bean.operatorCode, bean.loginKey,
				"T1".getBytes(), "pm1", null, null, MacType.MSG_MAC_TYPE_LOGIN, macKey, null));
		return ResponseVerifier.splitFields(MacType.MSG_MAC_TYPE_LOGIN, MsgType.LEFU_TONG_LOGOUT, macKey, reply);
	}

	/**
	 * Posts operator code, login key and pm; the parsed result text is "00" while the session is
	 * live.
	 */
	private static String flag(ResponseLefuTongLoginBean bean) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("oc", bean.operatorCode);
		p.put("lk", bean.loginKey);
		p.put("pm", "pm1");
		return ResponseParser.parseFlagResult(HttpClient.post(p, bean.loginKey, "http://api.paygate.example/mes/scc/os")).text;
	}

	@Test
	public void loginWithTheSeededPasswordOnlyAndLogoutEndsTheSession() throws Exception {
		assertEquals("02", login("wrong")[0]);
		String[] ok = login("demo1234");
		assertEquals("00", ok[0]);
		ResponseLefuTongLoginBean bean = JsonParser.parseAccountInfo(ok[1]);
		assertEquals("000001", bean.operatorCode);
		assertEquals("00", flag(bean));
		assertEquals("00", logout(bean, bean.macKey)[0]);
		// The same login key now gets "E0", which shows the logout ended the session.
		assertEquals("E0", flag(bean));
	}

	@Test
	public void badMacsAreRefused() throws Exception {
		String mk = String.valueOf(System.currentTimeMillis()), key = Md5Util.md5Hex(mk);
		byte[] reply = login(key, mk, "demo1234");
		// Flipping the low bit of the last byte breaks the reply's MAC, so splitFields must throw
		// PosCardCallback.
		reply[reply.length - 1] ^= 1;
		try {
			ResponseVerifier.splitFields(MacType.MSG_MAC_TYPE_UNLOGIN, MsgType.LEFU_TONG_LOGIN, key, reply);
			fail();
		} catch (PosCardCallback expected) {
		}
		ResponseLefuTongLoginBean bean = JsonParser.parseAccountInfo(login("demo1234")[1]);
		// A logout signed with the wrong key is answered "02". The flag query that follows still
		// gets "00", so the session survived the refused logout.
		assertEquals("02", logout(bean, "not-the-session-key")[0]);
		assertEquals("00", flag(bean));
	}
}
