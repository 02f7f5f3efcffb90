package com.jalsafen.utils.net.http;

import com.jalsafen.utils.core.util.AmountUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpClient {

	/**
	 * 以表单 POST 参数，loginKey 放在 LOGINKEY 头中，返回应答文本。设置了 ydzf.http.base 时，
	 * 请求发往该地址，路径与参数不变。无网络或超时为 36，非 200 应答为 35。
	 */
	public static String post(Map<String, String> params, String loginKey, String url) throws ApiException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(redirect(url)).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestProperty("LOGINKEY", loginKey);
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> e : params == null ? new HashMap<String, String>().entrySet() : params.entrySet()) {
				form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
			conn.getOutputStream().write(form.toString().getBytes("UTF-8"));
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new ApiException(35);
			}
			return new String(AmountUtil.readBytes(conn.getInputStream()), "UTF-8");
		} catch (IOException e) {
			throw new ApiException(36);
		}
	}

	public static String redirect(String url) throws IOException {
		String base = System.getProperty("ydzf.http.base");
		return base == null ? url : base + new URL(url).getFile() + (url.contains("#") ? url.substring(url.indexOf('#')) : "");
	}

	/** 同 post，应答不转成文本，按原样的字节流返回（签名图片等）。 */
	public static InputStream postForStream(Map<String, String> params, String loginKey, String url)
			throws ApiException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(redirect(url)).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestProperty("LOGINKEY", loginKey);
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> e : params.entrySet()) {
				form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
			conn.getOutputStream().write(form.toString().getBytes("UTF-8"));
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new ApiException(35);
			}
			return conn.getInputStream();
		} catch (IOException e) {
			throw new ApiException(36);
		}
	}
}
