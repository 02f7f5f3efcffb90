package com.jalsafen.zyt.push;

/**
 * 重连Xmpp
 */
public class ReconnectThread extends Thread {

    private final XmppConnection connection;
    
    private int retryCount ;
    
    ReconnectThread(XmppConnection connection) {

        this.connection = connection;
        
        retryCount = 0;

    }
    
    /**
     * 根据已重试次数返回等待秒数
     */
    private int waitingSeconds() {
    	// Retries 0 to 7 wait 10 s, 8 to 13 wait 60 s, 14 to 20 wait 300 s, and 21 or more wait
    	// 600 s.
    	return retryCount > 20 ? 600 : retryCount > 13 ? 300 : retryCount <= 7 ? 10 : 60;
    }

    @Override
    public void run() {
        try {
            // 不断尝试重连, 重试次数越多, 等待时间越长
            while (!isInterrupted()) {

                // The sleep comes before each attempt, so the first connect happens after 10 s.
                Thread.sleep(waitingSeconds() * 1000L);

                connection.connect();
                
                retryCount++;
            }
        } catch (final InterruptedException e) {

            // Only an interrupt during sleep reaches reconnectionFailed(e), on the connection's
            // handler thread. An interrupt during connect() ends the loop at the while check
            // without it.
            connection.getHandler().post(new Runnable() {

                @Override
                public void run() {
                    connection.getConnectionListener().reconnectionFailed(e);
                }

            });

        }
    }

}
