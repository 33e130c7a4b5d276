/*
 * Posts a reminder to measure and sync when an alarm from AlarmHelper fires. Every reminder uses
 * one channel and one notification id, and tapping it opens MainActivityPersonal.
 */
package com.valranix.heartbeat_30.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.valranix.heartbeat_30.R;
import com.valranix.heartbeat_30.activity.MainActivityPersonal;

/**
 * Posts the reminder notification when an alarm set by AlarmHelper goes off; tapping it opens
 * MainActivityPersonal.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "reminder";
    /**
     * A fixed id, so a new reminder replaces one still showing instead of stacking.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating a channel whose id already exists leaves it in
        // place, so repeating this on each alarm keeps one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "量測提醒", NotificationManager.IMPORTANCE_DEFAULT));

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivityPersonal.class), PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("請配戴手環量測，並開啟App同步心電圖紀錄")
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
