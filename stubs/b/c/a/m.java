package b.c.a;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;

/**
 * Stand-in for the push library's connection class (obfuscated; its name does not show in the code,
 * "m" is chosen here): Smack 3.2.1's XMPPConnection with e() isConnected, h() disconnect, a(p) sendPacket.
 */
public class m extends XMPPConnection {

	public m(ConnectionConfiguration config) {
		super(config);
	}

	public boolean e() {
		return isConnected();
	}

	public void h() {
		disconnect();
	}

	public void a(b.c.a.b.f packet) {
		sendPacket((Packet) packet);
	}
}
