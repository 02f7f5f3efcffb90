package b.c.a.c;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import b.c.a.b.d;

/**
 * Stand-in for the push library's IQ provider (obfuscated): Smack 3.2.1's IQProvider, parseIQ as a().
 */
public interface a_2 extends IQProvider {

	d a(XmlPullParser parser) throws Exception;

	@Override
	default IQ parseIQ(XmlPullParser parser) throws Exception {
		return a(parser);
	}
}
