package com.jalsafen.zyt.push;

/**
 * 连接监听
 */
public class ConnectionListener implements org.jivesoftware.smack.ConnectionListener {

    private final XmppConnection connection;

    public ConnectionListener(XmppConnection connection) {
        this.connection = connection;
    }

    @Override
    public void connectionClosed() {
    }

    @Override
    public void reconnectionSuccessful() {
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        // A reconnection thread is always started here. disconnect() runs first only when a
        // connection exists and is connected.
        if (connection.getConnection() != null && connection.getConnection().isConnected()) {
            connection.getConnection().disconnect();
        }

        connection.startReconnectionThread();
    }
    
    @Override
    public void reconnectionFailed(Exception e) {
    }

    @Override
    public void reconnectingIn(int seconds) {
    }

}
