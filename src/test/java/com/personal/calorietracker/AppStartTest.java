package com.personal.calorietracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void startRegistersEveryPluginAndBringsUpTheWebView() throws Exception {
    App app = App.start();
    assertNotNull(app.webView());
    for (String plugin : new String[] {"CalTrackerSecrets", "CalTrackerFirebase", "CalTrackerFoodLibrary", "CalTrackerBackup",
        "CalTrackerCamera", "CalTrackerFeedback", "CalTrackerWidget", "CalTrackerKeyboard", "CalTrackerNotifications",
        "CalTrackerHabits", "CalTrackerHealth"}) {
      assertNotNull(plugin, app.activity.getBridge().getPlugin(plugin));
    }
    JSONObject answer = app.call("CalTrackerFeedback", "setLaunchTheme", "{\"theme\":\"dark\"}");
    assertTrue(answer.toString(), answer.getBoolean("success"));
  }
}
