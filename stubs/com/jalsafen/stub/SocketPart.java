/*
 * Accepts each connection on its own thread and reads the bitmap-framed request field by field,
 * copying fields 1-7 into raw for the MAC check. verify picks the MAC key by message type: 0039
 * and 0008 derive it from the time in field 4, and every other type uses the mk of the session
 * found by the login key in field 3. dispatch then routes by the four-digit code to a handler,
 * whose reply is the fields joined by | plus a millisecond time. The reply MAC key is chosen from
 * the reply itself in the same way, and the reply goes out behind a BCD length. Any exception
 * closes the connection without an answer.
 */
package com.jalsafen.stub;

import com.jalsafen.stub.ReplacementServer.Session;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.module.ModuleDescriptor;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 替代后台的套接字接口（代替 SocketClient 所连的主机）。每个连接一条请求、一条应答。
 * 请求是 MessageBuilder.build 写出的报文：首字节为位图，域 1 为 4 位报文类型码，域 2-7 带 BCD 长度，
 * 最后 16 字节 MAC = MD5(域 1-7 字节的十六进制 + MAC 密钥)。应答为 2 字节 BCD 长度（9999 时另有 3 字节），
 * 再是以 | 分隔的各域和 16 字节 MAC，格式与取密钥的方式同 ResponseVerifier。
 * 每种报文类型一个处理方法，由 dispatch 按类型码分派。
 */
final class SocketPart extends Thread {

	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private final ReplacementServer srv;
	private final ServerSocket server;

	SocketPart(ReplacementServer srv, ServerSocket server) {
		this.srv = srv;
		this.server = server;
		setDaemon(true);
	}

	/** 一条请求：各域按位图读出，raw 留下域 1-7 的原始字节作 MAC 输入 */
	private static final class Request {
		final byte[][] field = new byte[8][];
		final ByteArrayOutputStream raw = new ByteArrayOutputStream();
		String code;
		Session session;

		String text(int i) {
			return field[i] == null ? null : new String(field[i], StandardCharsets.UTF_8);
		}

