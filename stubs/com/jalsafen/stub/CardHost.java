package com.jalsafen.stub;

import com.jalsafen.utils.iso8583.Iso8583Packer;
import com.jalsafen.utils.iso8583.Iso8583Request;
import com.jalsafen.utils.iso8583.Iso8583Unpacker;
import com.jalsafen.utils.iso8583.MacCallback;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.ISO8583Code;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.util.HexUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 替代后台的银联 8583 交易主机：0003 的消费、撤销、结算、签到和 0010 的签名上传。报文用应用自己的
 * Iso8583Unpacker / Iso8583Packer 读写，应答的消息类型码同请求。终端按 41 域在 terminals 里找；有 MAC 密钥的
 * 终端，消费、撤销、结算须带 64 域 MAC，用该密钥按银联 ECB 算法核对（不符答 A0），应答也带用它算的 MAC；有 PIN
 * 密钥的终端，PIN 块与用它加密的种子 cards 中该卡的密码比对（卡不认识 14，密码不对 55）。没有工作密钥的终端
 * （BBPOS 刷卡器不装密钥）两样都不核对。消费记在商户的 orders 最前，批次为终端当前批次；撤销按 37 域找原交易、核对 61 域的原批次号与流水号（不符答 25），把订单标为
 * REPEAL，已撤销或已结算的答 12；结算核对本批次待结算的笔数金额（不平答 95），把订单标为 SETTLED、终端批次号加 1；
 * 签到换发工作密钥（MAC 密钥在前、PIN 密钥在后）并告知当前批次号。
 */
final class CardHost {
	private final ReplacementServer srv;

	CardHost(ReplacementServer srv) {
		this.srv = srv;
	}

	/** 一笔 8583 交易，user 为登录的商户；返回应答报文 */
	byte[] trans(String user, byte[] msg) throws Exception {
		UnionPayBean req = Iso8583Unpacker.unpack(msg, null);
		JSONObject t = null;
		for (JSONObject v : srv.terminals.values()) {
			t = v.optString("terminalCode").equals(req.get(41)) ? v : t;
		}
		boolean signIn = "0800".equals(req.get(0));
		MacCallback mac = t == null || signIn ? null : mac(t.optString("macKey"));
		UnionPayBean resp = new UnionPayBean();
		resp.setSystemsTraceAuditNumber(req.get(11));
		resp.setCardAcceptorTerminalId(req.get(41));
		resp.setCardAcceptorId(req.get(42));
		resp.setBatchNo(req.getBatchNo());
		String code;
		if (t == null) {
			code = "03";
		} else if (signIn) {
			code = signIn(t, resp);
		} else if (mac != null && (req.get(64) == null || !macOk(msg, mac))) {
			code = "A0";
			mac = null;
		} else if ("0500".equals(req.get(0))) {
			code = settle(t, req, resp);
		} else if ("200000".equals(req.get(3))) {
			code = repeal(t, req, resp);
		} else {
			code = sale(user, t, req, resp);
		}
		if (req.get(4) != null) {
			resp.setAmount(req.get(4));
		}
		return pack(req, resp, code, mac);
	}

	/** 签名上传：37 域的订单存下 62 域的图片 */
	byte[] signPic(byte[] msg) throws Exception {
		UnionPayBean req = Iso8583Unpacker.unpack(msg, null);
		UnionPayBean resp = new UnionPayBean();
		resp.setRetrievalReferenceNumber(req.getRetrievalReferenceNumber());
		JSONObject o = order(srv, "orderNo", String.valueOf(req.getRetrievalReferenceNumber()).trim());
		if (o != null && req.getSwitchingData() != null) {
			o.put("sign", req.getSwitchingData()).put("signStatus", "Y").put("haveSignPic", true);
		}
		return pack(req, resp, o == null ? "25" : "00", null);
	}

	/** 各商户的订单中 field 为 value 的一笔，没有为 null */
	static JSONObject order(ReplacementServer srv, String field, String value) {
		for (List<JSONObject> list : srv.orders.values()) {
			for (JSONObject o : list) {
				if (o.optString(field).equals(value)) {
					return o;
				}
			}
		}
		return null;
	}

