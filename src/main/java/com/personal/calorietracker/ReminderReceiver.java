/*
 * Posts a meal reminder notification when an alarm broadcast arrives, with text chosen by the
 * "kind" extra. It then calls ReminderScheduler.scheduleAll to arm the next reminders.
 */
package com.personal.calorietracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class ReminderReceiver extends BroadcastReceiver {
    private static final String CHANNEL = "meal_reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        String kind = intent.getStringExtra("kind");
        // "dinner" and "lunch" each get their own message. Any other kind, including "breakfast"
        // or a missing extra, gets the last one.
        String copy = "dinner".equals(kind)
            ? "Has today's food diary had its entry yet?"
            : "lunch".equals(kind)
                ? "Psst... did today's meals make it into the log, or are they hiding? 👀"
                : "Your calorie count called. It's feeling a little lonely today. 📞";

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. Creating a channel that already exists with the
        // same id does not reset the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Meal reminders", NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A tap opens the app's launch activity. Request code 0 with FLAG_UPDATE_CURRENT means
        // every reminder reuses one PendingIntent.
        PendingIntent tap = PendingIntent.getActivity(context, 0, launch,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("PoshanSense")
            .setContentText(copy)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(copy))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build();
        // Taking the current time modulo Integer.MAX_VALUE gives a non-negative id that changes
        // between reminders. A new reminder therefore normally does not replace an earlier one
        // still showing.
        manager.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), notification);

        // Alarms are one-shot: schedule the next reminders when this one arrives.
        ReminderScheduler.scheduleAll(context);
    }
}
