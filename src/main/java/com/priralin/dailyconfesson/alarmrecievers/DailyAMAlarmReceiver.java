package com.priralin.dailyconfesson.alarmrecievers;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.priralin.dailyconfesson.MainActivity;
import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.util.Helper;

import java.util.Calendar;

/**
 * Fired by the daily alarm that the activities' registerAMAlarmManger schedule. It posts the
 * "picture ready" notification, and on API 31 and above, where that alarm is a one-shot
 * setAlarmClock, it also arms the next day's alarm.
 */
public class DailyAMAlarmReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "daily_verse_channel";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Rescheduled first, so a failure while posting the notification cannot break the chain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            registerNextAlarm(context);
        }
        showNotification(context);
    }

    private void showNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates its name, so this is safe on
            // every alarm.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // MainActivity is singleTop, so a running instance receives these extras in onNewIntent
        // and loads the picture of the date the alarm fired on.
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.putExtra("get_morning_blessing_extra", true);
        mainIntent.putExtra("alarm_date_extra", Helper.getCurrentDate());

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.text_notification_ready))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Sets the next alarm at the stored time, with the same intent, request code 0 and flags as
     * registerAMAlarmManger, so cancelAMAlarm still finds it. Without the exact-alarm grant
     * nothing is scheduled; the activities ask for the grant.
     */
    private void registerNextAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (!alarmManager.canScheduleExactAlarms()) {
            return;
        }

        Intent alarmIntent = new Intent(context, DailyAMAlarmReceiver.class);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        SharedPreferences preferences = context.getSharedPreferences("daily_verses_preferences", Context.MODE_PRIVATE);
        int hour = preferences.getInt("morning_time", 9);
        int minute = preferences.getInt("notification_time_minute", 0);

        // Seconds are cleared, so the alarm that is firing now at the stored minute always lands
        // in the past and the next one moves to tomorrow rather than firing again at once.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), alarmPendingIntent),
                alarmPendingIntent);
    }
}
