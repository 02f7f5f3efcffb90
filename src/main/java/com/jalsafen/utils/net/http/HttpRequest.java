package com.jalsafen.utils.net.http;

import com.jalsafen.utils.core.util.AmountUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 以 multipart/form-data POST 文本参数与文件（注册时的身份证照片等）。地址经 HttpClient.redirect，
 * 设置了 ydzf.http.base 时发往该地址。不抛异常：超时应答码为 504，其它网络错误为 0。
 */
public class HttpRequest {
	private final String url;
	private final String userAgent;
	private List<RequestParam> formParams = new ArrayList<RequestParam>();
	private Map<String, String> fileParams = new HashMap<String, String>();
	private Map<String, String> headers = new HashMap<String, String>();

	public HttpRequest(String url, String userAgent) {
		this.url = url;
		this.userAgent = userAgent;
	}

	public class RequestParam {
		private final String name;
		private final String value;

		public RequestParam(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	public static class HttpResponse {
		public int statusCode;
		public String body;
	}

	public void setFormParams(List<RequestParam> params) {
		formParams = params;
	}

	/** 参数名 → 文件路径 */
	public void setFileParams(Map<String, String> files) {
		fileParams = files;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public HttpResponse execute() {
		HttpResponse response = new HttpResponse();
		String boundary = "----ydzf" + System.currentTimeMillis();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(HttpClient.redirect(url)).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setRequestProperty("User-Agent", userAgent);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			for (Map.Entry<String, String> h : headers.entrySet())
				conn.setRequestProperty(h.getKey(), h.getValue());
			try (OutputStream out = conn.getOutputStream()) {
				for (RequestParam p : formParams)
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.name + "\"\r\n\r\n"
							+ (p.value == null ? "" : p.value) + "\r\n").getBytes("UTF-8"));
				for (Map.Entry<String, String> f : fileParams.entrySet()) {
					File file = new File(f.getValue());
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey() + "\"; filename=\""
							+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
					try (InputStream in = new FileInputStream(file)) {
						out.write(AmountUtil.readBytes(in));
					}
					out.write("\r\n".getBytes("UTF-8"));
				}
				out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			}
			response.statusCode = conn.getResponseCode();
			InputStream in = response.statusCode < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null)
				response.body = new String(AmountUtil.readBytes(in), "UTF-8");
		} catch (SocketTimeoutException e) {
			response.statusCode = HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
		} catch (IOException e) {
			response.statusCode = 0;
		}
		return response;
	}
}
