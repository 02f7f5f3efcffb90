/*
 * Asks the owning NotificationService to reconnect its push connection each time mobile data
 * reaches the connected state; other data states are ignored.
 */
package com.jalsafen.zyt.push;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * 电话状态监听
 */
public class DataConnectionListener extends PhoneStateListener {

    private final NotificationService service;

    public DataConnectionListener(NotificationService service) {
        this.service = service;
    }

    @Override
    public void onDataConnectionStateChanged(int state) {
        super.onDataConnectionStateChanged(state);

        if (state == TelephonyManager.DATA_CONNECTED) {
            service.reconnect();
        }
    }

}
