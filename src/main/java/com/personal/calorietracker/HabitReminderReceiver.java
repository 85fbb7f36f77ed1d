/*
 * Handles the alarm broadcasts for water and fast reminders and the snooze button, re-checking the
 * state in the scheduler's preferences before posting anything. Every path past the kind check
 * ends in HabitReminderScheduler.reschedule, so a skipped reminder and a posted one both lead to a
 * fresh alarm.
 */
package com.personal.calorietracker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class HabitReminderReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    if (intent == null) return;
    String kind = intent.getStringExtra("kind");
    // Other kinds, including a missing extra, are ignored without rescheduling.
    if (!"water".equals(kind) && !"fast".equals(kind)) return;
    SharedPreferences prefs = HabitReminderScheduler.prefs(context);
    long now = System.currentTimeMillis();
    if ("poshansense.habit.snooze".equals(intent.getAction())) {
      // Snooze lasts one hour; reschedule then arms water no earlier than this time.
      prefs.edit().putLong("snooze", now + 3_600_000L).apply();
      ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(HabitReminderScheduler.WATER);
      HabitReminderScheduler.reschedule(context);
      return;
    }
    // A changed owner, disabled notifications or a switched-off kind skip the notification;
    // reschedule also removes what is shown when the owner or permission check fails.
    if (!HabitReminderScheduler.ownerValid(context) || !HabitReminderScheduler.allowed(context) || !prefs.getBoolean(kind, false)) {
      HabitReminderScheduler.reschedule(context);
      return;
    }
    if ("water".equals(kind)) {
      // Passing now - 1000 makes the candidate exactly now, so this returns now inside the window
      // and the next window start outside it; at 21:00 with 09:00–20:00 it gives 09:00 the next
      // day and the reminder is skipped.
      long nextInWindow = HabitAlarmTimes.nextWater(now - 1000, now, prefs.getString("from", "09:00"), prefs.getString("to", "20:00"));
      boolean metToday = HabitReminderScheduler.today().equals(prefs.getString("day", "")) && prefs.getInt("total", 0) >= prefs.getInt("goal", HabitReminderScheduler.DEFAULT_WATER_GOAL);
      if (nextInWindow > now + 1000 || metToday || now < prefs.getLong("snooze", 0)) {
        HabitReminderScheduler.reschedule(context);
        return;
      }
      // Restarts the countdown from this reminder; with an interval of 120 the next one is due
      // 7,200,000 ms later.
      prefs.edit().putLong("nextWater", now + prefs.getInt("interval", 120) * 60_000L).apply();
    } else {
      String fastId = prefs.getString("fastId", "");
      // Each fast id notifies at most once, and not before its end time.
      if (fastId.isEmpty() || fastId.equals(prefs.getString("firedFast", "")) || now < prefs.getLong("fastEnd", 0)) {
        HabitReminderScheduler.reschedule(context);
        return;
      }
      prefs.edit().putString("firedFast", fastId).apply();
    }
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    String channel = "habit_" + kind;
    // Channels exist only from Android 8; creating one that already exists does not add a second.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel(channel, "water".equals(kind) ? "Water reminders" : "Fasting reminders", NotificationManager.IMPORTANCE_DEFAULT));
    Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("habitRoute", kind);
    // The notification id doubles as the request code, so water and fast taps keep separate
    // PendingIntents.
    int id = "water".equals(kind) ? HabitReminderScheduler.WATER : HabitReminderScheduler.FAST;
    PendingIntent pending = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("water".equals(kind) ? "Time for a sip" : "Your planned time is reached")
      .setContentText("water".equals(kind) ? "Take a water break when you’re ready." : "Your timer continues. End when you’re ready.")
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setContentIntent(pending)
      .setAutoCancel(true)
      .addAction(0, "water".equals(kind) ? "Open water log" : "View timer", pending);
    // The snooze broadcast has its own request code and action, apart from the two alarm
    // PendingIntents.
    if ("water".equals(kind)) builder.addAction(0, "Snooze 1h", PendingIntent.getBroadcast(context, 4203, new Intent(context, HabitReminderReceiver.class).setAction("poshansense.habit.snooze").putExtra("kind", "water"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    // When posting is refused, the schedule still moves on.
    try { manager.notify(id, builder.build()); } catch (SecurityException ignored) {}
    HabitReminderScheduler.reschedule(context);
  }
}
