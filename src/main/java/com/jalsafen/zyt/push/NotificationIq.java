/*
 * Notification IQ packet whose child element XML is built from five optional string fields.
 */
package com.jalsafen.zyt.push;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.IQ;

/**
 * 推送通知IQ
 */
public class NotificationIq extends IQ {

    String id;

    String apiKey;

    String title;

    String message;

    String uri;

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<notification xmlns=\"androidpn:iq:notification\">");
        String[] names = { "id", "apiKey", "title", "message", "uri" };
        String[] values = { id, apiKey, title, message, uri };
        for (int i = 0; i < names.length; i++) {
            // Null fields are left out. Values are HTML-escaped, so a title A&B is written as
            // <title>A&amp;B</title>, and elements keep the order id, apiKey, title, message, uri.
            if (values[i] != null) {
                buf.append('<').append(names[i]).append('>').append(TextUtils.htmlEncode(values[i]))
                        .append("</").append(names[i]).append('>');
            }
        }
        return buf.append("</notification>").toString();
    }

}
