package com.jalsafen.stub;

import com.jalsafen.stub.ReplacementServer.Session;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 替代后台的 HTTP 接口（代替代码里各 *.example 主机）。按路径分派，每个路径一个处理方法；
 * 参数取自查询串和 urlencoded 表单，应答为 ResponseParser 所读的 JSON。未知路径回 404。
 */
final class HttpPart implements HttpHandler {

	private final ReplacementServer srv;

	HttpPart(ReplacementServer srv) {
		this.srv = srv;
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		try {
			Map<String, String> p = form(x);
			String out;
			switch (x.getRequestURI().getPath()) {
			case "/mes/scc/os":
				out = flag(p);
				break;
			case "/mes/emc/c":
				out = exceptionMessages(p);
				break;
			case "/customerapp/payback/paybacklist":
				out = paybackList(x, p);
				break;
			case "/mes/rlc/as":
				out = raiseLimitState(p);
				break;
			case "/mes/rlc/ap":
				out = raiseLimitApply(p);
				break;
			case "/customerapp/user/getindexinfo":
				out = indexInfo(x);
				break;
			case "/customerapp/settle/getsettlebilllist":
				out = settleBills(x, p);
				break;
			case "/customerapp/notice/getbulletinlist":
				out = bulletinList(x);
				break;
			case "/customerapp/notice/getbulletininfo":
				out = bulletinInfo(x, p);
				break;
			case "/customerapp/pos/getshopposinfo":
				out = shopPos(x);
				break;
			case "/customerapp/settle/getsettleaccountinfolist":
				out = settleAccounts(x);
				break;
			case "/customerapp/cfg/setphoneinfo":
				out = phoneInfo(x, p);
				break;
			case "/mes/xpc/xpr":
				out = pushRegister(p);
				break;
			case "/mes/masc/sm":
				out = me11Statistic(p);
				break;
			case "/mes/cflv/cft":
				out = fees(p);
				break;
			case "/mes/mbc/b":
				out = bindReader(p);
				break;
			case "/mes/bb/si":
				out = bbposInit(p);
				break;
			default:
				x.sendResponseHeaders(404, -1);
				return;
			}
			byte[] b = out.getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
		} catch (Exception e) {
			x.sendResponseHeaders(500, -1);
		} finally {
			x.close();
		}
	}

	private static Map<String, String> form(HttpExchange x) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		String q = x.getRequestURI().getRawQuery();
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String kv : ((q == null ? "" : q) + "&" + body).split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	/** /mes/* 的成功应答 */
	private static String ok(Object result) throws Exception {
		return new JSONObject().put("resultCode", "00").put("resultMsg", "成功").put("result", result).toString();
	}

	/** 登录密钥 lk 无效或已过期：E0（parseFlagResult 也要读到 result 对象） */
	private static String expired() throws Exception {
		return new JSONObject().put("resultCode", "E0").put("resultMsg", "登录已过期，请重新登录")
				.put("result", new JSONObject()).toString();
	}

	/** 提现开关：商户的 flag */
	private String flag(Map<String, String> p) throws Exception {
		Session s = srv.session(p.get("lk"));
		return s == null ? expired() : ok(new JSONObject().put("flag", s.merchant.getString("flag")));
	}

	/** 异常提示列表（种子数据） */
	private String exceptionMessages(Map<String, String> p) throws Exception {
		return srv.session(p.get("lk")) == null ? expired() : ok(srv.seed.getJSONArray("exceptionMessages"));
	}

	/** 信用卡还款记录（UICCPB）：头 LOGINKEY 为登录密钥；给了 id 时只取比它旧的，至多 length 条 */
	private String paybackList(HttpExchange x, Map<String, String> p) throws Exception {
		Session s = srv.session(x.getRequestHeaders().getFirst("LOGINKEY"));
		if (s == null) {
			return new JSONObject().put("errCode", "E0").put("errMsg", "登录已过期，请重新登录").toString();
		}
		JSONArray a = new JSONArray();
		boolean older = p.get("id") == null;
		for (JSONObject o : srv.paybacks.getOrDefault(s.merchant.getString("user"), List.of())) {
			if (older && a.length() < Integer.parseInt(p.get("length"))) {
				a.put(o);
			}
			older |= o.getString("id").equals(p.get("id"));
		}
		return new JSONObject().put("paybackList", a).toString();
	}

	/** 提额状态（IshuaFunc）：纯文本，未申请为 03，登录密钥无效为 E0 */
	private String raiseLimitState(Map<String, String> p) throws Exception {
		Session s = srv.session(p.get("loginKey"));
		return s == null ? "E0" : srv.raiseLimits.getOrDefault(s.merchant.getString("user"), "03");
	}

	/** 提额申请（RaiseLimitRequest）：照片 IDF、IDB、IDH 齐全时记下申请，状态转为审核中 E2 */
	private String raiseLimitApply(Map<String, String> p) throws Exception {
		Session s = srv.session(p.get("loginKey"));
		if (s == null) {
			return "E0";
		}
		if (!p.containsKey("IDF") || !p.containsKey("IDB") || !p.containsKey("IDH")) {
			return "01";
		}
		srv.raiseLimits.put(s.merchant.getString("user"), "E2");
		return "00";
	}

