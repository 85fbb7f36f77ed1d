/*
 * Checks the CalTrackerHealth plugin that reads activity data from Health Connect. readings stores
 * one day's active energy, total energy, steps and sleep in HealthConnectStandIn, which is cleared
 * first. Permissions are granted through Robolectric's application shadow, and the readDay and
 * readRange answers are compared with those stored numbers. The last test resolves Health
 * Connect's rationale intent to HealthPrivacyActivity and checks the link in its text.
 */
package com.personal.calorietracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.health.connect.HealthConnectStandIn;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.SleepSessionRecord;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.TotalCaloriesBurnedRecord;
import android.health.connect.datatypes.units.Energy;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneId;

@RunWith(RobolectricTestRunner.class)
public class HealthTest {
  /**
   * The four read permissions a full answer needs; without them every metric is listed in errors.
   */
  static final String[] PERMISSIONS = {"android.permission.health.READ_ACTIVE_CALORIES_BURNED",
    "android.permission.health.READ_TOTAL_CALORIES_BURNED", "android.permission.health.READ_STEPS", "android.permission.health.READ_SLEEP"};

  static void readings(LocalDate day, long steps) {
    ZoneId zone = ZoneId.systemDefault();
    // Energy is stored in calories, so 300_000 reads back as 300 and 1_750_000 as 1750 in the
    // answer.
    HealthConnectStandIn.put(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL, day.atTime(10, 0).atZone(zone).toInstant(), Energy.fromCalories(300_000));
    HealthConnectStandIn.put(TotalCaloriesBurnedRecord.ENERGY_TOTAL, day.atTime(10, 0).atZone(zone).toInstant(), Energy.fromCalories(1_750_000));
    HealthConnectStandIn.put(StepsRecord.STEPS_COUNT_TOTAL, day.atTime(18, 0).atZone(zone).toInstant(), steps);
    // 28,800,000 ms is 480 minutes, the sleep value checked below.
    HealthConnectStandIn.put(SleepSessionRecord.SLEEP_DURATION_TOTAL, day.atTime(3, 0).atZone(zone).toInstant(), 28_800_000L);
  }

  @Test
  public void readingsOfADayAndItsWeekComeFromHealthConnect() throws Exception {
    App app = App.start();
    HealthConnectStandIn.clear();
    LocalDate yesterday = LocalDate.now().minusDays(1);
    readings(yesterday, 8000);
    readings(yesterday.minusDays(3), 6000);
    shadowOf(app.activity.getApplication()).grantPermissions(PERMISSIONS);
    JSONObject day = app.call("CalTrackerHealth", "readDay", "{\"date\":\"" + yesterday + "\"}").getJSONObject("data");
    assertTrue(day.getBoolean("connected"));
    assertEquals(0, day.getJSONArray("errors").length());
    assertEquals(300.0, day.getDouble("active"), 0.001);
    assertEquals(1750.0, day.getDouble("total"), 0.001);
    assertEquals(8000.0, day.getDouble("steps"), 0.001);
    assertEquals(480.0, day.getDouble("sleep"), 0.001);
    // Both week values equal two days' sums over seven: (8000 + 6000) / 7 = 2000 steps and (1750 +
    // 1750) / 7 = 500 total.
    assertEquals(2000.0, day.getDouble("weekSteps"), 0.001);
    assertEquals(500.0, day.getDouble("weekTotal"), 0.001);

    JSONObject range = app.call("CalTrackerHealth", "readRange", "{\"start\":\"" + yesterday.minusDays(3) + "\",\"end\":\"" + yesterday + "\"}").getJSONObject("data");
    // The range is inclusive, with four dates oldest first. A day without readings has null steps
    // rather than 0.
    assertEquals(4, range.getJSONArray("history").length());
    assertEquals(6000.0, range.getJSONArray("history").getJSONObject(0).getDouble("steps"), 0.001);
    assertTrue(range.getJSONArray("history").getJSONObject(1).isNull("steps"));
    assertEquals(yesterday.toString(), range.getJSONArray("history").getJSONObject(3).getString("date"));
    // Starting 367 days back exceeds the 366-day limit.
    assertEquals("Choose a valid date range of up to 366 days.", app.call("CalTrackerHealth", "readRange",
      "{\"start\":\"" + yesterday.minusDays(367) + "\",\"end\":\"" + yesterday + "\"}").getJSONObject("error").getString("message"));
  }

  @Test
  public void withoutPermissionEveryMetricIsListedAndBadDatesReject() throws Exception {
    App app = App.start();
    // With requestPermissions false, no permission prompt is made, and the answer shows the
    // no-permission state: every metric in errors, null values and a message.
    JSONObject day = app.call("CalTrackerHealth", "readDay", "{\"date\":\"" + LocalDate.now() + "\",\"requestPermissions\":false}").getJSONObject("data");
    assertEquals("[\"active\",\"total\",\"steps\",\"sleep\",\"weekSteps\",\"weekTotal\"]", day.getJSONArray("errors").toString());
    assertTrue(day.isNull("steps"));
    assertEquals("Tap Connect Health Connect to allow activity readings.", day.getString("message"));
    // Tomorrow and an impossible month 13 are both refused with the same message.
    for (String date : new String[] {LocalDate.now().plusDays(1).toString(), "2026-13-01"}) {
      assertEquals("Choose today or an earlier valid date.", app.call("CalTrackerHealth", "readDay", "{\"date\":\"" + date + "\"}").getJSONObject("error").getString("message"));
    }
  }

  @Test
  public void healthConnectsRationaleOpensThePrivacyScreen() {
    Intent rationale = new Intent("android.intent.action.VIEW_PERMISSION_USAGE").addCategory("android.intent.category.HEALTH_PERMISSIONS")
      .setPackage("com.personal.calorietracker");
    // The manifest must route the rationale intent, with the health permissions category, to
    // HealthPrivacyActivity in this package.
    ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(rationale, 0);
    assertEquals(HealthPrivacyActivity.class.getName(), found.activityInfo.name);
    HealthPrivacyActivity screen = Robolectric.buildActivity(HealthPrivacyActivity.class, rationale).setup().get();
    // The text is the first child of the first child of the content view.
    TextView text = (TextView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
    // The first link span in that text must point to the privacy policy page.
    assertEquals("https://policy-site.example/poshansense/privacy.html", links[0].getURL());
  }
}
