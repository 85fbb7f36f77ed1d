/*
 * Gives the web layer two calls: one records the chosen app theme and applies it to the system
 * night mode, the other plays a short haptic confirmation. setLaunchTheme writes the theme to the
 * "appearance" shared preferences and, from Android 12, passes it to UiModeManager. perform runs
 * on the UI thread and honours the system haptic setting. It tries view haptics for kinds other
 * than meal, then falls back to the vibrator with effects chosen by API level. Every non-error
 * outcome resolves through the resolve helper with a status string.
 */
package com.personal.calorietracker;

import android.app.UiModeManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CalTrackerFeedback")
public class CalTrackerFeedbackPlugin extends Plugin {
    @PluginMethod
    public void setLaunchTheme(PluginCall call) {
        String theme = call.getString("theme", "system");
        // Only dark, light or system are accepted; a missing value defaults to system.
        if (!"dark".equals(theme) && !"light".equals(theme) && !"system".equals(theme)) {
            call.reject("Invalid theme");
            return;
        }
        // The choice is stored even below Android 12, where no night mode change is made.
        getContext()
            .getSharedPreferences("appearance", Context.MODE_PRIVATE)
            .edit()
            .putString("theme", theme)
            .apply();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            UiModeManager manager = (UiModeManager) getContext().getSystemService(Context.UI_MODE_SERVICE);
            if (manager != null) {
                // "system" passes MODE_NIGHT_AUTO, so the app follows later system theme changes.
                // This API exists only from Android 12.
                manager.setApplicationNightMode(
                    "dark".equals(theme) ? UiModeManager.MODE_NIGHT_YES :
                    "light".equals(theme) ? UiModeManager.MODE_NIGHT_NO :
                    UiModeManager.MODE_NIGHT_AUTO
                );
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void perform(PluginCall call) {
        // View.performHapticFeedback must run on the UI thread.
        if (getActivity() == null) {
            resolve(call, "unavailable");
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                // Respect the person's Android tap-feedback setting.
                if (Settings.System.getInt(getContext().getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 0) {
                    resolve(call, "system_off");
                    return;
                }

                // Meals go straight to the vibrator; other kinds try view haptics first.
                String kind = call.getString("kind", "tap");
                boolean meal = "meal".equals(kind);
                // CONFIRM exists only from Android 11, so "saved" falls back to CONTEXT_CLICK
                // below that, as every other kind does.
                int constant = ("saved".equals(kind) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ?
                        HapticFeedbackConstants.CONFIRM :
                        HapticFeedbackConstants.CONTEXT_CLICK;
                // A false return means the view did not play the feedback, which sends the call on
                // to the vibrator.
                if (!meal && getActivity().getWindow().getDecorView().performHapticFeedback(constant)) {
                    resolve(call, "requested");
                    return;
                }

                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    // Sonification usage marks these vibrations as interface feedback.
                    AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .build();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Android 10 and later use predefined effects: double click for a meal,
                        // click otherwise.
                        vibrator.vibrate(
                            VibrationEffect.createPredefined(meal ? VibrationEffect.EFFECT_DOUBLE_CLICK : VibrationEffect.EFFECT_CLICK),
                            attributes
                        );
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Double pulse for a meal, a single short pulse otherwise.
                        vibrator.vibrate(meal ?
                            VibrationEffect.createWaveform(new long[] {0, 18, 65, 26}, -1) :
                            VibrationEffect.createOneShot(18, -1), attributes);
                    } else {
                        // Before Android 8 the raw pattern is used: a 0 ms delay, then alternating
                        // on and off durations in milliseconds, and -1 for no repeat.
                        vibrator.vibrate(meal ? new long[] {0, 18, 65, 26} : new long[] {0, 18}, -1, attributes);
                    }
                    resolve(call, "requested");
                } else {
                    resolve(call, "unavailable");
                }
            } catch (RuntimeException error) {
                // Runtime failures from the settings, view or vibrator calls reject the call
                // instead of leaving it unresolved.
                call.reject("Haptic feedback unavailable", error);
            }
        });
    }

    /**
     * Resolves with an object holding only status, which is requested, system_off or unavailable.
     */
    private void resolve(PluginCall call, String status) {
        JSObject result = new JSObject();
        result.put("status", status);
        call.resolve(result);
    }
}
