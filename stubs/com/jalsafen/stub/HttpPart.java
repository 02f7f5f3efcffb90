/*
 * Answers the app's backend calls from seed JSON and from in-memory maps on the shared
 * ReplacementServer object, not from a real service. What one request writes is seen by later
 * requests through those maps. This covers registration, passwords, bound readers, withdrawals,
 * fee changes, push accounts and phone info.
 */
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
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 替代后台的 HTTP 接口（代替代码里各 *.example 主机）。按路径分派，每个路径一个处理方法；
 * 参数取自查询串和 urlencoded 或 multipart 表单，应答为 ResponseParser 所读的 JSON。未知路径回 404。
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
			case "/mes/mbc/b":
				out = bindReader(p);
				break;
			case "/mes/bb/si":
				out = bbposInit(p);
				break;
			case "/mes/cflv/cft":
				out = fees(p);
				break;
			case "/mes/murc/svc":
				out = smsCode(p);
				break;
			case "/mes/murc/fun":
				out = findUserName(p);
				break;
			case "/mes/murc/fpw":
				out = findPassword(p);
				break;
			case "/mes/murc/cpw":
				out = changePassword(p);
				break;
			case "/mes/murc/rg":
				out = register(p);
				break;
			case "/mes/rb/rbl":
				out = ok(srv.seed.getJSONArray("banks"));
				break;
			case "/mes/murc/ct":
				out = ok(Objects.requireNonNullElse(srv.seed.getJSONObject("cities").optJSONArray(p.get("pc")), new JSONArray()));
				break;
			case "/mes/murc/abn":
				out = branches(p);
				break;
			case "/mes/murc/qpt":
				out = ok(srv.seed.getJSONArray("products"));
				break;
			case "/mes/scc/wdv":
				out = withdrawInfo(p);
				break;
			case "/mes/scc/wdc":
				out = withdraw(p, false);
				break;
			case "/mes/scc/wde":
				out = withdraw(p, true);
				break;
			case "/mes/cflv/amq":
				out = feeRules(p);
				break;
			case "/mes/cflv/ams":
				out = feeChange(p);
				break;
			case "/customerapp/order/gettradelist":
				out = tradeList(x);
				break;
			case "/customerapp/order/getorderlist":
				out = orderList(x);
				break;
			case "/customerapp/order/getsignpic":
				signPic(x, p);
				return;
			case "/wiki/app":
				out = wiki(x);
				break;
			case "/wxweb/customer/fgtpwd":
				out = page(x, "找回密码", "<p>在登录页点“忘记密码”，用注册时的手机号收取验证码，再设新的登录密码。</p>");
				break;
			case "/app/client.apk":
				apk(x);
				return;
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
		byte[] raw = x.getRequestBody().readAllBytes();
		String type = x.getRequestHeaders().getFirst("Content-Type");
		String body = new String(raw, StandardCharsets.UTF_8);
		if (type != null && type.startsWith("multipart/form-data")) {
			multipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), raw, p);
			body = "";
		}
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

	/** 商户成交的交易（orders 中 TRADE（未结算）、SUCCESS、ACCOUNT、SETTLED 的） */
	private List<JSONObject> sales(Session s) throws Exception {
		List<JSONObject> a = new ArrayList<JSONObject>();
		for (JSONObject o : srv.orders.getOrDefault(s.merchant.getString("user"), List.of())) {
			if (List.of("TRADE", "SUCCESS", "ACCOUNT", "SETTLED").contains(o.getString("orderStatus"))) {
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

	/** CommonWebShow 所开的网页：标题加正文 */
	private static String page(HttpExchange x, String title, String body) {
		x.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		return "<html><body><h3>" + title + "</h3>" + body + "</body></html>";
	}

	/** 常见问题（wiki/app）：锚点 QA00_4 为修改密码，zztx 为 T+0 自助提现说明（限额、费率、到账时间取自种子 withdraw） */
	private String wiki(HttpExchange x) throws Exception {
		JSONObject w = srv.seed.getJSONObject("withdraw");
		return page(x, "常见问题", "<h4 id=\"QA00_4\">如何修改登录密码</h4><p>登录后在商户页点“修改密码”。</p>"
				+ "<h4 id=\"zztx\">T+0自助提现说明</h4><p>单笔 " + w.get("min") + " 至 " + w.get("max") + " 元，手续费为提现金额的 "
				+ w.getDouble("feeRate") * 100 + "%，约 " + w.get("hours") + " 小时到账。</p>");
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

	/** 可提现余额：当日成交（T+1 尚未结算）的金额减去已提现 */
	private double balance(Session s) throws Exception {
		double sum = -srv.withdrawn.getOrDefault(s.merchant.getString("user"), 0.0);
		for (JSONObject o : sales(s)) {
			sum += o.getString("orderTime").startsWith(LocalDate.now().toString()) ? o.getDouble("amount") : 0;
		}
		return sum;
	}

	/**
	 * T+0 提现信息（UISubSearch）：余额、可提现与当日剩余均为 balance，另有当日成交额。
	 * 提现时已答未开通（t0 为 2）的商户再来即为开通申请：转为审核中 3，提现开关转为 2（次日生效）。
	 */
	private String withdrawInfo(Map<String, String> p) throws Exception {
		Session s = srv.session(p.get("lk"));
		if (s == null) {
			return expired();
		}
		String user = s.merchant.getString("user");
		if ("2".equals(srv.t0.get(user))) {
			srv.t0.put(user, "3");
			s.merchant.put("flag", "2");
			return ok(new JSONObject().put("handlerCode", "0").put("handlerMeg", "开通申请已受理"));
		}
		double left = balance(s);
		return ok(new JSONObject().put("handlerCode", "0").put("withdrawAccountInfoBean", new JSONObject()
				.put("customerName", s.merchant.getString("name")).put("balance", left).put("withDrawBalance", left)
				.put("remainBalance", left).put("todayTranSumAmount", left + srv.withdrawn.getOrDefault(user, 0.0))));
	}

	/**
	 * T+0 提现，金额 ta：wdc 核对，wde 提现并记下。未开通答 2（记下，其后的 wdv 为开通申请）、审核中 3、
	 * 不在种子 withdraw 的单笔限额内 5、超过可提现 6；否则 0，带首张结算卡、户名（商户名）、手续费（按 feeRate）、
	 * 实际到账和提现后余额。
	 */
	private String withdraw(Map<String, String> p, boolean take) throws Exception {
		Session s = srv.session(p.get("lk"));
		if (s == null) {
			return expired();
		}
		String user = s.merchant.getString("user"), state = srv.t0.get(user);
		JSONObject rule = srv.seed.getJSONObject("withdraw");
		double ta = Double.parseDouble(p.get("ta")), left = balance(s);
		String code = "N".equals(state) || "2".equals(state) ? "2" : "3".equals(state) ? "3"
				: ta < rule.getDouble("min") || ta > rule.getDouble("max") ? "5" : ta > left ? "6" : "0";
		JSONObject r = new JSONObject().put("handlerCode", code);
		if ("2".equals(code)) {
			srv.t0.put(user, "2");
		} else if ("0".equals(code)) {
			double fee = Math.round(ta * rule.getDouble("feeRate") * 100) / 100.0;
			if (take) {
				srv.withdrawn.merge(user, ta, Double::sum);
			}
			r.put("transAmount", ta).put("transFee", fee).put("factAmount", ta - fee).put("daywdrAmount", left - ta)
					.put("bankAccountNo", s.merchant.getJSONArray("settleAccountList").getJSONObject(0).getString("bankAccountNo"))
					.put("bankAccountName", s.merchant.getString("name")).put("hours", rule.getString("hours"));
		}
		return ok(r);
	}

	/** 费率规则（UISubTools → UIChangeTransFree）：商户的 fees（isCustSuportFee 为 Y 的是所用的），规则为种子的 feeRule；auditCount 为已变更的次数 */
	private String feeRules(Map<String, String> p) throws Exception {
		Session s = srv.session(p.get("lk"));
		if (s == null) {
			return expired();
		}
		int n = srv.feeChanges.getOrDefault(s.merchant.getString("user"), 0);
		return ok(new JSONObject().put("feeRule", srv.seed.getString("feeRule")).put("agentMccBeans", s.merchant.getJSONArray("fees"))
				.put("feeAuditBean", new JSONObject().put("auditStatus", n == 0 ? "" : "SUCCESS").put("auditMeg", "").put("auditCount", n)));
	}

	/**
	 * 变更费率（UIChangeTransFree）：mcc 为选定的费率，须都在商户的 fees 中，SINGLE 时只一个；已变更 3 次后不再受理。
	 * 选定的标为 Y、其余为 N（收银的默认费率随之改变）
	 */
	private String feeChange(Map<String, String> p) throws Exception {
		Session s = srv.session(p.get("lk"));
		if (s == null) {
			return expired();
		}
		String user = s.merchant.getString("user");
		int n = srv.feeChanges.getOrDefault(user, 0);
		List<String> mcc = List.of(p.get("mcc").split(","));
		JSONArray fees = s.merchant.getJSONArray("fees");
		int known = 0;
		for (int i = 0; i < fees.length(); i++) {
			known += mcc.contains(fees.getJSONObject(i).getString("mcc")) ? 1 : 0;
		}
		if (n > 2 || known != mcc.size() || "SINGLE".equals(srv.seed.getString("feeRule")) && known != 1) {
			return ok(new JSONObject().put("handlerCode", "1").put("handlerMeg", n > 2 ? "次数超限" : "费率无效"));
		}
		for (int i = 0; i < fees.length(); i++) {
			fees.getJSONObject(i).put("isCustSuportFee", mcc.contains(fees.getJSONObject(i).getString("mcc")) ? "Y" : "N");
		}
		srv.feeChanges.put(user, n + 1);
		return ok(new JSONObject().put("handlerCode", "0"));
	}

	/** 交易汇总（UITransSum）：成交按交易日汇总，新的在前 */
	private String tradeList(HttpExchange x) throws Exception {
		Session s = customer(x);
		if (s == null) {
			return customerExpired();
		}
		Map<String, BigDecimal[]> days = new TreeMap<String, BigDecimal[]>(Comparator.reverseOrder());
		for (JSONObject o : sales(s)) {
			BigDecimal[] d = days.computeIfAbsent(o.getString("orderTime").substring(0, 10), k -> new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO });
			d[0] = d[0].add(new BigDecimal(o.getString("amount")));
			d[1] = d[1].add(BigDecimal.ONE);
		}
		JSONArray a = new JSONArray();
		for (Map.Entry<String, BigDecimal[]> e : days.entrySet()) {
			a.put(new JSONObject().put("customerNo", s.merchant.getString("cn")).put("transAmount", e.getValue()[0].toPlainString())
					.put("transNum", e.getValue()[1].toPlainString()).put("orderTime", e.getKey())
					.put("customerName", s.merchant.getString("name")));
		}
		return new JSONObject().put("tradeList", a).toString();
	}

	/** 交易订单（UITransOrders）：所有交易，新的在前；没有的项（orderId、pan、haveSignPic）为空 */
	private String orderList(HttpExchange x) throws Exception {
		Session s = customer(x);
		if (s == null) {
			return customerExpired();
		}
		JSONArray a = new JSONArray();
		for (JSONObject o : srv.orders.getOrDefault(s.merchant.getString("user"), List.of())) {
			a.put(new JSONObject().put("orderId", o.optString("orderId")).put("externalId", o.optString("orderId"))
					.put("amount", o.getString("amount")).put("pan", o.optString("pan")).put("createTime", o.getString("orderTime"))
					.put("status", o.getString("orderStatus")).put("customerNo", s.merchant.getString("cn"))
					.put("haveSignPic", o.optBoolean("haveSignPic")));
		}
		return new JSONObject().put("orderList", a).toString();
	}

	/** 最新版本的安装包（种子 app 的 url）：Content-Length 为登记的长度 size，再发包的字节 */
	private void apk(HttpExchange x) throws Exception {
		x.sendResponseHeaders(200, srv.seed.getJSONObject("app").getInt("size"));
		x.getResponseBody().write(srv.apk);
	}

	/**
	 * multipart/form-data 表单的各部分放进 p：文本按 UTF-8 读；文件（带 filename）的内容按 ISO-8859-1
	 * 逐字节存成字符串，getBytes(ISO_8859_1) 取回原字节。同名的部分留最后一个。
	 */
	private static void multipart(String boundary, byte[] raw, Map<String, String> p) {
		for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int i = part.indexOf("\r\n\r\n");
			Matcher m = Pattern.compile("name=\"([^\"]*)\"(; filename=)?").matcher(i < 0 ? "" : part.substring(0, i));
			if (m.find()) {
				String v = part.substring(i + 4, part.length() - 2);
				p.put(m.group(1), m.group(2) != null ? v : new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	/** /mes/* 的失败应答 */
	private static String fail(String msg) throws Exception {
		return new JSONObject().put("resultCode", "01").put("resultMsg", msg).toString();
	}

	/** 短信验证码：不真发短信，6 位随机数按手机号记下并打印；应答也带上（RegisterStep3 在本机核对） */
	private String smsCode(Map<String, String> p) throws Exception {
		String pn = p.get("pn");
		if (pn == null || !pn.matches("1\\d{10}")) {
			return fail("手机号不正确");
		}
		String code = String.format("%06d", new Random().nextInt(1000000));
		srv.smsCodes.put(pn, code);
		System.out.println("短信验证码 " + pn + ": " + code);
		return ok(new JSONObject().put("verifyCode", code));
	}

	/** 手机号 pn 的验证码 vc 相符（用过即作废）时，该手机号注册的商户；给了用户名 un 时还须是该用户 */
	private JSONObject byPhone(Map<String, String> p) throws Exception {
		if (p.get("pn") == null || !srv.smsCodes.remove(p.get("pn"), p.get("vc"))) {
			return null;
		}
		for (JSONObject m : srv.merchants.values()) {
			if (p.get("pn").equals(m.optString("pn")) && (p.get("un") == null || p.get("un").equals(m.getString("user")))) {
				return m;
			}
		}
		return null;
	}

	/** 找回用户名（UIFindUserName）：pn、vc */
	private String findUserName(Map<String, String> p) throws Exception {
		JSONObject m = byPhone(p);
		return m == null ? fail("验证码错误或手机号未注册") : ok(new JSONObject().put("un", m.getString("user")));
	}

	/** 找回密码（UIFindPwd）：un、pn、vc 相符时登录密码改为 lp（MD5） */
	private String findPassword(Map<String, String> p) throws Exception {
		JSONObject m = byPhone(p);
		if (m == null) {
			return fail("验证码错误或用户名与手机号不符");
		}
		m.put("lp", p.get("lp"));
		return ok(new JSONObject());
	}

	/** 修改密码（UIChgPwd，已核对原密码）：登录密钥 lk 的商户的登录密码改为 lp（MD5） */
	private String changePassword(Map<String, String> p) throws Exception {
		Session s = srv.session(p.get("lk"));
		if (s == null) {
			return expired();
		}
		s.merchant.put("lp", p.get("lp"));
		return ok(new JSONObject());
	}

	/**
	 * 注册（RegisterStep3 的 multipart 表单）：用户名 IDUN、登录密码 lp（MD5）、手机号 pn 和照片 IDF、IDB、IDH
	 * 齐全且用户名未被占用时存下商户，另发商户号与操作员号，未绑定刷卡器；表单的文本项全部留在 registration 里
	 */
	private String register(Map<String, String> p) throws Exception {
		Map<String, byte[]> pics = new HashMap<String, byte[]>();
		for (String k : new String[] { "IDUN", "lp", "pn", "IDF", "IDB", "IDH" }) {
			if (p.get(k) == null || p.get(k).isEmpty()) {
				return fail("注册资料不全");
			}
			if (k.matches("ID[FBH]")) {
				pics.put(k, p.remove(k).getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		int n = srv.merchants.size() + 1;
		JSONObject m = new JSONObject().put("user", p.get("IDUN")).put("lp", p.get("lp")).put("pn", p.get("pn"))
				.put("cn", String.format("M%012d", n)).put("oc", String.format("%06d", n)).put("bf", "N").put("mc", "")
				.put("ptl", "").put("flag", "0").put("registration", new JSONObject(p));
		if (srv.merchants.putIfAbsent(p.get("IDUN"), m) != null) {
			return fail("用户名已被注册");
		}
		srv.photos.put(p.get("IDUN"), pics);
		return ok(new JSONObject());
	}

	/** 开户支行（RegisterStep2）：银行 bc、城市 cc 下名称含关键字 bn 的支行 */
	private String branches(Map<String, String> p) throws Exception {
		JSONArray all = srv.seed.getJSONArray("branches"), a = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject b = all.getJSONObject(i);
			if (b.getString("bankCode").equals(p.get("bc")) && b.getString("cityCode").equals(p.get("cc"))
					&& b.getString("name").contains(p.get("bn"))) {
				a.put(b);
			}
		}
		return ok(a);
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

	/**
	 * 订单的电子签名图片（UISignPic）：头 LOGINKEY 为登录密钥，externalId 为订单的 orderId，signPicType 为 ELC
	 * （电子签名；纸质签名没有）；图片原样答出，没有时答 waitForSync
	 */
	private void signPic(HttpExchange x, Map<String, String> p) throws Exception {
		Session s = customer(x);
		JSONObject o = s == null ? null : CardHost.order(srv, "orderId", String.valueOf(p.get("externalId")));
		byte[] b = o != null && o.has("sign") && "ELC".equals(p.get("signPicType")) && o.getString("user")
				.equals(s.merchant.getString("user")) ? HexFormat.of().parseHex(o.getString("sign"))
				: "waitForSync".getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(200, b.length);
		x.getResponseBody().write(b);
	}
}
