/*
 * Loads seed.json from beside this class, stores each seeded merchant under its user name with lp
 * set to the MD5 hex of its plaintext password, and fills apk with random bytes of the seeded
 * size. It then opens a socket listener and an HTTP server on free loopback ports and publishes
 * their addresses in the ydzf.* system properties, so start must run before the app reads them.
 * The xmpp field initializer also starts the push server. Each session is stored under both ilk
 * and llk, so logout removes every entry that points at that session object. All state sits in
 * concurrent maps that the SocketPart, HttpPart and XmppServer threads share.
 */
package com.jalsafen.stub;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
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

	/**
	 * 商户，按登录用户名；字段名同登录应答（cn、oc、bf、mc、ptl），另有 lp（登录密码的 MD5 十六进制，同应用注册、
	 * 改密时所发；种子商户的由其明文 password 算出）、pn（手机号）、flag（提现开关）
	 */
	public final Map<String, JSONObject> merchants = new ConcurrentHashMap<String, JSONObject>();
	/** 登录会话，按登录时发放的 ilk 和 llk 两个登录密钥 */
	final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	public final JSONObject seed;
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
		new Random().nextBytes(apk = new byte[seed.getJSONObject("app").getInt("size")]);
		JSONArray m = seed.getJSONArray("merchants");
		for (int i = 0; i < m.length(); i++) {
			merchants.put(m.getJSONObject(i).getString("user"), m.getJSONObject(i).put("lp", HexFormat.of().formatHex(
					MessageDigest.getInstance("MD5").digest(m.getJSONObject(i).getString("password").getBytes(StandardCharsets.UTF_8)))));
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

	// 主界面：首页汇总、结算单、机具、推送账号、手机信息、ME11 统计
	/**
	 * 已记录的交易，按商户用户名，新的在前（由收款的任务写入）：amount（元，如 "12.50"）、
	 * orderTime（yyyy-MM-dd HH:mm:ss）、orderStatus（SUCCESS、ACCOUNT、SETTLED 为成交；REPEAL 等不计）。
	 * 首页汇总和结算单由它算出
	 */
	public final Map<String, List<JSONObject>> orders = new ConcurrentHashMap<String, List<JSONObject>>();

	// 刷卡器：绑定（mes/mbc/b）与初始化（0004、mes/bb/si），各按刷卡器序列号
	/** 已绑定的刷卡器：序列号 → 商户用户名 */
	public final Map<String, String> boundReaders = new ConcurrentHashMap<String, String>();
	/**
	 * 终端：序列号 → user、terminalCode（41 域）、shopCode（42 域）；0004 初始化时另发工作密钥 pinKey、macKey
	 * （各 16 字节，十六进制），刷卡器用它们加密 PIN、算 MAC
	 */
	public final Map<String, JSONObject> terminals = new ConcurrentHashMap<String, JSONObject>();

	/** 按序列号取终端，首次时分配终端号，商户号为 898 + MCC + 8 位操作员号 */
	synchronized JSONObject terminal(Session s, String sn) throws Exception {
		if (!terminals.containsKey(sn)) {
			JSONObject m = s.merchant;
			terminals.put(sn, new JSONObject().put("user", m.getString("user"))
					.put("terminalCode", String.format("%08d", terminals.size() + 1))
					.put("shopCode", "898" + m.getString("mc") + String.format("%8s", m.getString("oc")).replace(' ', '0')));
		}
		return terminals.get(sn);
	}
	/** 运行中绑定的机具，按用户名（由绑定机具的任务追加）：posId、posSn、type、bindPhoneNo；种子商户原有的在其 posList */
	final Map<String, List<JSONObject>> devices = new ConcurrentHashMap<String, List<JSONObject>>();
	/** 推送账号（xpc/xpr）：用户名 → XMPP 用户名 */
	public final Map<String, String> pushAccounts = new ConcurrentHashMap<String, String>();
	/** 手机信息（cfg/setphoneinfo），按用户名，即所报的各参数 */
	public final Map<String, JSONObject> phones = new ConcurrentHashMap<String, JSONObject>();
	/** ME11 音频通讯次数（masc/sm），按手机识别码 di 累计：rc、rfc、sc、sfc */
	public final Map<String, JSONObject> me11Stats = new ConcurrentHashMap<String, JSONObject>();

	// 提现、费率变更（UISubSearch、UISubTools），各按商户用户名；应用更新
	/** T+0 已提现的总额（元） */
	final Map<String, Double> withdrawn = new ConcurrentHashMap<String, Double>();
	/** 未开通 T+0 的商户（不在其中的已开通）：N 未开通，2 提现时已答未开通（其后的 scc/wdv 即开通申请），3 审核中 */
	public final Map<String, String> t0 = new ConcurrentHashMap<String, String>();
	/** 费率变更次数 */
	final Map<String, Integer> feeChanges = new ConcurrentHashMap<String, Integer>();
	/** 最新版本的安装包（种子 app 的 size 为其登记的长度） */
	public byte[] apk;

	// 注册、找回用户名与密码
	/** 已发的短信验证码，按手机号（不真发短信，打印出来；测试由此读取） */
	public final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
	/** 注册时上传的照片，按用户名：IDF、IDB、IDH → 文件内容 */
	final Map<String, Map<String, byte[]>> photos = new ConcurrentHashMap<String, Map<String, byte[]>>();
}
