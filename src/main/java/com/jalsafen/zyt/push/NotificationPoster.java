/*
 * Posts a status-bar notification for one push message; tapping it opens NotiDetailActivity with
 * the same five extras. Each call builds its own notification with default lights, sound and
 * vibration, auto-cancel, and the message as ticker text.
 */
package com.jalsafen.zyt.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.jalsafen.ydzf.R;

import java.util.Random;

/**
 * 通知显示类
 */
public class NotificationPoster {

    /**
     * Seeded from the clock and shared by all posters; it supplies the PendingIntent request codes
     * and the notification ids.
     */
    private final static Random random = new Random(System.currentTimeMillis());

    private Context context;

    private NotificationManager notificationManager;


    public NotificationPoster(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void show(String id, String apiKey, String title, String message,
            String uri) {


        Notification notification = new Notification();
        notification.icon = R.drawable.app_icon_small;
        notification.defaults = Notification.DEFAULT_LIGHTS;

        // 设置系统显示notify的默认属性
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.when = System.currentTimeMillis();
        notification.tickerText = message;

        Intent intent = new Intent(context, NotiDetailActivity.class);
        intent.putExtra("x1", id);
        intent.putExtra("x2", apiKey);
        intent.putExtra("x3", title);
        intent.putExtra("x4", message);
        intent.putExtra("x5", uri);
 
        // NEW_TASK is required because the context may be a receiver's rather than an activity's;
        // NO_HISTORY drops the detail screen once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS); 
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY); 
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 

        // A random request code keeps each pending intent separate, so FLAG_UPDATE_CURRENT does
        // not overwrite the extras of an earlier notification still on display.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                random.nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(context, title, message, pendingIntent);

        // A fresh random id makes each message a new notification instead of replacing the last
        // one.
        notificationManager.notify(random.nextInt(), notification);
    }

}
