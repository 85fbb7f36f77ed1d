/*
 * Checks what MainActivity sets up at launch and the small device-facing plugins. It covers every
 * CalTracker plugin being registered on the bridge, the splash holding the first frame, back
 * presses being offered to the page, the stored launch theme, haptic feedback status, and keyboard
 * visibility from IME insets. Each test starts its own App and uses its call, post and answer
 * helpers.
 */
package com.personal.calorietracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.ViewRootImpl;
import android.view.WindowInsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void startKeepsTheSplashForASecondAndRegistersEveryPlugin() throws Exception {
    App app = App.start();
    assertNotNull(app.webView());
    for (String plugin : new String[] {"CalTrackerSecrets", "CalTrackerFirebase", "CalTrackerFoodLibrary", "CalTrackerBackup",
        "CalTrackerCamera", "CalTrackerFeedback", "CalTrackerWidget", "CalTrackerKeyboard", "CalTrackerNotifications",
        "CalTrackerHabits", "CalTrackerHealth"}) {
      // The plugin name is the failure message, so a missing registration is named in the test
      // output.
      assertNotNull(plugin, app.activity.getBridge().getPlugin(plugin));
    }
    android.view.View content = app.activity.findViewById(android.R.id.content);
    // dispatchOnPreDraw returns true when a listener cancels the draw, which is how the splash
    // keeps the first frame back.
    assertTrue("splash holds the first frame", content.getViewTreeObserver().dispatchOnPreDraw());
    // Advancing the main looper's clock by 1000 ms is enough for the pre-draw hold to end.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertFalse("splash lets go after 1 s", content.getViewTreeObserver().dispatchOnPreDraw());
  }

  @Test
  public void backAsksThePageFirst() throws Exception {
    App app = App.start();
    app.activity.getOnBackPressedDispatcher().onBackPressed();
    // Back is first sent to the page as a cancelable 'caltracker-back' event, and the JavaScript
    // result decides what happens next.
    assertTrue(shadowOf(app.webView()).getLastEvaluatedJavascript().contains("'caltracker-back',{cancelable:true}"));
    // A result of "true" keeps the activity open; the "false" below lets it finish.
    shadowOf(app.webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(app.activity.isFinishing());
    app.activity.getOnBackPressedDispatcher().onBackPressed();
    shadowOf(app.webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(app.activity.isFinishing());
  }

  @Test
  public void launchThemeIsStoredForTheNextStart() throws Exception {
    App app = App.start();
    assertTrue(app.call("CalTrackerFeedback", "setLaunchTheme", "{\"theme\":\"light\"}").getBoolean("success"));
    assertEquals("light", app.activity.getSharedPreferences("appearance", Context.MODE_PRIVATE).getString("theme", null));
    // An unknown theme is rejected, and the stored theme stays "light".
    JSONObject wrong = app.call("CalTrackerFeedback", "setLaunchTheme", "{\"theme\":\"sepia\"}");
    assertEquals("Invalid theme", wrong.getJSONObject("error").getString("message"));
    assertEquals("light", app.activity.getSharedPreferences("appearance", Context.MODE_PRIVATE).getString("theme", null));
    // "system" follows the device theme from now on, not the one it has at the moment.
    UiModeManager modes = (UiModeManager) app.activity.getSystemService(Context.UI_MODE_SERVICE);
    // Forcing night mode on first means the MODE_NIGHT_AUTO checked below cannot simply be a copy
    // of the current night setting.
    modes.setNightMode(UiModeManager.MODE_NIGHT_YES);
    assertTrue(app.call("CalTrackerFeedback", "setLaunchTheme", "{\"theme\":\"system\"}").getBoolean("success"));
    assertEquals(UiModeManager.MODE_NIGHT_AUTO, shadowOf(modes).getApplicationNightMode());
  }

  @Test
  public void hapticsFollowTheSettingAndTheVibrator() throws Exception {
    App app = App.start();
    // The three states in order: with a vibrator the result is requested, without one it is
    // unavailable, and with the system haptic setting at 0 it is system_off, even with empty
    // options.
    assertEquals("requested", app.call("CalTrackerFeedback", "perform", "{\"kind\":\"meal\"}").getJSONObject("data").getString("status"));
    shadowOf((Vibrator) app.activity.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
    assertEquals("unavailable", app.call("CalTrackerFeedback", "perform", "{\"kind\":\"meal\"}").getJSONObject("data").getString("status"));
    Settings.System.putInt(app.activity.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
    assertEquals("system_off", app.call("CalTrackerFeedback", "perform", "{}").getJSONObject("data").getString("status"));
  }

  @Test
  public void keyboardVisibilityFollowsTheImeInsets() throws Exception {
    App app = App.start();
    // The listener's callback id stays open, and its first answer comes from the insets change
    // below.
    String listener = app.post("CalTrackerKeyboard", "addListener", new JSONObject().put("eventName", "visibilityChanged"));
    assertFalse(app.call("CalTrackerKeyboard", "status", "{}").getJSONObject("data").getBoolean("visible"));
    ViewRootImpl root = app.activity.getWindow().getDecorView().getViewRootImpl();
    // Copies the current insets state and adds a visible IME source with a non-empty frame, so the
    // window sees the keyboard as shown.
    InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
    state.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime()).setFrame(0, 200, 2000, 4000).setVisible(true);
    root.getInsetsController().onStateChanged(state);
    assertTrue(app.answer(listener).getJSONObject("data").getBoolean("visible"));
    assertTrue(app.call("CalTrackerKeyboard", "status", "{}").getJSONObject("data").getBoolean("visible"));
  }
}
