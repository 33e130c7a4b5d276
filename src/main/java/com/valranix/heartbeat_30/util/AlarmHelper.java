package com.valranix.heartbeat_30.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.valranix.heartbeat_30.R;

import java.util.Calendar;

/**
 * Reminders of the personal edition: one alarm a day at REMINDER_HOUR for each day of the monitor
 * period stored by SettingActivityPersonal ("7" or "14"), counted from the next REMINDER_HOUR.
 * Setting them again replaces the earlier ones, and cancels those past the period; with no period
 * stored none are left.
 */
public class AlarmHelper {

    private static final int REMINDER_HOUR = 20;
    // the longest monitor period the settings offer
    private static final int MAX_DAYS = 14;

    public static void setNotificationAlarmList(Context context) {
        SharedPreferences infoSharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_info_personal), Context.MODE_PRIVATE);
        String monitorPeriod = infoSharedPref.getString(context.getString(R.string.info_monitor_period_personal), "");
        int days = monitorPeriod.matches("\\d+") ? Integer.parseInt(monitorPeriod) : 0;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        if (calendar.get(Calendar.HOUR_OF_DAY) >= REMINDER_HOUR)
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, REMINDER_HOUR);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        for (int day = 0; day < Math.max(days, MAX_DAYS); day++) {
            Intent intent = new Intent(context, AlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, day, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (day < days)
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            else
                alarmManager.cancel(pendingIntent);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }
}
