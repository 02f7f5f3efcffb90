package com.jalsafen.stub;

import com.jalsafen.stub.ReplacementServer.Session;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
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

	/** 可提现余额：成功未结算（TRADE、TRADED）的消费减去已提现 */
	private double balance(String user) throws Exception {
		double sum = -srv.withdrawn.getOrDefault(user, 0.0);
		for (JSONObject o : srv.sales.getOrDefault(user, List.of())) {
			sum += o.getString("status").matches("TRADED?") ? o.getDouble("amount") : 0;
		}
		return sum;
	}

	/**
	 * T+0 提现信息（UISubSearch）：余额、可提现与当日剩余均为 balance，另有当日的消费额。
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
		double today = 0, left = balance(user);
		for (JSONObject o : srv.sales.getOrDefault(user, List.of())) {
			today += o.getString("createTime").startsWith(LocalDate.now().toString()) ? o.getDouble("amount") : 0;
		}
		return ok(new JSONObject().put("handlerCode", "0").put("withdrawAccountInfoBean", new JSONObject()
				.put("customerName", s.merchant.getString("name")).put("balance", left).put("withDrawBalance", left)
				.put("remainBalance", left).put("todayTranSumAmount", today)));
	}

	/**
	 * T+0 提现，金额 ta：wdc 核对，wde 提现并记下。未开通答 2（记下，其后的 wdv 为开通申请）、审核中 3、
	 * 不在种子 withdraw 的单笔限额内 5、超过可提现 6；否则 0，带结算卡、手续费（按 feeRate）、实际到账和提现后余额。
	 */
	private String withdraw(Map<String, String> p, boolean take) throws Exception {
		Session s = srv.session(p.get("lk"));
		if (s == null) {
			return expired();
		}
		String user = s.merchant.getString("user"), state = srv.t0.get(user);
		JSONObject rule = srv.seed.getJSONObject("withdraw");
		double ta = Double.parseDouble(p.get("ta")), left = balance(user);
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
					.put("bankAccountNo", s.merchant.getString("accountNo")).put("bankAccountName", s.merchant.getString("accountName"))
					.put("hours", rule.getString("hours"));
		}
		return ok(r);
	}

	/** 费率规则（UISubTools → UIChangeTransFree）：种子的 fees，商户所用的（mc）标 Y；auditCount 为已变更的次数 */
	private String feeRules(Map<String, String> p) throws Exception {
		Session s = srv.session(p.get("lk"));
		if (s == null) {
			return expired();
		}
		int n = srv.feeChanges.getOrDefault(s.merchant.getString("user"), 0);
		List<String> used = List.of(s.merchant.getString("mc").split(","));
		JSONArray fees = new JSONArray(srv.seed.getJSONArray("fees").toString());
		for (int i = 0; i < fees.length(); i++) {
			fees.getJSONObject(i).put("isCustSuportFee", used.contains(fees.getJSONObject(i).getString("mcc")) ? "Y" : "N");
		}
		return ok(new JSONObject().put("feeRule", srv.seed.getString("feeRule")).put("agentMccBeans", fees)
				.put("feeAuditBean", new JSONObject().put("auditStatus", n == 0 ? "" : "SUCCESS").put("auditMeg", "").put("auditCount", n)));
	}

	/** 变更费率（UIChangeTransFree）：mcc 为选定的费率，须是种子所列，SINGLE 时只一个；已变更 3 次后不再受理。商户的 mc 随之改变 */
	private String feeChange(Map<String, String> p) throws Exception {
		Session s = srv.session(p.get("lk"));
		if (s == null) {
			return expired();
		}
		String user = s.merchant.getString("user");
		int n = srv.feeChanges.getOrDefault(user, 0);
		List<String> mcc = List.of(p.get("mcc").split(","));
		JSONArray fees = srv.seed.getJSONArray("fees");
		int known = 0;
		for (int i = 0; i < fees.length(); i++) {
			known += mcc.contains(fees.getJSONObject(i).getString("mcc")) ? 1 : 0;
		}
		if (n > 2 || known != mcc.size() || "SINGLE".equals(srv.seed.getString("feeRule")) && known != 1) {
			return ok(new JSONObject().put("handlerCode", "1").put("handlerMeg", n > 2 ? "次数超限" : "费率无效"));
		}
		s.merchant.put("mc", p.get("mcc"));
		srv.feeChanges.put(user, n + 1);
		return ok(new JSONObject().put("handlerCode", "0"));
	}

	/** 交易汇总（UITransSum）：头 LOGINKEY 为登录密钥；未撤销、未失败的消费按日汇总，新的在前 */
	private String tradeList(HttpExchange x) throws Exception {
		Session s = srv.session(x.getRequestHeaders().getFirst("LOGINKEY"));
		if (s == null) {
			return new JSONObject().put("errCode", "E0").put("errMsg", "登录已过期，请重新登录").toString();
		}
		Map<String, double[]> days = new TreeMap<String, double[]>(Comparator.reverseOrder());
		for (JSONObject o : srv.sales.getOrDefault(s.merchant.getString("user"), List.of())) {
			if (!o.getString("status").matches("REPEAL|REVERSALED|FAIL")) {
				double[] d = days.computeIfAbsent(o.getString("createTime").substring(0, 10), k -> new double[2]);
				d[0] += o.getDouble("amount");
				d[1]++;
			}
		}
		JSONArray a = new JSONArray();
		for (Map.Entry<String, double[]> e : days.entrySet()) {
			a.put(new JSONObject().put("customerNo", s.merchant.getString("cn")).put("transAmount", String.valueOf(e.getValue()[0]))
					.put("transNum", String.valueOf((int) e.getValue()[1])).put("orderTime", e.getKey())
					.put("customerName", s.merchant.getString("name")));
		}
		return new JSONObject().put("tradeList", a).toString();
	}

	/** 交易订单（UITransOrders）：头 LOGINKEY 为登录密钥；消费记录，新的在前 */
	private String orderList(HttpExchange x) throws Exception {
		Session s = srv.session(x.getRequestHeaders().getFirst("LOGINKEY"));
		if (s == null) {
			return new JSONObject().put("errCode", "E0").put("errMsg", "登录已过期，请重新登录").toString();
		}
		JSONArray a = new JSONArray();
		for (JSONObject o : srv.sales.getOrDefault(s.merchant.getString("user"), List.of())) {
			a.put(new JSONObject().put("orderId", o.getString("orderId")).put("externalId", o.getString("orderId"))
					.put("amount", o.getString("amount")).put("pan", o.getString("pan")).put("createTime", o.getString("createTime"))
					.put("status", o.getString("status")).put("customerNo", s.merchant.getString("cn"))
					.put("haveSignPic", o.optBoolean("haveSignPic")));
		}
		return new JSONObject().put("orderList", a).toString();
	}

	/** 最新版本的安装包（种子 app 的 url）：Content-Length 为登记的长度 size，再发包的字节 */
	private void apk(HttpExchange x) throws Exception {
		x.sendResponseHeaders(200, srv.seed.getJSONObject("app").getInt("size"));
		x.getResponseBody().write(srv.apk);
	}
}
