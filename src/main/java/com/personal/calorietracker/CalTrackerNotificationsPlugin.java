/*
 * Lets the web layer turn meal reminders on or off and set their three times, handing storage and
 * status to ReminderScheduler. schedule asks for the notification permission only when reminders
 * are being enabled on Android 13 or later without it. The permission callback then either saves
 * reminders as off and rejects, or continues into apply just as the direct path does.
 */
package com.personal.calorietracker;

import android.os.Build;

import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "CalTrackerNotifications",
    permissions = {
        @Permission(alias = "notifications", strings = "android.permission.POST_NOTIFICATIONS"),
    }
)
public class CalTrackerNotificationsPlugin extends Plugin {
    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(ReminderScheduler.status(getContext()));
    }

    @PluginMethod
    public void schedule(PluginCall call) {
        // A missing or null enabled value counts as off.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        // POST_NOTIFICATIONS is a runtime permission from API level 33, and turning reminders off
        // never prompts.
        if (enabled && Build.VERSION.SDK_INT >= 33
            && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAliases(
                new String[] { "notifications" },
                call,
                "permissionReturned"
            );
            return;
        }
        apply(call, enabled);
    }

    @PermissionCallback
    private void permissionReturned(PluginCall call) {
        if (getPermissionState("notifications") != PermissionState.GRANTED) {
            // On denial the chosen times are still saved, with reminders turned off.
            ReminderScheduler.save(
                getContext(),
                false,
                call.getString("breakfast", "11:00"),
                call.getString("lunch", "15:00"),
                call.getString("dinner", "22:30")
            );
            call.reject("Notification permission was not granted. Reminders remain off.");
            return;
        }
        apply(call, true);
    }

    private void apply(PluginCall call, boolean enabled) {
        String breakfast = call.getString("breakfast", "11:00");
        String lunch = call.getString("lunch", "15:00");
        String dinner = call.getString("dinner", "22:30");
        // All three times must pass before anything is saved, so one bad time leaves the stored
        // settings untouched.
        if (!ReminderScheduler.validTime(breakfast)
            || !ReminderScheduler.validTime(lunch)
            || !ReminderScheduler.validTime(dinner)) {
            call.reject("Choose valid reminder times.");
            return;
        }
        ReminderScheduler.save(getContext(), enabled, breakfast, lunch, dinner);
        // Resolves with the scheduler's status as read after saving.
        call.resolve(ReminderScheduler.status(getContext()));
    }
}
