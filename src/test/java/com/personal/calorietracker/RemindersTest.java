/*
 * Robolectric tests of the reminder plugins, driven through the App helper. Meal reminders are set
 * over CalTrackerNotifications and checked as AlarmManager alarms and posted notifications. Habit
 * reminders are set over CalTrackerHabits and fired by broadcasting to HabitReminderReceiver. A
 * call that asks for permission is posted, the looper is settled, the permission dialog is
 * answered, and only then is the call's answer read.
 */
package com.personal.calorietracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
  /**
   * Alarms recorded by Robolectric's AlarmManager shadow for this context; each keeps its
   * PendingIntent, whose request code tells the reminders apart.
   */
  static List<ScheduledAlarm> alarms(Context context) {
    return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
  }

  static NotificationManager notifications(Context context) {
    return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * Minute of the day in the JVM's default time zone; an alarm at 13:30 local time gives 13 * 60 +
   * 30 = 810.
   */
  static int minuteOfDay(long at) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(at);
    return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
  }

  /** Answers the permission window Android showed for the last request. */
  static void answerPermission(App app, boolean grant) {
    // Reads the last request the activity made. Grants are given to the application first, so a
    // permission check made while handling the result already sees them. Every requested
    // permission then gets the same answer.
    ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
    if (grant) shadowOf(app.activity.getApplication()).grantPermissions(request.requestedPermissions);
    int[] results = new int[request.requestedPermissions.length];
    java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
  }

  @Test
  public void mealRemindersArmThreeDailyAlarmsThatPostAndReArm() throws Exception {
    App app = App.start();
    JSONObject status = app.call("CalTrackerNotifications", "status", "{}").getJSONObject("data");
    // Before anything is saved, the plugin reports not configured, off, and its default times.
    assertEquals("{\"configured\":false,\"enabled\":false,\"breakfast\":\"11:00\",\"lunch\":\"15:00\",\"dinner\":\"22:30\"}", status.toString());
    String times = "{\"enabled\":true,\"breakfast\":\"08:05\",\"lunch\":\"13:30\",\"dinner\":\"20:15\"}";
    String call = app.post("CalTrackerNotifications", "schedule", new JSONObject(times));
    // Runs the main looper so the permission request reaches the activity before it is answered.
    app.settle();
    answerPermission(app, true);
    assertTrue(app.answer(call).getJSONObject("data").getBoolean("enabled"));
    List<Integer> codes = new ArrayList<>();
    long now = System.currentTimeMillis();
    for (ScheduledAlarm alarm : alarms(app.activity)) {
      codes.add(shadowOf(alarm.operation).getRequestCode());
      // Each alarm is due after now and at most one day ahead.
      assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 86_400_000L);
    }
    assertEquals(List.of(4101, 4102, 4103), codes.stream().sorted().toList());
    for (ScheduledAlarm alarm : alarms(app.activity)) {
      // The request code picks the expected time: 4102 - 4101 = 1 selects lunch, which is 13 * 60
      // + 30 = 810.
      int expected = new int[] {8 * 60 + 5, 13 * 60 + 30, 20 * 60 + 15}[shadowOf(alarm.operation).getRequestCode() - 4101];
      assertEquals(expected, minuteOfDay(alarm.triggerAtTime));
    }
    // A one-digit hour and hour 24 are both refused with the same message.
    for (String invalid : new String[] {"9:05", "24:00"}) {
      assertEquals("Choose valid reminder times.", app.call("CalTrackerNotifications", "schedule", times.replace("08:05", invalid)).getJSONObject("error").getString("message"));
    }
    assertEquals("08:05", app.call("CalTrackerNotifications", "status", "{}").getJSONObject("data").getString("breakfast"));

    // Fires only the lunch alarm (code 4102) by sending its PendingIntent, as AlarmManager would.
    for (ScheduledAlarm alarm : alarms(app.activity)) if (shadowOf(alarm.operation).getRequestCode() == 4102) alarm.operation.send();
    app.settle();
    Notification posted = shadowOf(notifications(app.activity)).getAllNotifications().get(0);
    assertTrue(posted.extras.getString(Notification.EXTRA_TEXT).startsWith("Psst... did today's meals make it into the log"));
    assertEquals(3, alarms(app.activity).size());
  }

  @Test
  public void deniedPermissionSavesTheTimesWithRemindersOff() throws Exception {
    App app = App.start();
    String call = app.post("CalTrackerNotifications", "schedule", new JSONObject("{\"enabled\":true,\"lunch\":\"12:00\"}"));
    app.settle();
    answerPermission(app, false);
    // A refused permission makes the schedule call fail, yet the times are still stored: status
    // shows configured, off, the given lunch time, and no alarm is set.
    assertEquals("Notification permission was not granted. Reminders remain off.", app.answer(call).getJSONObject("error").getString("message"));
    JSONObject status = app.call("CalTrackerNotifications", "status", "{}").getJSONObject("data");
    assertTrue(status.getBoolean("configured"));
    assertFalse(status.getBoolean("enabled"));
    assertEquals("12:00", status.getString("lunch"));
    assertTrue(alarms(app.activity).isEmpty());
  }

  static JSONObject habits(String uid) throws Exception {
    // Baseline habit settings for an owner: water on, fast off, a whole-day window, a 90-minute
    // interval, and a 2000 goal with nothing drunk yet, dated today. Tests change one field with
    // put.
    return new JSONObject().put("owner", uid).put("water", true).put("fast", false).put("from", "00:00").put("to", "23:59")
      .put("interval", 90).put("goal", 2000).put("total", 0).put("day", HabitReminderScheduler.today());
  }

  static JSONObject configure(App app, JSONObject settings) throws Exception {
    return app.answer(app.post("CalTrackerHabits", "configure", settings));
  }

  static Notification fire(App app, String kind, int id) throws Exception {
    // An explicit broadcast to the receiver with the action and extra for the habit kind. After
    // settling, the notification under that id is returned, or null when none was posted.
    app.activity.sendBroadcast(new Intent(app.activity, HabitReminderReceiver.class).setAction("poshansense.habit." + kind).putExtra("kind", kind));
    app.settle();
    return shadowOf(notifications(app.activity)).getNotification(id);
  }

  @Test
  public void habitSettingsAreValidatedAndWaterIsArmedInsideItsWindow() throws Exception {
    App app = App.start();
    String uid = FoodLibraryTest.signUp(app);
    // Each of these fails on one field: an empty owner, a 100-minute interval, a 249 goal, a
    // window that ends before it starts, and a one-digit end hour.
    for (JSONObject invalid : new JSONObject[] {habits(""), habits(uid).put("interval", 100), habits(uid).put("goal", 249),
        habits(uid).put("from", "20:00").put("to", "09:00"), habits(uid).put("to", "7:00")}) {
      assertEquals("Invalid reminder settings.", configure(app, invalid).getJSONObject("error").getString("message"));
    }
    assertTrue(configure(app, habits(uid).put("from", "09:00").put("to", "10:00")).getJSONObject("data").getBoolean("allowed"));
    assertEquals(90, HabitReminderScheduler.prefs(app.activity).getInt("interval", 0));
    ScheduledAlarm water = alarms(app.activity).get(0);
    assertEquals(HabitReminderScheduler.WATER, shadowOf(water.operation).getRequestCode());
    // The water alarm falls inside the 09:00 to 10:00 window, that is, minutes 540 to 599.
    assertTrue(minuteOfDay(water.triggerAtTime) >= 9 * 60 && minuteOfDay(water.triggerAtTime) < 10 * 60);
  }

  @Test
  public void waterNotifiesWithSnoozeUnlessMetSnoozedOrForAnotherOwner() throws Exception {
    App app = App.start();
    String uid = FoodLibraryTest.signUp(app);
    configure(app, habits(uid));
    Notification water = fire(app, "water", HabitReminderScheduler.WATER);
    assertEquals("Snooze 1h", water.actions[1].title.toString());
    // Cleared so that a later null means nothing new was posted, not that this notification was
    // kept.
    notifications(app.activity).cancelAll();
    // A total equal to the 2000 goal counts as met, so no reminder is posted.
    configure(app, habits(uid).put("total", 2000));
    assertNull("goal met", fire(app, "water", HabitReminderScheduler.WATER));
    configure(app, habits(uid));
    // The stored owner now differs from the one configured, and the reminder stays silent.
    HabitReminderScheduler.prefs(app.activity).edit().putString("owner", "someone-else").commit();
    assertNull("another owner", fire(app, "water", HabitReminderScheduler.WATER));
    configure(app, habits(uid));
    water = fire(app, "water", HabitReminderScheduler.WATER);
    // Action 1 is Snooze 1h. Sending it clears the notification and stores a snooze time past now
    // + 3,500,000 ms, a little under the hour of 3,600,000.
    water.actions[1].actionIntent.send();
    app.settle();
    assertNull("snooze removes it", shadowOf(notifications(app.activity)).getNotification(HabitReminderScheduler.WATER));
    assertTrue(HabitReminderScheduler.prefs(app.activity).getLong("snooze", 0) > System.currentTimeMillis() + 3_500_000L);
    assertNull("snoozed", fire(app, "water", HabitReminderScheduler.WATER));
  }

  @Test
  public void fastNotifiesOncePerFastAfterItsEnd() throws Exception {
    App app = App.start();
    String uid = FoodLibraryTest.signUp(app);
    JSONObject fast = habits(uid).put("water", false).put("fast", true).put("fastId", "fast-1");
    configure(app, fast.put("fastEnd", System.currentTimeMillis() + 3_600_000L));
    // An end one hour ahead gives no notification yet.
    assertNull("before its end", fire(app, "fast", HabitReminderScheduler.FAST));
    // The same JSONObject is reused, so this put replaces fastEnd while fastId stays fast-1.
    configure(app, fast.put("fastEnd", System.currentTimeMillis() - 1000));
    assertNotNull(fire(app, "fast", HabitReminderScheduler.FAST));
    notifications(app.activity).cancelAll();
    // A second fire for the same fastId posts nothing, even with the first notification cleared.
    assertNull("once per fast", fire(app, "fast", HabitReminderScheduler.FAST));
  }

  @Test
  public void aHabitNotificationRoutesOnce() throws Exception {
    // As with the widget, Capacitor hands the launch intent to the plugins as a new intent.
    App app = App.start(new Intent().putExtra("habitRoute", "water"));
    String listener = app.post("CalTrackerHabits", "addListener", new JSONObject().put("eventName", "habitOpen"));
    // The route from the launch intent is kept until a listener is added, and is then delivered to
    // it.
    assertEquals("water", app.answer(listener).getJSONObject("data").getString("route"));
    // That delivery used the route up, so consumeRoute returns none.
    assertFalse(app.call("CalTrackerHabits", "consumeRoute", "{}").getJSONObject("data").has("route"));
    // A later intent with a new route reaches the same listener.
    app.controller.newIntent(new Intent().putExtra("habitRoute", "fast"));
    assertEquals("fast", app.answer(listener).getJSONObject("data").getString("route"));
  }
}