		/** 域 4 的最后一个 | 字段（未登录报文附带的时间） */
		String nonce() {
			String t = text(4);
			return t.substring(t.lastIndexOf('|') + 1);
		}
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				new Thread(() -> serve(s)).start();
			} catch (IOException e) {
			}
		}
	}

	private void serve(Socket s) {
		try (Socket c = s) {
			InputStream in = c.getInputStream();
			Request r = new Request();
			int flag = read(in, new ByteArrayOutputStream(), 1)[0];
			for (int i = 1; i <= 7; i++) {
				if ((flag & (0x80 >> (i - 1))) != 0) {
					// Field 1 is a fixed 4 bytes. Field 4 has a 2-byte BCD length and the other
					// fields a 1-byte one, read as hex digits. For example, a length byte 0x12
					// gives "12", so 12 bytes follow.
					r.field[i] = read(in, r.raw, i == 1 ? 4 : Integer.parseInt(HEX.formatHex(read(in, r.raw, i == 4 ? 2 : 1))));
				}
			}
			byte[] mac = in.readNBytes(16);
			r.code = r.text(1);
			byte[] body = verify(r, mac);
			body = body != null ? body : dispatch(r);
			byte[] out = new byte[body.length + 16];
			System.arraycopy(body, 0, out, 0, body.length);
			System.arraycopy(md5(HEX.formatHex(body) + replyKey(r, body)), 0, out, body.length, 16);
			// For example, a 120-byte message gives "0120", which is sent as the two bytes 0x01
			// 0x20. At 9999 bytes or more, the digits 9999 are followed by a 6-digit length, so
			// the prefix is 5 bytes.
			String len = out.length < 9999 ? String.format("%04d", out.length) : String.format("9999%06d", out.length);
			OutputStream os = c.getOutputStream();
			os.write(HEX.parseHex(len));
			os.write(out);
			os.flush();
		} catch (Exception e) {
		}
	}

	private static byte[] read(InputStream in, ByteArrayOutputStream raw, int n) throws IOException {
		byte[] b = in.readNBytes(n);
		if (b.length < n) {
			throw new IOException("short message");
		}
		raw.write(b);
		return b;
	}

	/** 按报文类型取请求的 MAC 密钥并校验；通过返回 null，否则返回拒绝的应答 */
	private byte[] verify(Request r, byte[] mac) {
		String key;
		if ("0039".equals(r.code)) {
			key = HexFormat.of().formatHex(md5(r.nonce()));
		} else if ("0008".equals(r.code)) {
			key = segment(r.nonce());
		} else {
			r.session = srv.session(r.text(3));
			if (r.session == null) {
				return reply("01", "未登录或登录已过期");
			}
			key = r.session.mk;
		}
		return Arrays.equals(mac, md5(HEX.formatHex(r.raw.toByteArray()) + key)) ? null : reply("02", "MAC校验失败");
	}

	/** 应答 MAC 的密钥，取法同 ResponseVerifier */
	private static String replyKey(Request r, byte[] body) {
		String[] f = new String(body, StandardCharsets.UTF_8).split("\\|");
		if ("0008".equals(r.code)) {
			return segment(f["00".equals(f[0]) || "01".equals(f[0]) ? 3 : 2]);
		}
		return "0039".equals(r.code) || !"00".equals(f[0]) ? segment(f[f.length - 1]) : r.session.mk;
	}

	private byte[] dispatch(Request r) throws Exception {
		switch (r.code) {
		case "0039":
			return login(r);
		case "0040":
			return logout(r);
		case "0023":
			return boundCards(r);
		case "0024":
			return repayHistory(r);
		case "0025":
			return deleteCard(r);
		case "0028":
			return cardInfo(r);
		case "0031":
			return rechargeAmount(r);
		case "0033":
			return rechargeHistory(r);
		case "0004":
			return updateParams(r);
		case "0008":
			return appUpdate(r);
		case "0012":
			return checkLoginPassword(r);
		case "0003":
			return trans(r);
		case "0005":
			return orderList(r);
		case "0006":
			return settleList(r);
		case "0009":
			return moreOrders(r);
		case "0010":
			return reply("00", HEX.formatHex(new CardHost(srv).signPic(r.field[4])));
		case "0022":
			return signature(r);
		case "0021":
			return payback(r);
		case "0032":
			return recharge(r);
		case "0027":
			return balance(r);
		default:
			return reply("99", "不支持的报文类型");
		}
	}

	/** 登录：域 4 为 用户名|密码|时间，密码为明文，其 MD5 与商户的 lp 比较 */
	private byte[] login(Request r) throws Exception {
		String[] f = r.text(4).split("\\|", -1);
		JSONObject m = srv.merchants.get(f[0]);
		if (m == null) {
			return reply("01", "用户不存在");
		}
		if (!m.getString("lp").equals(HexFormat.of().formatHex(md5(f[1])))) {
			return reply("02", "密码错误");
		}
		Session s = srv.login(m);
		JSONObject info = new JSONObject().put("ilk", s.ilk).put("llk", s.llk).put("mk", s.mk);
		for (String k : new String[] { "cn", "oc", "bf", "mc", "ptl" }) {
			info.put(k, m.getString(k));
		}
		return reply("00", info.toString());
	}

	private byte[] logout(Request r) {
		srv.logout(r.session);
		return reply("00");
	}

	private static String user(Request r) throws Exception {
		return r.session.merchant.getString("user");
	}

	/** 已绑定的信用卡（0023）：域 4 为终端号 */
	private byte[] boundCards(Request r) throws Exception {
		JSONArray a = new JSONArray();
		for (Map.Entry<String, String> e : srv.creditCards.getOrDefault(user(r), Map.of()).entrySet()) {
			a.put(new JSONObject().put("cardNo", e.getKey()).put("bankName", e.getValue()));
		}
		return reply("00", a.toString());
	}

	/** 一张信用卡的还款记录（0024）：域 4 为 终端号|卡号 */
	private byte[] repayHistory(Request r) throws Exception {
		String card = r.text(4).split("\\|", -1)[1];
		JSONArray a = new JSONArray();
		for (JSONObject p : srv.paybacks.getOrDefault(user(r), List.of())) {
			if (card.equals(p.getString("creditCardNo"))) {
				a.put(new JSONObject().put("createTime", p.get("createTime")).put("payBackAmount", p.get("paybackAmount"))
						.put("status", p.get("status")));
			}
		}
		return reply("00", a.toString());
	}

	/** 删除绑定的信用卡（0025）：域 4 为 终端号|卡号 */
	private byte[] deleteCard(Request r) throws Exception {
		Map<String, String> cards = srv.creditCards.get(user(r));
		return cards != null && cards.remove(r.text(4).split("\\|", -1)[1]) != null ? reply("00") : reply("01", "该卡未绑定");
	}

	/**
	 * 卡信息（0028）：域 4 为 卡号|业务类型。卡号不是 13-19 位或校验位不对为 30；否则按种子的 cardBins
	 * 答 00|卡号|类型|银行号|银行名，类型 Y 信用卡、YB 信用卡需验身份证、D 借记卡，不认识的卡为 N
	 */
	private byte[] cardInfo(Request r) throws Exception {
		String no = r.text(4).split("\\|", -1)[0];
		int sum = 0;
		// This is the Luhn check, doubling every second digit from the right. A number that does
		// not match 13-19 digits skips the loop and leaves sum at 0. An all-zero number, which the
		// Luhn check alone would pass, also leaves sum at 0, and both are rejected.
		for (int i = 0; no.matches("\\d{13,19}") && i < no.length(); i++) {
			int d = (no.charAt(no.length() - 1 - i) - '0') * (i % 2 + 1);
			sum += d > 9 ? d - 9 : d;
		}
		if (sum == 0 || sum % 10 != 0) {
			return reply("30", "卡号无效");
		}
		JSONObject b = bin(no);
		return b == null ? reply("00", no, "N", "", "") : reply("00", no, b.getString("type"), b.getString("bankNo"), b.getString("bankName"));
	}

	/** 取充值金额（0031）：域 4 为 手机号|面额。实付即面额，记下订单，答 00|00|订单号|金额；号码或面额不对为 00|01 */
	private byte[] rechargeAmount(Request r) throws Exception {
		String[] f = r.text(4).split("\\|", -1);
		if (!f[0].matches("1\\d{10}") || !f[1].matches("[1-9]\\d{0,3}")) {
			return reply("00", "01");
		}
		String id = "MR" + System.currentTimeMillis() + srv.rechargeOrders.size();
		String amount = f[1] + ".00";
		srv.rechargeOrders.put(id, new JSONObject().put("user", user(r)).put("phoneNo", f[0]).put("faceValue", f[1]).put("amount", amount));
		return reply("00", "00", id, amount);
	}

	/** 充值记录（0033）：域 4 为终端号 */
	private byte[] rechargeHistory(Request r) throws Exception {
		return reply("00", new JSONArray(srv.recharges.getOrDefault(user(r), List.of())).toString());
	}

	/** 各域以 | 连接，末尾加 13 位时间（ResponseVerifier 由它取非登录应答的 MAC 密钥） */
	private static byte[] reply(String... fields) {
		return (String.join("|", fields) + "|" + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8);
	}

	/** 同 Md5Util.extractSegment：第 6-8 位加第 10-12 位 */
	private static String segment(String s) {
		return s.substring(6, 9) + s.substring(10, 13);
	}

	private static byte[] md5(String s) {
		try {
			return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 应用更新（0008）：域 4 为 版本|ANDROID|...。低于种子 app 的 minVersion 为 2（强制），低于 version 为 1，否则 0；
	 * 答 00|类型|下载地址|时间|登录状态（域 3 的登录密钥有效为 Y），应答 MAC 的密钥取自其中的时间（同 ResponseVerifier）
	 */
	private byte[] appUpdate(Request r) throws Exception {
		JSONObject app = srv.seed.getJSONObject("app");
		String v = r.text(4).split("\\|")[0];
		String type = older(v, app.getString("minVersion")) ? "2" : older(v, app.getString("version")) ? "1" : "0";
		return reply("00", type, app.getString("url"), String.valueOf(System.currentTimeMillis()),
				srv.session(r.text(3)) != null ? "Y" : "N");
	}

	/** 版本比较；没有版本（NULL）的算最旧 */
	private static boolean older(String v, String than) {
		try {
			return ModuleDescriptor.Version.parse(v).compareTo(ModuleDescriptor.Version.parse(than)) < 0;
		} catch (IllegalArgumentException e) {
			return true;
		}
	}

	/**
	 * 核对登录密码（0012）：域 4 为 密码|验证码（改密码前，验证码为空）或 密码|订单号（撤销前），密码为明文，比较同登录。
	 * 密码不对 04；撤销前订单不是本商户未结算的 05
	 */
	private byte[] checkLoginPassword(Request r) throws Exception {
		String[] f = r.text(4).split("\\|", -1);
		if (!r.session.merchant.getString("lp").equals(HexFormat.of().formatHex(md5(f[0])))) {
			return reply("04", "原密码错误");
		}
		JSONObject o = CardHost.order(srv, "orderNo", f[1]);
		return f[1].isEmpty() || o != null && o.getString("user").equals(user(r)) && "TRADE".equals(o.getString("orderStatus"))
				? reply("00") : reply("05", "该订单不能撤销");
	}

	/**
	 * 刷卡器初始化（0004，UpdateParamsQuery）：域 4 为 序列号|更新标志。按序列号取终端，发新的工作密钥，
	 * 答 00|终端号|商户号|MAC 密钥 PIN 密钥（各 32 位十六进制，应用前半作 MAC 密钥、后半作 PIN 密钥）
	 */
	private byte[] updateParams(Request r) throws Exception {
		String sn = r.text(4).split("\\|", -1)[0];
		if (sn.isEmpty() || "null".equals(sn)) {
			return reply("01", "未读到刷卡器序列号");
		}
		byte[] k = new byte[32];
		new SecureRandom().nextBytes(k);
		JSONObject t = srv.terminal(r.session, sn).put("macKey", HEX.formatHex(k, 0, 16)).put("pinKey", HEX.formatHex(k, 16, 32));
		return reply("00", t.getString("terminalCode"), t.getString("shopCode"), t.getString("macKey") + t.getString("pinKey"));
	}

	/** 8583 交易（0003）：域 4 为 8583 报文，答 00|应答报文的十六进制，见 CardHost */
	private byte[] trans(Request r) throws Exception {
		return reply("00", HEX.formatHex(new CardHost(srv).trans(user(r), r.field[4])));
	}

	/** 本商户这台终端的订单，新的在前 */
	private List<JSONObject> orders(Request r, String terminal) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject o : srv.orders.getOrDefault(user(r), List.of())) {
			if (o.optString("terminalCode").equals(terminal)) {
				list.add(o);
			}
		}
		return list;
	}

	/** 订单列表一页 10 笔，每笔只带列表的 10 个域；after 非空时从比它旧的订单开始 */
	private static JSONArray page(List<JSONObject> orders, String after) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject o : orders) {
			if ((after == null || o.optLong("orderId") < Long.parseLong(after)) && a.length() < 10) {
				a.put(new JSONObject(o, new String[] { "cardNo", "orderId", "amount", "orderNo", "orderTime",
						"orderStatus", "batchNo", "traceNo", "realCardNo", "signStatus" }));
			}
		}
		return a;
	}

	/** 今日订单（0005）：域 4 为终端号。今日未撤销的笔数金额、不限额（-99999.99）和第一页 */
	private byte[] orderList(Request r) throws Exception {
		List<JSONObject> list = orders(r, r.text(4));
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		long sum = 0;
		int n = 0;
		for (JSONObject o : list) {
			if (o.getString("orderTime").startsWith(today) && !"REPEAL".equals(o.getString("orderStatus"))) {
				sum += CardHost.cents(o);
				n++;
			}
		}
		return reply("00", new JSONObject().put("todayCount", String.valueOf(n))
				.put("todaySum", BigDecimal.valueOf(sum, 2).toPlainString()).put("creditDayLeft", "-99999.99")
				.put("creditMonthLeft", "-99999.99").put("orderList", page(list, null)).toString());
	}

	/** 更多订单（0009）：域 4 为 最后一笔的 orderId|终端号 */
	private byte[] moreOrders(Request r) throws Exception {
		String[] f = r.text(4).split("\\|", -1);
		return reply("00", new JSONObject().put("orderList", page(orders(r, f[1]), f[0])).toString());
	}

	/** 待结算订单（0006）：域 4 为 终端号|批次号 */
	private byte[] settleList(Request r) throws Exception {
		String[] f = r.text(4).split("\\|", -1);
		JSONArray a = new JSONArray();
		long sum = 0;
		for (JSONObject o : orders(r, f[0])) {
			if (CardHost.waiting(o, f[0], f[1])) {
				sum += CardHost.cents(o);
				a.put(new JSONObject(o, new String[] { "cardNo", "amount", "orderNo", "orderTime", "orderStatus" }));
			}
		}
		return reply("00", new JSONObject().put("waitSettleCount", String.valueOf(a.length()))
				.put("watiSettleSum", BigDecimal.valueOf(sum, 2).toPlainString()).put("orderList", a).toString());
	}

	/** 签名图片（0022）：域 4 为订单号。答 00|图片字节；还没有签名 10，没有该订单 04 */
	private byte[] signature(Request r) throws Exception {
		JSONObject o = CardHost.order(srv, "orderNo", r.text(4));
		if (o == null || !o.has("sign")) {
			return reply(o == null ? "04" : "10", "没有签名图片");
		}
		byte[] pic = HEX.parseHex(o.getString("sign"));
		byte[] b = Arrays.copyOf("00|".getBytes(StandardCharsets.UTF_8), 3 + pic.length);
		System.arraycopy(pic, 0, b, 3, pic.length);
		return b;
	}

	/** 种子 cardBins 里卡号所属的一项，不认识的卡为 null */
	private JSONObject bin(String no) throws Exception {
		JSONArray bins = srv.seed.getJSONArray("cardBins");
		for (int i = 0; i < bins.length(); i++) {
			if (no.startsWith(bins.getJSONObject(i).getString("bin"))) {
				return bins.getJSONObject(i);
			}
		}
		return null;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * 信用卡还款（0021）：域 4 为 8583 报文，48 域为所还的信用卡号，4 域为刷卡实付。刷卡核对见 CardHost.pay；
	 * 所还的卡须是 cardBins 里的信用卡（否则 14），YB 卡实付含 3 元手续费。记下还款并绑定该卡，答 00|应答报文的十六进制
	 */
	private byte[] payback(Request r) throws Exception {
		String user = user(r);
		return reply("00", HEX.formatHex(new CardHost(srv).pay(r.field[4], (req, resp) -> {
			String card = String.valueOf(req.getAdditionalData48());
			JSONObject b = bin(card);
			if (b == null || !b.getString("type").startsWith("Y")) {
				return "14";
			}
			long cents = Long.parseLong(req.get(4)) - ("YB".equals(b.getString("type")) ? 300 : 0);
			srv.creditCards.computeIfAbsent(user, k -> new ConcurrentHashMap<String, String>()).put(card, b.getString("bankName"));
			List<JSONObject> list = srv.paybacks.computeIfAbsent(user, k -> new CopyOnWriteArrayList<JSONObject>());
			list.add(0, new JSONObject().put("id", String.valueOf(list.size() + 1)).put("creditCardNo", card)
					.put("paybackAmount", BigDecimal.valueOf(cents, 2).toPlainString()).put("createTime", now()).put("status", "SUCCESS"));
			return "00";
		})));
	}

	/** 手机充值（0032）：48 域为 0031 下的本商户订单号（否则 25），4 域须等于订单金额（否则 13）。记下充值，订单用掉 */
	private byte[] recharge(Request r) throws Exception {
		String user = user(r);
		return reply("00", HEX.formatHex(new CardHost(srv).pay(r.field[4], (req, resp) -> {
			JSONObject o = srv.rechargeOrders.get(String.valueOf(req.getAdditionalData48()));
			if (o == null || !o.getString("user").equals(user)) {
				return "25";
			}
			if (Long.parseLong(req.get(4)) != new BigDecimal(o.getString("amount")).movePointRight(2).longValue()) {
				return "13";
			}
			srv.rechargeOrders.remove(req.getAdditionalData48());
			srv.recharges.computeIfAbsent(user, k -> new CopyOnWriteArrayList<JSONObject>()).add(0, new JSONObject().put("chargeStatus", "30")
					.put("phoneNo", o.get("phoneNo")).put("createTime", now()).put("rechargeAmount", o.get("faceValue")));
			return "00";
		})));
	}

	/** 查余额（0027）：54 域答种子 cards 里该卡的余额（账户类型 10、余额类型 02、币种 156、C、12 位分） */
	private byte[] balance(Request r) throws Exception {
		return reply("00", HEX.formatHex(new CardHost(srv).pay(r.field[4], (req, resp) -> {
			JSONArray cards = srv.seed.getJSONArray("cards");
			for (int i = 0; i < cards.length(); i++) {
				if (req.get(35).startsWith(cards.getJSONObject(i).getString("pan") + "=")) {
					resp.setBalance("1002156C" + String.format("%012d", new BigDecimal(cards.getJSONObject(i).getString("balance")).movePointRight(2).longValue()));
				}
			}
			return "00";
		})));
	}
}
