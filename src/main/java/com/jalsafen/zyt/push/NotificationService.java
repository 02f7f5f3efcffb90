/*
 * Background service that owns the XMPP push connection and the listeners around it. Connection
 * work goes through TaskRunner to a single-thread executor, so startup, reconnects, disconnects
 * and teardown run one at a time in submission order. onCreate queues startConnection, which
 * registers the notification receiver and the connectivity listeners before connecting. onDestroy
 * queues the reverse steps and shuts the executor down, after which runTask drops any further
 * work. DataConnectionListener triggers reconnect when mobile data comes back.
 */
package com.jalsafen.zyt.push;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Notification服务类
 */
public class NotificationService extends Service {

    private BroadcastReceiver notificationReceiver = new NotificationReceiver();
    private BroadcastReceiver connectivityReceiver = new BluetoothCommManager(this);
    private PhoneStateListener phoneStateListener = new DataConnectionListener(this);
    private TelephonyManager telephonyManager;
    /**
     * One worker thread gives the ordering guarantee described above.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private TaskRunner taskRunner = new TaskRunner(this);
    private ConnectionCounter connectionCounter = new ConnectionCounter(this);
    private XmppConnection connection;

    private void registerNotificationReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("zytong.xmpp.push.NotificationService");
        // From API 33 on, the receiver is registered as not exported, so only this app's
        // broadcasts reach it; older releases have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(notificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(notificationReceiver, filter);
        }
    }

    private void unregisterNotificationReceiver() {
        unregisterReceiver(notificationReceiver);
    }

    private void registerConnectivityListener() {
        // Routes data-connection state changes to
        // DataConnectionListener.onDataConnectionStateChanged.
        telephonyManager.listen(phoneStateListener,
                PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
    }

    private void unregisterConnectivityListener() {
        telephonyManager.listen(phoneStateListener,
                PhoneStateListener.LISTEN_NONE);
        unregisterReceiver(connectivityReceiver);
    }

    private void startConnection() {
        // The receivers are registered before connect, so a notification that arrives right after
        // login already has a receiver.
        registerNotificationReceiver();
        registerConnectivityListener();
        connection.connect();
    }

    private void stopConnection() {
        // Queued behind any pending tasks; shutdown below still lets tasks submitted earlier, this
        // one included, finish.
        taskRunner.runTask(new Runnable() {

            @Override
            public void run() {
                unregisterNotificationReceiver();
                unregisterConnectivityListener();
                connection.disconnect();
            }

        });
        executorService.shutdown();
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public TaskRunner getTaskRunner() {
        return taskRunner;
    }

    public ConnectionCounter getConnectionCounter() {
        return connectionCounter;
    }

    public XmppConnection getConnection() {
        return connection;
    }

    /**
     * Does nothing once the executor is shut down, because runTask then returns null without
     * submitting.
     */
    public void reconnect() {
        taskRunner.runTask(new Runnable() {

            @Override
            public void run() {
                getConnection().connect();
            }

        });
    }

    public void disconnect() {
        taskRunner.runTask(new Runnable() {

            @Override
            public void run() {
                getConnection().disconnect();
            }

        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        connection = new XmppConnection(this);
        taskRunner.runTask(new Runnable() {

            @Override
            public void run() {
                startConnection();
            }

        });
    }

    @Override
    public void onDestroy() {
        stopConnection();
    }

    public class TaskRunner {

        final NotificationService service;

        public TaskRunner(NotificationService service) {
            this.service = service;
        }

        /**
         * Returns null and runs nothing when the task is null or the executor is shut down or
         * terminated; the callers here ignore the Future.
         */
        public Future runTask(Runnable task) {
            Future future = null;
            if (!service.getExecutorService().isTerminated()
                    && !service.getExecutorService().isShutdown()
                    && task != null) {
                future = service.getExecutorService().submit(task);
            }
            return future;
        }

    }

    public class ConnectionCounter {

        final NotificationService service;

        public int count;

        public ConnectionCounter(NotificationService service) {
            this.service = service;
            count = 0;
        }

        /**
         * Locks on the counter held by the service, which is the same object for the service's own
         * counter, so increments and decrements never interleave.
         */
        public void increment() {
            synchronized (service.getConnectionCounter()) {
                service.getConnectionCounter().count++;
            }
        }
        
        public void decrement() {
            synchronized (service.getConnectionCounter()) {
                service.getConnectionCounter().count--;
            }
        }

    }

}
