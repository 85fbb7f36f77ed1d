/*
 * Robolectric tests of the home-screen widget. Widgets are placed through the AppWidgetManager
 * shadow, the CalTrackerWidget plugin is called to store a day's summary, and each widget's
 * rendered views are read back, mainly the spoken content description of its root. Further tests
 * cover pin requests, the launch intents a widget tap produces, and the per-widget appearance
 * screen, whose choices live in a widget-appearance-<id> preferences file.
 */
package com.personal.calorietracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
  static String spoken(AppWidgetManager manager, int id) {
    // Reads the views the shadow last rendered for that widget id, so it reflects the latest
    // update.
    return shadowOf(manager).getViewFor(id).findViewById(R.id.widget_root).getContentDescription().toString();
  }

  /** Places a widget as the launcher does: bound, with the provider's info. */
  static int place(AppWidgetManager manager, Context context) {
    // createWidget binds an id, but the provider info is attached separately so that lookups by
    // the provider's component find this widget.
    int id = shadowOf(manager).createWidget(CalTrackerWidget.class, R.layout.caltracker_widget);
    AppWidgetProviderInfo info = new AppWidgetProviderInfo();
    info.provider = new ComponentName(context, CalTrackerWidget.class);
    shadowOf(manager).putWidgetInfo(id, info);
    // Views are rebuilt on each update rather than reapplied to the old ones.
    shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
    // Draws the widget at once, before any summary exists.
    CalTrackerWidget.refresh(context);
    return id;
  }

  static JSONObject update(App app, String owner, String date, int calories, int target) throws Exception {
    // Macros are fixed at 50, 120 and 40 grams with a protein target of 100, so only owner, date,
    // calories and target vary.
    return app.call("CalTrackerWidget", "update", new JSONObject().put("owner", owner).put("date", date).put("calories", calories)
      .put("target", target).put("p", 50).put("c", 120).put("f", 40).put("pTarget", 100).toString());
  }

  @Test
  public void summaryOfTheSignedInOwnerIsStoredAndDrawnOnEveryWidget() throws Exception {
    App app = App.start();
    String uid = FoodLibraryTest.signUp(app);
    AppWidgetManager manager = AppWidgetManager.getInstance(app.activity);
    int first = place(manager, app.activity);
    int second = place(manager, app.activity);
    // With no summary stored, every widget invites the user to open the app.
    assertTrue(spoken(manager, first).contains("Open to update today."));
    String today = HabitReminderScheduler.today();
    assertTrue(update(app, uid, today, 1200, 2000).getBoolean("success"));
    for (int id : new int[] {first, second}) {
      // Remaining is target minus eaten: 2000 - 1200 = 800.
      assertTrue(spoken(manager, id).startsWith("PoshanSense. 800 calories remaining. 1200 food calories. Protein 50 grams. Carbs 120 grams. Fat 40 grams. Updated "));
      View ring = shadowOf(manager).getViewFor(id).findViewById(R.id.widget_ring);
      // The ring is drawn into a bitmap.
      assertTrue(((ImageView) ring).getDrawable() instanceof BitmapDrawable);
    }
    SharedPreferences prefs = app.activity.getSharedPreferences(CalTrackerWidget.PREFS, Context.MODE_PRIVATE);
    // A day-first slash date, negative calories and a zero target are each refused.
    assertEquals("Invalid widget summary", update(app, uid, "16/12/2026", 100, 2000).getJSONObject("error").getString("message"));
    assertEquals("Invalid widget summary", update(app, uid, today, -1, 2000).getJSONObject("error").getString("message"));
    assertEquals("Invalid widget summary", update(app, uid, today, 100, 0).getJSONObject("error").getString("message"));
    // The refused updates wrote nothing: calories are still 1200.
    assertEquals(1200, prefs.getInt("calories", 0));

    // Stored calories are changed behind the plugin. An options-changed broadcast then redraws the
    // first widget from the preferences: 2300 - 2000 = 300 over.
    prefs.edit().putInt("calories", 2300).commit();
    Bundle options = new Bundle();
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
    app.activity.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(app.activity, CalTrackerWidget.class)
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
    app.settle();
    assertTrue(spoken(manager, first), spoken(manager, first).contains("300 calories over."));

    assertTrue(update(app, "someone-else", today, 100, 2000).getBoolean("success"));
    // A summary for another owner still succeeds, but it removes the stored owner, and the widgets
    // go back to the placeholder.
    assertFalse(prefs.contains("owner"));
    assertTrue(spoken(manager, second).contains("Open to update today."));

    app.activity.getSharedPreferences("widget-appearance-" + first, Context.MODE_PRIVATE).edit().putString("theme", "dark").commit();
    // Deleting the first widget removes its own appearance preferences.
    app.activity.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app.activity, CalTrackerWidget.class)
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
    app.settle();
    assertFalse(app.activity.getSharedPreferences("widget-appearance-" + first, Context.MODE_PRIVATE).contains("theme"));
  }

  @Test
  public void pinningAnswersWhatTheLauncherSupports() throws Exception {
    App app = App.start();
    AppWidgetManager manager = AppWidgetManager.getInstance(app.activity);
    shadowOf(manager).setRequestPinAppWidgetSupported(true);
    // requested follows whether the launcher reports pin support.
    assertTrue(app.call("CalTrackerWidget", "requestPin", "{}").getJSONObject("data").getBoolean("requested"));
    shadowOf(manager).setRequestPinAppWidgetSupported(false);
    assertFalse(app.call("CalTrackerWidget", "requestPin", "{}").getJSONObject("data").getBoolean("requested"));
  }

  @Test
  public void aWidgetTapIsReportedOnce() throws Exception {
    // Capacitor hands the launch intent to the plugins as a new intent, so a cold start from the
    // widget arrives as the retained openLog event, and consumeLaunch then finds it taken.
    App app = App.start(new Intent().putExtra("widgetLog", true));
    String listener = app.post("CalTrackerWidget", "addListener", new JSONObject().put("eventName", "openLog"));
    // No widgetNutrition extra was given, so nutrition is false.
    assertFalse(app.answer(listener).getJSONObject("data").getBoolean("nutrition"));
    assertFalse(app.call("CalTrackerWidget", "consumeLaunch", "{}").getJSONObject("data").getBoolean("open"));
    // A tap with widgetNutrition set, arriving while the app runs, reaches the same listener with
    // nutrition true.
    app.controller.newIntent(new Intent().putExtra("widgetLog", true).putExtra("widgetNutrition", true));
    assertTrue(app.answer(listener).getJSONObject("data").getBoolean("nutrition"));
  }

  @Test
  public void appearanceScreenSavesPerWidgetAndCancelsForAnUnknownId() throws Exception {
    App app = App.start();
    AppWidgetManager manager = AppWidgetManager.getInstance(app.activity);
    int id = place(manager, app.activity);
    // Preset so the screen must show the saved background rather than its default.
    app.activity.getSharedPreferences("widget-appearance-" + id, Context.MODE_PRIVATE).edit().putString("background", "translucent").commit();
    Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    ActivityController<WidgetSettingsActivity> screen = Robolectric.buildActivity(WidgetSettingsActivity.class, configure).setup();
    ViewGroup form = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
    ViewGroup root = (ViewGroup) form.getChildAt(0);
    // The form is found by position: children 2 and 4 of its root are the background and theme
    // groups, and child 5 is the save button. Reordering the layout breaks these casts.
    RadioGroup background = (RadioGroup) root.getChildAt(2);
    RadioGroup theme = (RadioGroup) root.getChildAt(4);
    assertEquals("translucent", background.findViewById(background.getCheckedRadioButtonId()).getTag());
    ((RadioButton) background.getChildAt(2)).performClick();
    ((RadioButton) theme.getChildAt(2)).performClick();
    ((Button) root.getChildAt(5)).performClick();
    // Clicking the third option of each group and saving gives transparent and dark, and the
    // widget id comes back with RESULT_OK.
    assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
    assertEquals(id, shadowOf(screen.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    SharedPreferences saved = app.activity.getSharedPreferences("widget-appearance-" + id, Context.MODE_PRIVATE);
    assertEquals("transparent", saved.getString("background", null));
    assertEquals("dark", saved.getString("theme", null));

    // An id with no placed widget closes the screen with RESULT_CANCELED.
    Activity unknown = Robolectric.buildActivity(WidgetSettingsActivity.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 999)).setup().get();
    assertTrue(unknown.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(unknown).getResultCode());
  }
}