	/** 该终端该批次待结算（TRADE）的订单 */
	static boolean waiting(JSONObject o, String terminal, String batch) {
		return o.optString("terminalCode").equals(terminal) && o.optString("batchNo").equals(batch)
				&& "TRADE".equals(o.optString("orderStatus"));
	}

	static long cents(JSONObject o) {
		return new BigDecimal(o.optString("amount")).movePointRight(2).longValue();
	}

	private String sale(String user, JSONObject t, UnionPayBean req, UnionPayBean resp) throws Exception {
		String pan = pan(req);
		String code = pin(t, req, pan);
		long cents = Long.parseLong(req.get(4));
		if (code != null || cents == 0) {
			return code != null ? code : "13";
		}
		int n = 1;
		for (List<JSONObject> list : srv.orders.values()) {
			n += list.size();
		}
		String rrn = new SimpleDateFormat("HHmmss").format(new Date()) + String.format("%06d", n);
		String masked = pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
		srv.orders.computeIfAbsent(user, k -> new CopyOnWriteArrayList<JSONObject>()).add(0, new JSONObject()
				.put("user", user).put("terminalCode", req.get(41)).put("orderId", String.valueOf(n)).put("orderNo", rrn)
				.put("amount", BigDecimal.valueOf(cents, 2).toPlainString()).put("cardNo", masked).put("pan", masked)
				.put("realCardNo", pan).put("orderTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
				.put("orderStatus", "TRADE").put("batchNo", t.optString("batchNo", req.getBatchNo()))
				.put("traceNo", req.get(11)).put("signStatus", "N").put("haveSignPic", false));
		resp.setRetrievalReferenceNumber(rrn);
		return "00";
	}

	private String repeal(JSONObject t, UnionPayBean req, UnionPayBean resp) throws Exception {
		resp.setRetrievalReferenceNumber(req.getRetrievalReferenceNumber());
		JSONObject o = order(srv, "orderNo", String.valueOf(req.getRetrievalReferenceNumber()).trim());
		if (o == null || !o.getString("terminalCode").equals(req.get(41))
				|| !(o.getString("batchNo") + o.getString("traceNo")).equals(req.get(61))) {
			return "25";
		}
		String pan = pan(req);
		String code = !"TRADE".equals(o.getString("orderStatus")) ? "12"
				: !pan.equals(o.getString("realCardNo")) ? "14" : pin(t, req, pan);
		if (code == null && Long.parseLong(req.get(4)) != cents(o)) {
			code = "13";
		}
		if (code == null) {
			o.put("orderStatus", "REPEAL");
		}
		return code == null ? "00" : code;
	}

	private String settle(JSONObject t, UnionPayBean req, UnionPayBean resp) throws Exception {
		long sum = 0;
		int n = 0;
		for (JSONObject o : srv.orders.getOrDefault(t.optString("user"), List.of())) {
			if (waiting(o, req.get(41), req.getBatchNo())) {
				sum += cents(o);
				n++;
			}
		}
		String f48 = String.valueOf(req.getAdditionalData48());
		String totals = String.format("%012d%03d", sum, n);
		boolean even = f48.startsWith(totals);
		resp.setAdditionalData48(totals + (even ? "0" : "2"));
		if (!even) {
			return "95";
		}
		for (JSONObject o : srv.orders.getOrDefault(t.optString("user"), List.of())) {
			if (waiting(o, req.get(41), req.getBatchNo())) {
				o.put("orderStatus", "SETTLED");
			}
		}
		t.put("batchNo", String.format("%06d", Integer.parseInt(req.getBatchNo()) + 1));
		return "00";
	}

	private static String signIn(JSONObject t, UnionPayBean resp) throws Exception {
		byte[] k = new byte[32];
		new SecureRandom().nextBytes(k);
		String keys = HexUtil.bytesToHex(k);
		t.put("macKey", keys.substring(0, 32)).put("pinKey", keys.substring(32));
		resp.setSwitchingData(keys);
		resp.setBatchNo(t.optString("batchNo", resp.getBatchNo()));
		resp.setNetMngInfoCode("001");
		return "00";
	}

	/** 卡号：2 域，没有时取二磁道等号前 */
	private static String pan(UnionPayBean req) {
		return req.get(2) != null ? req.get(2) : req.get(35).substring(0, req.get(35).indexOf('='));
	}

	/** 按种子卡的密码核对 52 域：通过为 null */
	private String pin(JSONObject t, UnionPayBean req, String pan) throws Exception {
		JSONArray cards = srv.seed.getJSONArray("cards");
		for (int i = 0; i < cards.length(); i++) {
			if (pan.equals(cards.getJSONObject(i).getString("pan"))) {
				String pin = cards.getJSONObject(i).getString("pin");
				String block = (String.format("%02d", pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
				block = HexUtil.bytesToHex(HexUtil.xor("0000" + pan.substring(pan.length() - 13, pan.length() - 1), block));
				return t.optString("pinKey").isEmpty() || req.get(52) != null && req.get(52).equalsIgnoreCase(
						HexUtil.bytesToHex(HexUtil.encrypt(t.optString("pinKey"), block))) ? null : "55";
			}
		}
		return "14";
	}

	private static boolean macOk(byte[] msg, MacCallback mac) {
		try {
			Iso8583Unpacker.unpack(msg, mac);
			return true;
		} catch (MacException e) {
			return false;
		}
	}

	/** 刷卡器的银联 ECB MAC：MAC 块的十六进制前半经密钥加密、与后半异或、再加密；无密钥为 null */
	private static MacCallback mac(final String key) {
		return key.isEmpty() ? null : new MacCallback() {
			@Override
			public String getMac(String block) {
				try {
					byte[] h = block.getBytes(StandardCharsets.US_ASCII);
					byte[] e = HexUtil.encrypt(key, HexUtil.bytesToHex(Arrays.copyOf(h, 8)));
					return HexUtil.bytesToHex(HexUtil.encrypt(key, HexUtil.bytesToHex(
							HexUtil.xor(Arrays.copyOfRange(h, 8, 16), e))));
				} catch (GeneralSecurityException ex) {
					return null;
				}
			}
		};
	}

	private static byte[] pack(UnionPayBean req, UnionPayBean resp, String code, MacCallback mac) throws Exception {
		resp.setResponseCode(code);
		resp.setMsgTypeCode(req.get(60) == null ? null : req.get(60).substring(0, 2));
		Iso8583Request out = new Iso8583Request();
		for (ISO8583Code c : ISO8583Code.values()) {
			if (c.mti.equals(req.get(0))) {
				out.setTransType(c);
				break;
			}
		}
		out.setBean(resp);
		return Iso8583Packer.pack(out, mac);
	}

	/**
	 * 刷卡付款（0021 信用卡还款、0032 手机充值、0027 查余额）：终端、MAC、密码的核对同消费，不记入订单；
	 * 核对通过后由 business 记下这笔业务、填应答并给出应答码。返回应答报文
	 */
	byte[] pay(byte[] msg, Business business) throws Exception {
		UnionPayBean req = Iso8583Unpacker.unpack(msg, null);
		JSONObject t = null;
		for (JSONObject v : srv.terminals.values()) {
			t = v.optString("terminalCode").equals(req.get(41)) ? v : t;
		}
		MacCallback mac = t == null ? null : mac(t.optString("macKey"));
		UnionPayBean resp = new UnionPayBean();
		resp.setSystemsTraceAuditNumber(req.get(11));
		resp.setCardAcceptorTerminalId(req.get(41));
		resp.setBatchNo(req.getBatchNo());
		String code = t == null ? "03" : mac != null && (req.get(64) == null || !macOk(msg, mac)) ? "A0" : pin(t, req, pan(req));
		code = code != null ? code : business.apply(req, resp);
		if (req.get(4) != null) {
			resp.setAmount(req.get(4));
		}
		return pack(req, resp, code, "A0".equals(code) ? null : mac);
	}

	/** 核对通过的一笔刷卡付款：记下业务、填应答，返回应答码 */
	interface Business {
		String apply(UnionPayBean req, UnionPayBean resp) throws Exception;
	}
}
