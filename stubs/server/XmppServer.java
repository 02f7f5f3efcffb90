package server;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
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
 * Stand-in for the push server, which can't be had here: a small XMPP server on 127.0.0.1 that opens
 * streams, registers accounts (jabber:iq:register), logs them in (SASL PLAIN), binds a resource, accepts other requests (session...) with an empty result, sends
 * a notification IQ (androidpn:iq:notification) to a logged-in user when told to, and records the
 * client's acknowledgement (the result IQ). Accounts are kept in memory.
 * Run: java server.XmppServer [port] (default 5222); each line "user TAB title TAB message" on standard
 * input sends a notification. The app finds it through -Dydzf.xmpp.host=127.0.0.1 -Dydzf.xmpp.port=PORT.
 */
public class XmppServer extends Thread {

	private final ServerSocket server;
	private final Map<String, String> users = new ConcurrentHashMap<>();
	private final Map<String, Socket> sessions = new ConcurrentHashMap<>();
	private final AtomicInteger ids = new AtomicInteger();
	/** ids of the notifications that the clients acknowledged */
	public final Set<String> acks = ConcurrentHashMap.newKeySet();

	public XmppServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		setDaemon(true);
		start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Sends a notification to a logged-in user; returns its id, or null when the user is not online. */
	public String push(String user, String title, String message) throws IOException {
		Socket s = sessions.get(user);
		if (s == null) {
			return null;
		}
		String id = "n" + ids.incrementAndGet();
		send(s, "<iq type='set' id='" + id + "'><notification xmlns='androidpn:iq:notification'><id>" + id
				+ "</id><title>" + esc(title) + "</title><message>" + esc(message) + "</message></notification></iq>");
		return id;
	}

	/** Drops the user's connection without closing the stream, as a lost network would. */
	public void drop(String user) throws IOException {
		Socket s = sessions.remove(user);
		if (s != null) {
			s.close();
		}
	}

	@Override
	public void run() {
		try {
			while (true) {
				Socket s = server.accept();
				new Thread(() -> serve(s)).start();
			}
		} catch (IOException e) {
		}
	}

	private void serve(Socket s) {
		String domain = "localhost", auth = null;
		try {
			XmlPullParser p = new MXParser();
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			p.setInput(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
				if (e != XmlPullParser.START_TAG) {
					continue;
				}
				if (p.getName().equals("stream")) {
					domain = p.getAttributeValue(null, "to");
					send(s, "<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' from='"
							+ domain + "' id='s" + ids.incrementAndGet() + "' version='1.0'><stream:features>"
							+ (auth == null ? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
									+ "<register xmlns='http://jabber.org/features/iq-register'/>"
									: "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>")
							+ "</stream:features>");
				} else if (p.getName().equals("auth")) {
					// PLAIN: [authzid] NUL user NUL password
					String[] plain = new String(Base64.getDecoder().decode(p.nextText().trim()), StandardCharsets.UTF_8).split("\0");
					boolean ok = plain.length == 3 && plain[2].equals(users.get(plain[1]));
					auth = ok ? plain[1] : null;
					send(s, ok ? "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>"
							: "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
				} else if (p.getName().equals("iq")) {
					String type = p.getAttributeValue(null, "type"), id = p.getAttributeValue(null, "id"), ns = null, tag = null;
					Map<String, String> text = new HashMap<>();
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
						System.out.println("XmppServer: acknowledged " + id);
					} else if ("jabber:iq:register".equals(ns) && "set".equals(type)) {
						send(s, users.putIfAbsent(text.get("username"), text.get("password")) == null ? "<iq type='result' id='" + id + "'/>"
								: "<iq type='error' id='" + id + "'><error code='409' type='cancel'><conflict xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
					} else if ("urn:ietf:params:xml:ns:xmpp-bind".equals(ns) && auth != null) {
						sessions.put(auth, s);
						System.out.println("XmppServer: " + auth + " online");
						send(s, "<iq type='result' id='" + id + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + auth + "@"
								+ domain + "/" + text.get("resource") + "</jid></bind></iq>");
					} else {
						// session, roster and the like: accepted with an empty result
						send(s, "<iq type='result' id='" + id + "'/>");
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (auth != null) {
				sessions.remove(auth, s);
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

	public static void main(String[] args) throws Exception {
		XmppServer server = new XmppServer(args.length > 0 ? Integer.parseInt(args[0]) : 5222);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] f = line.split("\t", 3);
			System.out.println(f.length == 3 ? "XmppServer: sent " + server.push(f[0], f[1], f[2]) : "user TAB title TAB message");
		}
		server.join();
	}
}