	/** customerapp/* 的登录会话：头 LOGINKEY 为登录密钥 */
	private Session customer(HttpExchange x) {
		return srv.session(x.getRequestHeaders().getFirst("LOGINKEY"));
	}

	/** customerapp/* 登录密钥无效或已过期 */
	private static String customerExpired() throws Exception {
		return new JSONObject().put("errCode", "E0").put("errMsg", "登录已过期，请重新登录").toString();
	}

	/** 商户成交的交易（orders 中 SUCCESS、ACCOUNT、SETTLED 的） */
	private List<JSONObject> sales(Session s) throws Exception {
		List<JSONObject> a = new ArrayList<JSONObject>();
		for (JSONObject o : srv.orders.getOrDefault(s.merchant.getString("user"), List.of())) {
			if (List.of("SUCCESS", "ACCOUNT", "SETTLED").contains(o.getString("orderStatus"))) {
				a.add(o);
			}
		}
		return a;
	}

	/**
	 * 结算单：成交按交易日每日一单，新的在前；当日的待结算（T+1），之前的已结算。手续费按商户的 feeRate
	 * （无则为 0）计，划款金额为结算金额减手续费；totalResult 为结算单总数
	 */
	private List<JSONObject> bills(Session s) throws Exception {
		Map<String, BigDecimal> days = new TreeMap<String, BigDecimal>(Comparator.reverseOrder());
		for (JSONObject o : sales(s)) {
			days.merge(o.getString("orderTime").substring(0, 10), new BigDecimal(o.getString("amount")), BigDecimal::add);
		}
		BigDecimal rate = new BigDecimal(s.merchant.optString("feeRate", "0"));
		List<JSONObject> a = new ArrayList<JSONObject>();
		for (Map.Entry<String, BigDecimal> d : days.entrySet()) {
			BigDecimal fee = d.getValue().multiply(rate).setScale(2, RoundingMode.HALF_UP);
			a.add(new JSONObject().put("settleId", "S" + d.getKey().replace("-", "")).put("settleDate", d.getKey())
					.put("settleAmount", d.getValue().toPlainString()).put("settleFee", fee.toPlainString())
					.put("remitAmount", d.getValue().subtract(fee).toPlainString())
					.put("settleStatus", d.getKey().equals(LocalDate.now().toString()) ? "待结算" : "已结算")
					.put("totalResult", String.valueOf(days.size())));
		}
		return a;
	}

	/** 首页汇总（UINavi、UIMyAccount）：当日成交笔数与金额（T+1 结算，即未结算金额）、最近一次已结算的结算单、最近 5 笔成交 */
	private String indexInfo(HttpExchange x) throws Exception {
		Session s = customer(x);
		if (s == null) {
			return customerExpired();
		}
		String today = LocalDate.now().toString();
		BigDecimal sum = new BigDecimal("0.00");
		int n = 0;
		JSONArray recent = new JSONArray();
		for (JSONObject o : sales(s)) {
			if (o.getString("orderTime").startsWith(today)) {
				sum = sum.add(new BigDecimal(o.getString("amount")));
				n++;
			}
			if (recent.length() < 5) {
				recent.put(new JSONObject().put("orderAmount", o.get("amount")).put("createTime", o.get("orderTime"))
						.put("status", o.get("orderStatus")));
			}
		}
		JSONObject last = null;
		for (JSONObject b : bills(s)) {
			last = last == null && "已结算".equals(b.getString("settleStatus")) ? b : last;
		}
		return new JSONObject().put("customerShortName", s.merchant.optString("name", s.merchant.getString("user")))
				.put("customerNo", s.merchant.getString("cn")).put("unsettledAmount", sum.toPlainString())
				.put("transAmount", sum.toPlainString()).put("transNum", String.valueOf(n))
				.put("settleInfo", last == null ? "暂无结算" : last.getString("settleDate") + " 已结算 " + last.getString("remitAmount") + " 元")
				.put("settleDate", last == null ? "" : last.getString("settleDate")).put("orderList", recent).toString();
	}

	/** 结算单一页（UIPayment）：pageIndex 从 0 起，每页 pageSize 条 */
	private String settleBills(HttpExchange x, Map<String, String> p) throws Exception {
		Session s = customer(x);
		if (s == null) {
			return customerExpired();
		}
		List<JSONObject> all = bills(s);
		int size = Integer.parseInt(p.get("pageSize")), from = Math.min(all.size(), Integer.parseInt(p.get("pageIndex")) * size);
		return new JSONObject().put("settleList", new JSONArray(all.subList(from, Math.min(all.size(), from + size)))).toString();
	}

