/*
 * Keeps the reminder settings in one preferences file that the receiver reads too, and turns them
 * into at most one pending alarm per kind. configure stores settings from the web layer, clear
 * switches both kinds off, and each ends in reschedule, which cancels both alarms and re-arms them
 * from the stored state; the receiver calls reschedule again after firing. clear, configure and
 * reschedule synchronize on the class, so their read-modify-write steps do not interleave.
 */
package com.personal.calorietracker;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class HabitReminderScheduler {
  /**
   * These values are both the notification ids and the alarm request codes.
   */
  static final int WATER = 4201;
  static final int FAST = 4202;

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("poshansense_habit_reminders", Context.MODE_PRIVATE);
  }

  static String today() {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
  }

  static boolean allowed(Context context) {
    return NotificationManagerCompat.from(context).areNotificationsEnabled();
  }

  static boolean ownerValid(Context context) {
    try {
      FirebaseUser current = FirebaseAuth.getInstance().getCurrentUser();
      String owner = prefs(context).getString("owner", "");
      // "guest" ties reminders to the signed-out state, so they stay valid only while nobody is
      // signed in.
      if ("guest".equals(owner)) return current == null;
      return current != null && current.getUid().equals(owner);
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Same action, extras and request code each time, so the PendingIntent matches the one set
   * earlier and cancel finds it.
   */
  static PendingIntent alarm(Context context, String kind) {
    Intent intent = new Intent(context, HabitReminderReceiver.class)
      .setAction("poshansense.habit." + kind)
      .putExtra("kind", kind);
    int id = "water".equals(kind) ? WATER : FAST;
    return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * An inexact wake-up alarm that may still fire while the device is idle.
   */
  static void set(Context context, String kind, long at) {
    ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm(context, kind));
  }

  /** Turns off both reminders and forgets the owner. */
  public static synchronized void clear(Context context) {
    prefs(context).edit().putBoolean("water", false).putBoolean("fast", false).putString("owner", "").apply();
    reschedule(context);
  }

  static synchronized void configure(Context context, JSObject settings) {
    SharedPreferences prefs = prefs(context);
    String owner = settings.optString("owner", "");
    String fastId = settings.optString("fastId", "");
    // Only a change of owner, day, water total, interval, window or water toggle restarts the
    // water countdown; goal and fast fields do not.
    boolean replan = !owner.equals(prefs.getString("owner", ""))
      || settings.optInt("total") != prefs.getInt("total", 0)
      || !settings.optString("day").equals(prefs.getString("day", ""))
      || settings.optInt("interval") != prefs.getInt("interval", 120)
      || !settings.optString("from").equals(prefs.getString("from", "09:00"))
      || !settings.optString("to").equals(prefs.getString("to", "20:00"))
      || settings.optBoolean("water") != prefs.getBoolean("water", false);
    // The checks below read prefs before apply, so they still compare against the old values.
    SharedPreferences.Editor edit = prefs.edit()
      .putString("owner", owner)
      .putBoolean("water", settings.optBoolean("water"))
      .putBoolean("fast", settings.optBoolean("fast"))
      .putInt("total", settings.optInt("total"))
      .putInt("goal", settings.optInt("goal"))
      .putString("day", settings.optString("day"))
      .putInt("interval", settings.optInt("interval"))
      .putString("from", settings.optString("from"))
      .putString("to", settings.optString("to"))
      .putString("fastId", fastId)
      .putLong("fastEnd", settings.optLong("fastEnd"));
    // Missing fields read as 0 through optInt, so a missing interval makes the next water reminder
    // due now.
    if (replan) edit.putLong("nextWater", System.currentTimeMillis() + settings.optInt("interval") * 60_000L);
    // A new owner or fast id clears the fired marker so the new fast can notify.
    if (!owner.equals(prefs.getString("owner", "")) || !fastId.equals(prefs.getString("fastId", ""))) edit.putString("firedFast", "");
    if (!owner.equals(prefs.getString("owner", ""))) edit.putLong("snooze", 0);
    edit.apply();
    reschedule(context);
  }

  public static synchronized void reschedule(Context context) {
    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Cancelling first means a stale alarm never survives, even when nothing is re-armed.
    manager.cancel(alarm(context, "water"));
    manager.cancel(alarm(context, "fast"));
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    SharedPreferences prefs = prefs(context);
    long now = System.currentTimeMillis();
    // Without notification permission or a matching owner both notifications are removed and no
    // alarm is set.
    if (!allowed(context) || !ownerValid(context)) {
      nm.cancel(WATER);
      nm.cancel(FAST);
      return;
    }
    if (prefs.getBoolean("water", false)) {
      boolean met = today().equals(prefs.getString("day", "")) && prefs.getInt("total", 0) >= prefs.getInt("goal", DEFAULT_WATER_GOAL);
      // With no stored time the first reminder is one interval from now.
      long nextWater = prefs.getLong("nextWater", now + prefs.getInt("interval", 120) * 60_000L);
      nextWater = Math.max(nextWater, prefs.getLong("snooze", 0));
      // Once today's total reaches the goal, nothing is due before the next local midnight and the
      // current water notification is dismissed.
      if (met) {
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_YEAR, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        nextWater = Math.max(nextWater, next.getTimeInMillis());
        nm.cancel(WATER);
      }
      set(context, "water", HabitAlarmTimes.nextWater(now, nextWater, prefs.getString("from", "09:00"), prefs.getString("to", "20:00")));
    } else nm.cancel(WATER);
    String fastId = prefs.getString("fastId", "");
    long end = prefs.getLong("fastEnd", 0);
    // Arms the fast reminder at its end, at least a second ahead, until that fast id has fired.
    if (prefs.getBoolean("fast", false) && !fastId.isEmpty() && end > 0 && !fastId.equals(prefs.getString("firedFast", ""))) set(context, "fast", Math.max(now + 1000, end));
    // The notification of the fast that just fired stays up; it goes when fast reminders are off.
    else if (!prefs.getBoolean("fast", false) || !fastId.equals(prefs.getString("firedFast", ""))) nm.cancel(FAST);
  }

  /**
   * The water goal assumed when none is stored; the receiver's goal check uses it too.
   */
  static final int DEFAULT_WATER_GOAL = 2000;
}
