/*
 * Gives the web app habit reminders: it reports and requests the notification permission,
 * validates reminder settings before handing them to HabitReminderScheduler, and passes on which
 * habit screen a notification asked to open. The route arrives as an intent extra and is either
 * read on demand through consumeRoute or pushed as a habitOpen event when a new intent reaches the
 * activity.
 */
package com.personal.calorietracker;

import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "CalTrackerHabits",
    permissions = {
        @Permission(strings = {"android.permission.POST_NOTIFICATIONS"}, alias = "notifications")
    }
)
public class CalTrackerHabitsPlugin extends Plugin {
    private JSObject status() {
        JSObject value = new JSObject();
        value.put("allowed", HabitReminderScheduler.allowed(getContext()));
        return value;
    }

    @PluginMethod
    public void status(PluginCall call) { call.resolve(status()); }

    @PluginMethod
    public void requestNotifications(PluginCall call) {
        // Below API 33 there is no runtime request for notifications, so the current status is
        // returned directly; otherwise permissionReturned resolves the same call after the dialog.
        if (Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAliases(new String[]{"notifications"}, call, "permissionReturned");
            return;
        }
        call.resolve(status());
    }

    @PermissionCallback
    private void permissionReturned(PluginCall call) { call.resolve(status()); }

    @PluginMethod
    public void configure(PluginCall call) {
        JSObject data = call.getData();
        String from = data.optString("from"), to = data.optString("to"), owner = data.optString("owner");
        int interval = data.optInt("interval"), goal = data.optInt("goal");
        // Rejects unless owner has 1 to 128 characters, both times pass validTime, from sorts
        // before to as strings, interval is 90, 120 or 180, goal is 250 to 6000, and total and
        // fastEnd are not negative; missing strings read as empty and missing numbers as 0.
        if (owner.isEmpty() || owner.length() > 128 || !HabitAlarmTimes.validTime(from) || !HabitAlarmTimes.validTime(to) ||
            from.compareTo(to) >= 0 || (interval != 90 && interval != 120 && interval != 180) ||
            goal < 250 || goal > 6000 || data.optInt("total") < 0 || data.optLong("fastEnd") < 0) {
            call.reject("Invalid reminder settings.");
            return;
        }
        HabitReminderScheduler.configure(getContext(), data);
        call.resolve(status());
    }

    @PluginMethod
    public void consumeRoute(PluginCall call) {
        JSObject result = takeRoute(getActivity().getIntent());
        call.resolve(result);
    }

    // The extra is removed after reading, so each route is delivered once and a later read of the
    // same intent gives an empty object; only water and fast are passed on.
    private JSObject takeRoute(Intent intent) {
        JSObject result = new JSObject();
        if (intent == null) return result;
        String route = intent.getStringExtra("habitRoute");
        intent.removeExtra("habitRoute");
        if ("water".equals(route) || "fast".equals(route)) result.put("route", route);
        return result;
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        JSObject result = takeRoute(intent);
        // The event is retained until a listener subscribes, so a route that arrives before the
        // web layer listens is still delivered.
        if (result.has("route")) notifyListeners("habitOpen", result, true);
    }
}
