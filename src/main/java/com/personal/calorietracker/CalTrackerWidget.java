/*
 * Draws the home-screen calorie widget from a shared preferences file that other code fills with
 * one owner's daily summary, plus per-widget appearance files keyed by widget id. Every entry
 * point ends in render for each affected id: a system update, a resize, a date or configuration
 * change, or a static call to refresh or clear. Render shows numbers only when the signed-in
 * Firebase user matches the stored owner and the stored date is today. It then builds one bitmap
 * surface per orientation and wires taps to open the main activity.
 */
package com.personal.calorietracker;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CalTrackerWidget extends AppWidgetProvider {
  /**
   * Name of the app-wide preferences file; the plugin writes the summary and the theme and
   * background defaults here, and render reads them back.
   */
  static final String PREFS = "caltracker-widget";

  /**
   * Removes the owner, date and daily numbers, then redraws, so every widget falls into the "open
   * to update" state because the owner check fails; per-macro targets and the theme and background
   * keys are left in place.
   */
  public static void clear(Context context) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .remove("owner").remove("date").remove("calories").remove("target")
      .remove("p").remove("c").remove("f").remove("updated").apply();
    refresh(context);
  }

  /**
   * Redraws every placed instance of this provider; with no instances the loop does nothing.
   */
  public static void refresh(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    int[] widgets = manager.getAppWidgetIds(new ComponentName(context, CalTrackerWidget.class));
    for (int id : widgets) render(context, manager, id);
  }

  @Override
  public void onDeleted(Context context, int[] widgetIds) {
    // Drops each removed widget's appearance file, so a later render for that id falls back to the
    // app-wide theme and background.
    for (int id : widgetIds) {
      context.getSharedPreferences("widget-appearance-" + id, Context.MODE_PRIVATE).edit().clear().apply();
    }
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
    for (int widgetId : widgetIds) render(context, manager, widgetId);
  }

  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int widgetId, Bundle newOptions) {
    render(context, manager, widgetId);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The base class must see the intent first so standard update, delete and options broadcasts
    // still reach onUpdate, onDeleted and onAppWidgetOptionsChanged.
    super.onReceive(context, intent);
    // Both the today check and the system night-mode theme depend on these events, so the numbers
    // hide after the date changes and the colours follow a dark-mode switch.
    if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction()) || Intent.ACTION_DATE_CHANGED.equals(intent.getAction())) refresh(context);
  }

  static void render(Context context, AppWidgetManager manager, int id) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // FirebaseAuth.getInstance needs an initialized default app; with none, the user is treated as
    // signed out.
    FirebaseUser current = FirebaseApp.getApps(context).isEmpty() ? null : FirebaseAuth.getInstance().getCurrentUser();
    boolean validOwner = current != null && current.getUid().equals(prefs.getString("owner", ""));
    String storedDate = prefs.getString("date", "");
    // Today's local date in the same yyyy-MM-dd form the plugin validates; the US locale keeps the
    // digits ASCII.
    String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    boolean hasToday = validOwner && today.equals(storedDate);
    SharedPreferences appearance = context.getSharedPreferences("widget-appearance-" + id, Context.MODE_PRIVATE);
    // Per-widget settings win, then the app-wide value, then "system", which follows the
    // night-mode bit of the current configuration.
    String theme = appearance.getString("theme", prefs.getString("theme", "system"));
    boolean dark = "dark".equals(theme) || ("system".equals(theme) && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
    Bundle options = manager.getAppWidgetOptions(id);
    boolean transparent = "transparent".equals(appearance.getString("background", prefs.getString("background", "opaque")));
    boolean translucent = "translucent".equals(appearance.getString("background", prefs.getString("background", "opaque")));
    // Launcher sizes are in dp: portrait is narrow and tall (min width, max height), landscape is
    // wide and short (max width, min height); 150 by 220 is used when the launcher gives none.
    int portraitWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 150);
    int portraitHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 220);
    int landscapeWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, portraitWidth);
    int landscapeHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, portraitHeight);
    int calories = prefs.getInt("calories", 0);
    // A missing target reads as 1 rather than 0.
    int target = prefs.getInt("target", 1);
    // Negative means over budget; for example a target of 2000 and 2300 calories gives -300,
    // spoken as "300 calories over".
    int remaining = target - calories;
    // With no stored time the epoch is formatted in the device's zone; the content description
    // only includes it when hasToday holds.
    String updated = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(prefs.getLong("updated", 0)));
    // From Android 8 the bundled variable font is set to weight 700 directly; older versions load
    // it and request synthetic bold.
    Typeface typeface = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? new Typeface.Builder(context.getAssets(), "public/fonts/Quicksand.ttf").setFontVariationSettings("'wght' 700").setWeight(700).build()
      : Typeface.create(Typeface.createFromAsset(context.getAssets(), "public/fonts/Quicksand.ttf"), Typeface.BOLD);
    int[] nutrition = {prefs.getInt("p", 0), prefs.getInt("c", 0), prefs.getInt("f", 0)};
    int[] targets = {prefs.getInt("pTarget", 1), prefs.getInt("cTarget", 1), prefs.getInt("fTarget", 1)};
    // One rendering for each orientation. RemoteViews(landscape, portrait) shows the one that
    // matches the launcher's orientation.
    RemoteViews portrait = surface(context, portraitWidth, portraitHeight, dark, transparent, translucent, hasToday, calories, remaining, nutrition, targets, target, updated, typeface);
    RemoteViews landscape = surface(context, landscapeWidth, landscapeHeight, dark, transparent, translucent, hasToday, calories, remaining, nutrition, targets, target, updated, typeface);
    // CLEAR_TOP reuses an existing main activity, and the widgetLog extra is what the plugin's
    // consumeLaunch and handleOnNewIntent look for.
    Intent launch = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("widgetLog", true);
    // A fixed request code with UPDATE_CURRENT means every widget shares one PendingIntent whose
    // extras are refreshed on each render.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 710, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    for (RemoteViews views : new RemoteViews[] { portrait, landscape }) {
      views.setOnClickPendingIntent(R.id.widget_root, pendingIntent);
      views.setOnClickPendingIntent(R.id.widget_ring, pendingIntent);
    }
    // Both views come from the same layout, which the two-orientation RemoteViews constructor
    // requires.
    manager.updateAppWidget(id, new RemoteViews(landscape, portrait));
  }

  private static RemoteViews surface(
    Context context,
    int width,
    int height,
    boolean dark,
    boolean transparent,
    boolean translucent,
    boolean hasToday,
    int calories,
    int remaining,
    int[] nutrition,
    int[] targets,
    int budget,
    String updated,
    Typeface typeface
  ) {
    // Every surface uses the same layout and differs only in background, ring bitmap and
    // description.
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.caltracker_widget);
    // Transparent wins over translucent; each of the other two has a dark and a light drawable.
    views.setInt(
      R.id.widget_root,
      "setBackgroundResource",
      transparent ? android.R.color.transparent : translucent ? (dark ? R.drawable.widget_translucent_dark : R.drawable.widget_translucent_light) : (dark ? R.drawable.widget_dark : R.drawable.widget_light)
    );
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // The ring image is drawn from this orientation's dp bounds with the screen density and font
    // scale, so each orientation gets its own bitmap.
    views.setImageViewBitmap(
      R.id.widget_ring,
      WidgetRenderer.render(
        width,
        height,
        metrics.density,
        context.getResources().getConfiguration().fontScale,
        typeface,
        dark,
        transparent,
        hasToday,
        calories,
        remaining,
        nutrition,
        targets,
        budget,
        updated
      )
    );
    // Screen readers get the numbers as text; without today's data the description only prompts to
    // open the app.
    views.setContentDescription(
      R.id.widget_root,
      "PoshanSense. " + (
        hasToday
          ? Math.abs(remaining) + (remaining >= 0 ? " calories remaining. " : " calories over. ") + calories + " food calories. Protein " + nutrition[0] + " grams. Carbs " + nutrition[1] + " grams. Fat " + nutrition[2] + " grams. Updated " + updated + ". "
          : "Open to update today. "
      ) + "Tap to log a meal."
    );
    return views;
  }
}
