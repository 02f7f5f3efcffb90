package com.jalsafen.zyt.push;

import b.c.a.f_2;

/**
 * 连接监听
 */
public class ConnectionListener implements f_2 {

    private final XmppConnection connection;

    public ConnectionListener(XmppConnection connection) {
        this.connection = connection;
    }

    @Override
    public void a() {
    }

    @Override
    public void b() {
    }

    @Override
    public void a(Exception e) {
        // A reconnection thread is always started here. h() runs first only when a connection
        // exists and its e() returns true.
        if (connection.getConnection() != null && connection.getConnection().e()) {
            connection.getConnection().h();
        }

        connection.startReconnectionThread();
    }
    
    @Override
    public void b(Exception e) {
    }

}
