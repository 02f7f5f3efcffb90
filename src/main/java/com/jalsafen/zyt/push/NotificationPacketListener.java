/*
 * Turns each incoming notification IQ into a broadcast within the app and acknowledges it to the
 * server. processPacket copies the five fields filled by NotificationParser into extras x1 to x5
 * of a "zytong.xmpp.push.NotificationService" intent. NotificationReceiver, registered by
 * NotificationService for that action, then posts the system notification. After the broadcast, a
 * result IQ for the same packet goes back over the XMPP connection.
 */
package com.jalsafen.zyt.push;

import android.content.Intent;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * Notification包监听
 */
public class NotificationPacketListener implements PacketListener {

    private final XmppConnection connection;

    public NotificationPacketListener(XmppConnection connection) {
        this.connection = connection;
    }

    @Override
    public void processPacket(Packet packet) {
        if (packet instanceof NotificationIq) {
            NotificationIq notification = (NotificationIq) packet;

            // Only notification IQs whose getChildElementXML() contains
            // "androidpn:iq:notification" are handled; others get no broadcast and no
            // acknowledgement.
            if (notification.getChildElementXML()
                    .contains("androidpn:iq:notification")) {
                String id = notification.id;
                String apiKey = notification.apiKey;
                String title = notification.title;
                String message = notification.message;
                String uri = notification.uri;

                Intent intent = new Intent("zytong.xmpp.push.NotificationService");
                // setPackage keeps the broadcast to receivers in this app's own package.
                intent.setPackage(connection.getContext().getPackageName());
                intent.putExtra("x1", id);
                intent.putExtra("x2", apiKey);
                intent.putExtra("x3", title);
                intent.putExtra("x4", message);
                intent.putExtra("x5", uri);

                connection.getContext().sendBroadcast(intent);

                // The result IQ echoes the packet's id, so the server can match the
                // acknowledgement to the notification it sent.
                IQ ackPacket = IQ.createResultIQ(notification);

                // A failed acknowledgement is ignored; the broadcast has already gone out, so the
                // notification is still shown.
                try {
                    connection.getConnection().sendPacket(ackPacket);
                } catch (Exception e) {
                     
                }
            }
        }
    }

}
