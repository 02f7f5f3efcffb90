package b.c.a.b;

import org.jivesoftware.smack.packet.IQ;

/**
 * Stand-in for the push library's IQ (obfuscated): Smack 3.2.1's IQ with its child XML read through
 * a() and createResultIQ as the static a(d).
 */
public abstract class d extends IQ implements f {

	public abstract String a();

	@Override
	public String getChildElementXML() {
		return a();
	}

	public static d a(d request) {
		d result = new d() {
			@Override
			public String a() {
				return null;
			}
		};
		result.setType(Type.RESULT);
		result.setPacketID(request.getPacketID());
		result.setFrom(request.getTo());
		result.setTo(request.getFrom());
		return result;
	}
}
