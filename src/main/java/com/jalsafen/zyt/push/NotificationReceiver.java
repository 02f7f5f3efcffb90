/*
 * Handles the app's "zytong.xmpp.push.NotificationService" broadcast: it reads extras x1 to x5 and
 * passes them to a new NotificationPoster, which shows them as a system notification. Other
 * actions are ignored.
 */
package com.jalsafen.zyt.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 通知广播接受类
 */
public final class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        
        if ("zytong.xmpp.push.NotificationService".equals(intent.getAction())) {
            String id = intent.getStringExtra("x1");
            String apiKey = intent.getStringExtra("x2");
            String title = intent.getStringExtra("x3");
            String message = intent.getStringExtra("x4");
            String uri = intent.getStringExtra("x5");
            
            NotificationPoster poster = new NotificationPoster(context);
            poster.show(id, apiKey, title, message, uri);
        }
    }
}
