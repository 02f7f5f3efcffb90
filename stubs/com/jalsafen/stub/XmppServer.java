/*
 * Runs as a daemon thread that accepts loopback connections, one thread per client, and parses
 * each connection as one continuous XML pull stream. A successful PLAIN login sets auth, which
 * changes the features offered when the client reopens the stream and permits binding. Binding
 * records the socket in online, which push and drop then use.
 */
package com.jalsafen.stub;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 替代推送服务器（XMPP，无法获得）。随 ReplacementServer 在 127.0.0.1 的空闲端口上启动，并设置
 * ydzf.xmpp.host / ydzf.xmpp.port 让 XmppConnection 连到这里。它开流、注册账号（jabber:iq:register）、
 * 登录（SASL PLAIN）、绑定资源，其他请求（session 等）回空结果；push 给在线用户发通知 IQ
 * （androidpn:iq:notification），acks 记下客户端的回执。账号保存在内存中。
 */
public final class XmppServer extends Thread {

	final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	/** 账号：用户名 -> 密码 */
	private final Map<String, String> users = new ConcurrentHashMap<String, String>();
	/** 在线用户：用户名 -> 连接 */
	private final Map<String, Socket> online = new ConcurrentHashMap<String, Socket>();
	private final AtomicInteger ids = new AtomicInteger();
	/** 客户端回执过的通知 id */
	public final Set<String> acks = ConcurrentHashMap.newKeySet();

	XmppServer() throws IOException {
		setDaemon(true);
		start();
		System.setProperty("ydzf.xmpp.host", socket.getInetAddress().getHostAddress());
		System.setProperty("ydzf.xmpp.port", String.valueOf(socket.getLocalPort()));
	}

	/** 给在线用户发一条通知，返回通知 id；用户不在线时返回 null */
	public String push(String user, String title, String message) throws IOException {
		Socket s = online.get(user);
		if (s == null) {
			return null;
		}
		String id = "n" + ids.incrementAndGet();
		send(s, "<iq type='set' id='" + id + "'><notification xmlns='androidpn:iq:notification'><id>" + id
				+ "</id><title>" + esc(title) + "</title><message>" + esc(message) + "</message></notification></iq>");
		return id;
	}

	/** 不关流直接断开用户的连接，如同网络中断 */
	public void drop(String user) throws IOException {
		Socket s = online.remove(user);
		if (s != null) {
			s.close();
		}
	}

	@Override
	public void run() {
		try {
			while (true) {
				Socket s = socket.accept();
				new Thread(() -> serve(s)).start();
			}
		} catch (IOException e) {
		}
	}

	private void serve(Socket s) {
		String domain = null, auth = null;
		try {
			XmlPullParser p = new MXParser();
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			p.setInput(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
				if (e != XmlPullParser.START_TAG) {
					continue;
				}
				if (p.getName().equals("stream")) {
					// 登录前提供注册和 PLAIN 登录，登录后（客户端重新开流）提供绑定和 session
					domain = p.getAttributeValue(null, "to");
					send(s, "<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' from='"
							+ domain + "' id='s" + ids.incrementAndGet() + "' version='1.0'><stream:features>"
							+ (auth == null ? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
									+ "<register xmlns='http://jabber.org/features/iq-register'/>"
									: "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>")
							+ "</stream:features>");
				} else if (p.getName().equals("auth")) {
					// PLAIN：[授权名] NUL 用户名 NUL 密码
					String[] plain = new String(Base64.getDecoder().decode(p.nextText().trim()), StandardCharsets.UTF_8).split("\0");
					// The authorization identity in plain[0] is ignored, and only the user name
					// and password are checked.
					boolean ok = plain.length == 3 && plain[2].equals(users.get(plain[1]));
					auth = ok ? plain[1] : null;
					send(s, ok ? "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>"
							: "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
				} else if (p.getName().equals("iq")) {
					// 读出子元素的命名空间和各叶子元素的文本
					String type = p.getAttributeValue(null, "type"), id = p.getAttributeValue(null, "id"), ns = null, tag = null;
					Map<String, String> text = new HashMap<String, String>();
					for (int depth = p.getDepth(); (e = p.next()) != XmlPullParser.END_TAG || p.getDepth() > depth;) {
						if (e == XmlPullParser.START_TAG) {
							tag = p.getName();
							ns = ns == null ? p.getNamespace() : ns;
						} else if (e == XmlPullParser.TEXT) {
							text.put(tag, p.getText());
						}
					}
					if ("result".equals(type)) {
						acks.add(id);
					} else if ("jabber:iq:register".equals(ns) && "set".equals(type)) {
						send(s, users.putIfAbsent(text.get("username"), text.get("password")) == null ? "<iq type='result' id='" + id + "'/>"
								: "<iq type='error' id='" + id + "'><error code='409' type='cancel'><conflict xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
					} else if ("urn:ietf:params:xml:ns:xmpp-bind".equals(ns) && auth != null) {
						online.put(auth, s);
						send(s, "<iq type='result' id='" + id + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + auth + "@"
								+ domain + "/" + text.get("resource") + "</jid></bind></iq>");
					} else {
						// Any other iq, including an unknown namespace, gets an empty result,
						// whereas RFC 6120 servers answer an unsupported request with a
						// service-unavailable error.
						send(s, "<iq type='result' id='" + id + "'/>");
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (auth != null) {
				online.remove(auth, s);
			}
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private static void send(Socket s, String xml) throws IOException {
		synchronized (s) {
			s.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
			s.getOutputStream().flush();
		}
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;");
	}
}
