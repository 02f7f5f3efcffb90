/*
 * Builds a NotificationIq from the XML of a notification IQ by copying the text of its id, apiKey,
 * title, message and uri child elements into the matching fields.
 */
package com.jalsafen.zyt.push;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 解析通知
 */
public class NotificationParser implements IQProvider {

    @Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
        NotificationIq notificationIQ = new NotificationIq();

        boolean done = false;

        // Reads until the closing notification tag. Other tags are skipped, a missing child leaves
        // its field null, and a repeated child overwrites the earlier value.
        while (!done) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                if ("id".equals(parser.getName())) {
                    // nextText consumes the element's text and stops on its end tag, so the
                    // remaining name checks in this block see the same name and match nothing
                    // else.
                    notificationIQ.id = parser.nextText();
                }
                if ("apiKey".equals(parser.getName())) {
                    notificationIQ.apiKey = parser.nextText();
                }
                if ("title".equals(parser.getName())) {
                    notificationIQ.title = parser.nextText();
                }
                if ("message".equals(parser.getName())) {
                    notificationIQ.message = parser.nextText();
                }
                if ("uri".equals(parser.getName())) {
                    notificationIQ.uri = parser.nextText();
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("notification".equals(parser.getName())) {
                    done = true;
                }
            }
        }

        return notificationIQ;
    }

}