	/** 公告列表（UINotice、GongGaoService）：种子 bulletins 中当日在有效期内的 */
	private String bulletinList(HttpExchange x) throws Exception {
		if (customer(x) == null) {
			return customerExpired();
		}
		String today = LocalDate.now().toString();
		JSONArray all = srv.seed.getJSONArray("bulletins"), a = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject b = all.getJSONObject(i);
			if (today.compareTo(b.getString("effTime")) >= 0 && today.compareTo(b.getString("extTime")) <= 0) {
				a.put(new JSONObject().put("bulletinId", b.get("bulletinId")).put("title", b.get("title"))
						.put("effTime", b.get("effTime")).put("extTime", b.get("extTime")));
			}
		}
		return new JSONObject().put("bulletinList", a).toString();
	}

	/** 公告页（WebView 打开）：按 bulletinId 取种子公告，答 HTML */
	private String bulletinInfo(HttpExchange x, Map<String, String> p) throws Exception {
		x.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		JSONArray all = srv.seed.getJSONArray("bulletins");
		for (int i = 0; customer(x) != null && i < all.length(); i++) {
			JSONObject b = all.getJSONObject(i);
			if (b.getString("bulletinId").equals(p.get("bulletinId"))) {
				return "<html><body><h3>" + b.getString("title") + "</h3><p>" + b.getString("content") + "</p></body></html>";
			}
		}
		return "<html><body>公告不存在或登录已过期</body></html>";
	}

	/** 商户的机具（UIOwnDev）：种子商户的 posList 加上运行中绑定的 */
	private String shopPos(HttpExchange x) throws Exception {
		Session s = customer(x);
		if (s == null) {
			return customerExpired();
		}
		JSONArray a = new JSONArray(s.merchant.optString("posList", "[]"));
		for (JSONObject d : srv.devices.getOrDefault(s.merchant.getString("user"), List.of())) {
			a.put(d);
		}
		return new JSONObject().put("posList", a).toString();
	}

	/** 结算卡（UISettleCard）：商户的 settleAccountList */
	private String settleAccounts(HttpExchange x) throws Exception {
		Session s = customer(x);
		return s == null ? customerExpired()
				: new JSONObject().put("settleAccountList", new JSONArray(s.merchant.optString("settleAccountList", "[]"))).toString();
	}

	/** 手机信息（DevStatcSrvc）：商户号须为本商户的，记下所报各项 */
	private String phoneInfo(HttpExchange x, Map<String, String> p) throws Exception {
		Session s = customer(x);
		if (s == null) {
			return customerExpired();
		}
		if (!s.merchant.getString("cn").equals(p.get("customerNo"))) {
			return new JSONObject().put("result", "FAIL").put("reason", "商户号不符").toString();
		}
		srv.phones.put(s.merchant.getString("user"), new JSONObject(p));
		return new JSONObject().put("result", "SUCCESS").toString();
	}

	/** 推送账号登记（XMPPRegistService）：记下商户手机的 XMPP 用户名 di */
	private String pushRegister(Map<String, String> p) throws Exception {
		Session s = srv.session(p.get("lk"));
		if (s == null) {
			return expired();
		}
		if (p.get("di") == null || p.get("di").isEmpty()) {
			return new JSONObject().put("resultCode", "01").put("resultMsg", "推送账号为空").toString();
		}
		srv.pushAccounts.put(s.merchant.getString("user"), p.get("di"));
		return ok(new JSONObject());
	}

	/** ME11 音频通讯统计（ME11StatisticService）：按手机识别码 di 累计各次数 */
	private String me11Statistic(Map<String, String> p) throws Exception {
		JSONObject t = srv.me11Stats.computeIfAbsent(p.get("di"), k -> new JSONObject());
		for (String k : new String[] { "rc", "rfc", "sc", "sfc" }) {
			t.put(k, t.optInt(k) + Integer.parseInt(p.get(k)));
		}
		return ok(t);
	}

	/** 收款可选的费率（UISubTools 收银）：商户的 fees，项为 feeName、mcc、isCustSuportFee（Y 为默认选中） */
	private String fees(Map<String, String> p) throws Exception {
		Session s = srv.session(p.get("lk"));
		return s == null ? expired() : ok(new JSONArray(s.merchant.optString("fees", "[]")));
	}

	/** 绑定刷卡器（BindDevice）：s 为序列号。已绑给别的商户为 01；否则记下，商户的 bf 转为 Y（再登录时不提示绑定） */
	private String bindReader(Map<String, String> p) throws Exception {
		Session s = srv.session(p.get("lk"));
		if (s == null) {
			return expired();
		}
		String owner = srv.boundReaders.putIfAbsent(p.get("s"), s.merchant.getString("user"));
		if (owner != null && !owner.equals(s.merchant.getString("user"))) {
			return new JSONObject().put("resultCode", "01").put("resultMsg", "该刷卡器已被其他商户绑定").toString();
		}
		s.merchant.put("bf", "Y");
		return ok(new JSONObject());
	}

	/** BBPOS 刷卡器初始化（InitializationBBPOS_BT、InitializationBBPOS）：s 为序列号，答终端号 posCati、商户号 shopNo */
	private String bbposInit(Map<String, String> p) throws Exception {
		Session s = srv.session(p.get("lk"));
		if (s == null) {
			return expired();
		}
		JSONObject t = srv.terminal(s, p.get("s"));
		return ok(new JSONObject().put("posCati", t.get("terminalCode")).put("shopNo", t.get("shopCode")));
	}
}
