package b.c.a.b;

/**
 * Stand-in for the push library's packet type (obfuscated; Smack's Packet). Smack's IQ is already a
 * Packet, so here it only marks the packets the app handles (see d); m.a(f) sends them as Smack Packets.
 */
public interface f {
}
