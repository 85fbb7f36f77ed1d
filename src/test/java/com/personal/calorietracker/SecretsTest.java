/*
 * Tests of the CalTrackerSecrets plugin. A key is trimmed and validated, then stored in the
 * caltracker_secrets preferences in a form that does not contain it. It is read back by loadKey
 * and wiped by clearKey, or when its stored value no longer decrypts.
 */
package com.personal.calorietracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecretsTest {
  private static String key(App app) throws Exception {
    return app.call("CalTrackerSecrets", "loadKey", "{}").getJSONObject("data").getString("key");
  }

  @Test
  public void keyIsKeptEncryptedAndCleared() throws Exception {
    App app = App.start();
    assertEquals("", key(app));
    // Trimmed to five characters, this key is refused with an error.
    assertEquals("Invalid Gemini key.", app.call("CalTrackerSecrets", "saveKey", "{\"key\":\"   short    \"}").getJSONObject("error").getString("message"));
    // The surrounding spaces are dropped before saving, as the load below shows.
    app.call("CalTrackerSecrets", "saveKey", "{\"key\":\"  AIza-secret-123  \"}");
    SharedPreferences stored = app.activity.getSharedPreferences("caltracker_secrets", Context.MODE_PRIVATE);
    assertFalse(stored.getString("gemini", "").contains("AIza"));
    assertEquals("AIza-secret-123", key(app));
    app.call("CalTrackerSecrets", "clearKey", "{}");
    assertEquals("", key(app));
  }

  @Test
  public void aValueThatNoLongerDecryptsIsWiped() throws Exception {
    App app = App.start();
    app.call("CalTrackerSecrets", "saveKey", "{\"key\":\"AIza-secret-123\"}");
    SharedPreferences stored = app.activity.getSharedPreferences("caltracker_secrets", Context.MODE_PRIVATE);
    stored.edit().putString("gemini", "AAAAAAAAAAAAAAAAAAAAAAAAAAAA").commit();
    assertEquals("", key(app));
    // The unreadable value makes loadKey answer empty and also removes the stored IV entry.
    assertFalse(stored.contains("gemini_iv"));
  }
}
