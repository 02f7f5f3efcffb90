package com.jalsafen.stub;

import com.jalsafen.stub.ReplacementServer.Session;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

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
			case "/mes/cflv/cft":
				out = fees(p);
				break;
			case "/customerapp/order/getsignpic":
				signPic(x, p);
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

	/** 收款可选的费率（种子数据）：feeName、mcc，selected 为 Y 的是当前费率 */
	private String fees(Map<String, String> p) throws Exception {
		return srv.session(p.get("lk")) == null ? expired() : ok(srv.seed.getJSONArray("fees"));
	}

	/** 订单的电子签名图片（UISignPic）：头 LOGINKEY 为登录密钥，externalId 为订单号，signPicType 为 ELC（电子签名；纸质签名没有）；图片原样答出，没有时答 waitForSync */
	private void signPic(HttpExchange x, Map<String, String> p) throws Exception {
		Session s = srv.session(x.getRequestHeaders().getFirst("LOGINKEY"));
		JSONObject o = s == null ? null : srv.orders.get(String.valueOf(p.get("externalId")));
		byte[] b = o != null && o.has("sign") && "ELC".equals(p.get("signPicType")) && o.getString("user").equals(s.merchant.getString("user"))
				? HexFormat.of().parseHex(o.getString("sign")) : "waitForSync".getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(200, b.length);
		x.getResponseBody().write(b);
	}
}
