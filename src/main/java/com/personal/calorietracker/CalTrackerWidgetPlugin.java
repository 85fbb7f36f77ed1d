/*
 * Bridges the web layer to the widget through Capacitor: update validates a daily summary, stores
 * it for the signed-in user and redraws, clear wipes it, and requestPin asks the launcher to place
 * the widget. Widget taps open the main activity with a widgetLog extra, which consumeLaunch
 * reports on a cold start and handleOnNewIntent forwards as an openLog event when the activity is
 * already running; both remove the extras so a launch is reported once.
 */
package com.personal.calorietracker;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

@CapacitorPlugin(name = "CalTrackerWidget")
public class CalTrackerWidgetPlugin extends Plugin {
  @PluginMethod
  public void update(PluginCall call) {
    String date = call.getString("date", "");
    int calories = call.getInt("calories", -1);
    int target = call.getInt("target", 0);
    // A bad date, negative or missing calories, or a target below 1 is rejected before anything is
    // stored.
    if (!date.matches("\\d{4}-\\d{2}-\\d{2}") || calories < 0 || target < 1) {
      call.reject("Invalid widget summary");
      return;
    }
    FirebaseUser current = FirebaseApp.getApps(getContext()).isEmpty() ? null : FirebaseAuth.getInstance().getCurrentUser();
    // A summary for someone other than the signed-in user, or with nobody signed in, empties the
    // widget and still resolves.
    if (current == null || !current.getUid().equals(call.getString("owner", ""))) {
      CalTrackerWidget.clear(getContext());
      call.resolve();
      return;
    }
    // Macro targets are clamped to at least 1 and macro totals to at least 0, so a target of 0 is
    // stored as 1.
    int pTarget = Math.max(1, call.getInt("pTarget", 1));
    int cTarget = Math.max(1, call.getInt("cTarget", 1));
    int fTarget = Math.max(1, call.getInt("fTarget", 1));
    // Theme and background go to the app-wide keys that render uses when a widget has no
    // appearance file of its own; updated records the write time shown on the widget.
    getContext().getSharedPreferences(CalTrackerWidget.PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString("owner", current.getUid())
      .putString("date", date)
      .putInt("calories", calories)
      .putInt("target", target)
      .putInt("pTarget", pTarget)
      .putInt("cTarget", cTarget)
      .putInt("fTarget", fTarget)
      .putInt("p", Math.max(0, call.getInt("p", 0)))
      .putInt("c", Math.max(0, call.getInt("c", 0)))
      .putInt("f", Math.max(0, call.getInt("f", 0)))
      .putString("theme", call.getString("theme", "system"))
      .putString("background", call.getString("background", "opaque"))
      .putLong("updated", System.currentTimeMillis())
      .apply();
    CalTrackerWidget.refresh(getContext());
    call.resolve();
  }

  @PluginMethod
  public void requestPin(PluginCall call) {
    Activity activity = getActivity();
    if (activity == null) {
      call.reject("Open PoshanSense to add a widget.");
      return;
    }
    // Pinning needs Android 8+; otherwise "requested" is reported as false.
    activity.runOnUiThread(() -> {
      try {
        AppWidgetManager manager = AppWidgetManager.getInstance(getContext());
        // Short-circuiting keeps the pinning calls off devices below Android 8; false also covers
        // launchers without pinning support or a declined request.
        boolean requested = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          && manager.isRequestPinAppWidgetSupported()
          && manager.requestPinAppWidget(new ComponentName(getContext(), CalTrackerWidget.class), null, null);
        JSObject result = new JSObject();
        result.put("requested", requested);
        call.resolve(result);
      } catch (RuntimeException error) {
        // Errors from the launcher call reject the call instead of escaping the UI-thread
        // runnable.
        call.reject("Could not open the widget picker.", error);
      }
    });
  }

  @PluginMethod
  public void clear(PluginCall call) {
    CalTrackerWidget.clear(getContext());
    call.resolve();
  }

  @PluginMethod
  public void consumeLaunch(PluginCall call) {
    Intent intent = getActivity().getIntent();
    boolean open = intent != null && intent.getBooleanExtra("widgetLog", false);
    // The nutrition flag counts only on a widget launch.
    boolean nutrition = open && intent.getBooleanExtra("widgetNutrition", false);
    if (open) {
      intent.removeExtra("widgetLog");
      intent.removeExtra("widgetNutrition");
    }
    JSObject result = new JSObject();
    result.put("open", open);
    result.put("nutrition", nutrition);
    call.resolve(result);
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    if (intent.getBooleanExtra("widgetLog", false)) {
      JSObject result = new JSObject();
      result.put("nutrition", intent.getBooleanExtra("widgetNutrition", false));
      intent.removeExtra("widgetLog");
      intent.removeExtra("widgetNutrition");
      // Retaining the event keeps it for a listener that registers later.
      notifyListeners("openLog", result, true);
    }
  }
}
