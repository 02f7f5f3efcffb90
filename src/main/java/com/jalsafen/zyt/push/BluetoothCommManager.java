/*
 * Receiver that checks the active network on every broadcast and calls the service's reconnect or
 * disconnect.
 */
package com.jalsafen.zyt.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态监听: 有网络时重连, 无网络时断开
 */
public class BluetoothCommManager extends BroadcastReceiver {

    private final NotificationService service;

    public BluetoothCommManager(NotificationService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A network that exists but is not yet connected counts as offline and also leads to
        // disconnect.
        if (info != null && info.isConnected()) {
            service.reconnect();
        } else {
            service.disconnect();
        }
    }

}
