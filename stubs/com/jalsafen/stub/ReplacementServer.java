package com.jalsafen.stub;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 替代后台服务器（应用的后台无法获得）。在 127.0.0.1 的空闲端口上提供套接字报文接口（SocketPart，
 * 代替 SocketClient 所连的主机）和 HTTP JSON 接口（HttpPart，代替各 *.example 主机），并设置
 * ydzf.socket.host / ydzf.socket.port / ydzf.http.base 让应用连到这里；推送服务器见 XmppServer。数据保存在内存中；
 * 应用里没有哪个功能会创建的数据（商户、异常提示等）取自同目录的 seed.json。
 * 按应用自己的代码所发、所读的格式写成。
 */
public final class ReplacementServer {

	/** 商户，按登录用户名；字段名同登录应答（cn、oc、bf、mc、ptl），另有 password、flag（提现开关） */
	final Map<String, JSONObject> merchants = new ConcurrentHashMap<String, JSONObject>();
	/** 登录会话，按登录时发放的 ilk 和 llk 两个登录密钥 */
	final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	final JSONObject seed;
	/** 推送服务器 */
	public final XmppServer xmpp = new XmppServer();
	private final ServerSocket socket;
	private final HttpServer http;

	/** 登录会话：登录时发放的密钥 */
	static final class Session {
		final JSONObject merchant;
		final String ilk = key(), llk = key(), mk = key();

		Session(JSONObject merchant) {
			this.merchant = merchant;
		}
	}

	private ReplacementServer() throws Exception {
		seed = new JSONObject(new String(ReplacementServer.class.getResourceAsStream("seed.json").readAllBytes(),
				StandardCharsets.UTF_8));
		JSONArray m = seed.getJSONArray("merchants");
		for (int i = 0; i < m.length(); i++) {
			merchants.put(m.getJSONObject(i).getString("user"), m.getJSONObject(i));
		}
		InetAddress local = InetAddress.getLoopbackAddress();
		socket = new ServerSocket(0, 50, local);
		new SocketPart(this, socket).start();
		http = HttpServer.create(new InetSocketAddress(local, 0), 0);
		http.createContext("/", new HttpPart(this));
		http.start();
		System.setProperty("ydzf.socket.host", local.getHostAddress());
		System.setProperty("ydzf.socket.port", String.valueOf(socket.getLocalPort()));
		System.setProperty("ydzf.http.base", "http://" + local.getHostAddress() + ":" + http.getAddress().getPort());
	}

	/** 在空闲端口上启动，并把应用的三个地址设置指向这里 */
	public static ReplacementServer start() throws Exception {
		return new ReplacementServer();
	}

	public void stop() throws IOException {
		socket.close();
		http.stop(0);
		xmpp.socket.close();
	}

	Session login(JSONObject merchant) {
		Session s = new Session(merchant);
		sessions.put(s.ilk, s);
		sessions.put(s.llk, s);
		return s;
	}

	void logout(Session s) {
		sessions.values().removeIf(v -> v == s);
	}

	/** 由登录密钥找会话；密钥为空或已失效时为 null */
	Session session(String loginKey) {
		return loginKey == null ? null : sessions.get(loginKey);
	}

	private static String key() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	// 信用卡还款、手机充值、提额，各按商户用户名（user）保存
	/** 已绑定的信用卡：卡号 → 银行名（还款成功时绑定） */
	final Map<String, Map<String, String>> creditCards = new ConcurrentHashMap<String, Map<String, String>>();
	/** 还款记录，新的在前：id、creditCardNo、paybackAmount、createTime、status */
	final Map<String, List<JSONObject>> paybacks = new ConcurrentHashMap<String, List<JSONObject>>();
	/** 充值记录，新的在前：chargeStatus、phoneNo、createTime、rechargeAmount */
	final Map<String, List<JSONObject>> recharges = new ConcurrentHashMap<String, List<JSONObject>>();
	/** 取充值金额（0031）时下的订单，按订单号：user、phoneNo、faceValue、amount */
	final Map<String, JSONObject> rechargeOrders = new ConcurrentHashMap<String, JSONObject>();
	/** 提额申请的状态，即 rlc/as 的应答；未申请时为 03（可提交资料） */
	final Map<String, String> raiseLimits = new ConcurrentHashMap<String, String>();

	// 刷卡交易（CardHost）
	/** 刷卡器终端，按序列号：terminalCode、shopCode，工作密钥 macKey、pinKey（十六进制），结算后的 batchNo */
	public final Map<String, JSONObject> terminals = new ConcurrentHashMap<String, JSONObject>();
	/**
	 * 刷卡订单，按订单号（37 域参考号）：user（商户用户名）、terminalCode，订单列表的 orderId、orderNo、amount（元）、
	 * cardNo（遮住的卡号）、realCardNo、orderTime、orderStatus（TRADE、REPEAL、SETTLED）、batchNo、traceNo、
	 * signStatus（Y/N），签名图片 sign（十六进制）
	 */
	public final Map<String, JSONObject> orders = new ConcurrentHashMap<String, JSONObject>();
}
