/*
 * Runs a script of plugin calls against the app started under Robolectric. Each non-blank line is
 * parsed, posted through App.post, and its answer printed. If App.answer fails its assertion, the
 * call is reported as unanswered, together with any activity it started.
 */
package com.personal.calorietracker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app as Android does, here under Robolectric: mvn test -Dtest=Start -Dcalls=FILE. Each
 * line of FILE is one call of the web layer, {pluginId, methodName, options}; it is posted through
 * Capacitor's bridge and the answer the page receives is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void run() throws Exception {
    App app = App.start();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      if (line.isBlank()) continue;
      JSONObject call = new JSONObject(line);
      System.out.println("> " + line);
      // Options may be left out or be a non-object; either way an empty object is sent.
      String callbackId = app.post(call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options") == null ? new JSONObject() : call.getJSONObject("options"));
      try {
        System.out.println("< " + app.answer(callbackId));
      } catch (AssertionError waiting) {
        // Peeking leaves the intent queued for later lines.
        Intent opened = shadowOf(app.activity).peekNextStartedActivity();
        System.out.println("< no answer yet" + (opened == null ? "" : "; opened " + opened));
      }
    }
  }
}
