/*
 * Keeps one XMPP session to the push server. connect opens the socket and registers a random
 * account the first time, then attaches the listeners and logs in. Any failure disconnects and
 * starts a ReconnectThread, and a new one starts only when none is alive. connect, disconnect and
 * startReconnectionThread share one lock, so they never run at the same time on one object.
 */
package com.jalsafen.zyt.push;

import android.content.Context;
import android.os.Handler;

import com.jalsafen.app.AppContext;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.provider.ProviderManager;

import java.util.HashMap;
import java.util.UUID;

/**
 * Xmpp连接: 连接推送服务器, 未注册时先注册账号(xun/xup), 再登录并监听通知
 */
public class XmppConnection {

    private final Context context;

    /**
     * Created on the thread that builds this object, so it uses that thread's looper.
     */
    private final Handler handler = new Handler();

    private final ConnectionListener connectionListener = new ConnectionListener(this);

    private final NotificationPacketListener packetListener = new NotificationPacketListener(this);

    private ReconnectThread reconnection;

    private XMPPConnection connection;

    public XmppConnection(Context context) {
        this.context = context;
    }

    public synchronized void connect() {
        // Returns early on a live connection, so repeated calls do not open a second socket.
        if (connection != null && connection.isConnected()) {
            return;
        }
        ProviderManager.getInstance().addIQProvider("notification", "androidpn:iq:notification",
                new NotificationParser());
        // 推送服务器, 系统属性 ydzf.xmpp.host / ydzf.xmpp.port 可改
        ConnectionConfiguration config = new ConnectionConfiguration(
                System.getProperty("ydzf.xmpp.host", "app.vendor.example"),
                Integer.getInteger("ydzf.xmpp.port", 5222));
        // 断线后由ReconnectThread重连
        config.setReconnectionAllowed(false);
        connection = new XMPPConnection(config);
        try {
            connection.connect();
            if (!AppContext.hasXunAndXup(context)) {
                // Each credential is 32 hex characters. They are stored only after createAccount
                // returns, so a failed registration is tried again with new values on the next
                // connect.
                String xun = UUID.randomUUID().toString().replace("-", "");
                String xup = UUID.randomUUID().toString().replace("-", "");
                connection.getAccountManager().createAccount(xun, xup, new HashMap<String, String>());
                AppContext.setXunNumber(context, xun);
                AppContext.setXupNumber(context, xup);
            }
            // Listeners are attached before login, and packetListener receives only NotificationIq
            // packets.
            connection.addConnectionListener(connectionListener);
            connection.addPacketListener(packetListener, new PacketTypeFilter(NotificationIq.class));
            connection.login(AppContext.getXunNumber(), AppContext.getXupNumber(), "AndroidpnClient");
        } catch (Exception e) {
            // connection was assigned before the try, so it is non-null here.
            connection.disconnect();
            startReconnectionThread();
        }
    }

    public synchronized void disconnect() {
        if (reconnection != null) {
            reconnection.interrupt();
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    public synchronized void startReconnectionThread() {
        if (reconnection == null || !reconnection.isAlive()) {
            reconnection = new ReconnectThread(this);
            reconnection.start();
        }
    }

    public XMPPConnection getConnection() {
        return connection;
    }

    public ConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public Context getContext() {
        return context;
    }

    public Handler getHandler() {
        return handler;
    }

}
