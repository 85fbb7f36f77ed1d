/*
 * Keeps the breakfast, lunch and dinner reminder settings in private preferences and arms one
 * alarm per meal from them. status reads the settings back and fills in defaults. save writes all
 * four values and then reschedules. scheduleAll always cancels each meal's pending alarm first. It
 * re-arms the alarms only while enabled, and ReminderReceiver calls it again after each alarm
 * fires.
 */
package com.personal.calorietracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;

import java.util.Calendar;
import java.util.regex.Pattern;

public final class ReminderScheduler {
    static final String PREFS = "caltracker_reminders";
    /**
     * Accepts two-digit 24-hour "HH:mm" from 00:00 to 23:59. For example, "07:30" passes, while
     * "7:30" and "24:00" fail.
     */
    private static final Pattern TIME = Pattern.compile("(?:[01]\\d|2[0-3]):[0-5]\\d");
    /**
     * KEYS, DEFAULTS and IDS are parallel by index. Each ID is the request code that keeps one
     * meal's PendingIntent apart from the others.
     */
    private static final String[] KEYS = {"breakfast", "lunch", "dinner"};
    private static final String[] DEFAULTS = {"11:00", "15:00", "22:30"};
    private static final int[] IDS = {4101, 4102, 4103};

    private ReminderScheduler() {}

    static boolean validTime(String value) { return value != null && TIME.matcher(value).matches(); }

    static JSObject status(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSObject value = new JSObject();
        // "configured" becomes true once save has stored "enabled", even if it stored false.
        value.put("configured", preferences.contains("enabled"));
        value.put("enabled", preferences.getBoolean("enabled", false));
        for (int index = 0; index < KEYS.length; index++) {
            value.put(KEYS[index], preferences.getString(KEYS[index], DEFAULTS[index]));
        }
        return value;
    }

    /**
     * Callers should pass times accepted by validTime, because scheduleAll splits each stored
     * value on ':' and parses both parts as integers.
     */
    static void save(Context context, boolean enabled, String breakfast, String lunch, String dinner) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", enabled)
            .putString("breakfast", breakfast).putString("lunch", lunch).putString("dinner", dinner)
            .apply();
        scheduleAll(context);
    }

    static void scheduleAll(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        boolean enabled = preferences.getBoolean("enabled", false);
        for (int index = 0; index < KEYS.length; index++) {
            Intent intent = new Intent(context, ReminderReceiver.class).putExtra("kind", KEYS[index]);
            // The same request code and intent give back the same PendingIntent on every run. The
            // cancel call therefore removes any alarm set earlier for this meal, and disabling
            // leaves nothing armed.
            PendingIntent pending = PendingIntent.getBroadcast(context, IDS[index], intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarm.cancel(pending);
            if (!enabled) continue;
            String[] time = preferences.getString(KEYS[index], DEFAULTS[index]).split(":");
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
            cal.set(Calendar.MINUTE, Integer.parseInt(time[1]));
            cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
            // A time at or before now moves to tomorrow. For example, at 16:00 lunch (15:00) is
            // set for tomorrow, while dinner (22:30) stays today. Treating "equal" as past stops a
            // reschedule from the receiver from firing again at once.
            if (cal.getTimeInMillis() <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1);
            // This alarm is one-shot and may be deferred under Doze, which is why each delivery
            // reschedules.
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
        }
    }
}
