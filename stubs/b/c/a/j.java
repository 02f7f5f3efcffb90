package b.c.a;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

/**
 * Stand-in for the push library's packet listener (obfuscated): Smack 3.2.1's PacketListener,
 * processPacket as a(); it is added with a filter that lets only the app's packets (b.c.a.b.f) through.
 */
public interface j extends PacketListener {

	void a(b.c.a.b.f packet);

	@Override
	default void processPacket(Packet packet) {
		a((b.c.a.b.f) packet);
	}
}
