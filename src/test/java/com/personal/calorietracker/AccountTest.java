/*
 * Exercises the CalTrackerFirebase plugin end to end: sign-up and sign-in, sign-out, tokens, the
 * cloud journal and analytics. Each test starts its own App, which builds MainActivity under
 * Robolectric and sends every call over the Capacitor bridge. The static helpers email, emailAuth
 * and error build call options and read the message of a failed answer, and FoodLibraryTest reuses
 * them to sign up. App.call waits for its answer. App.post followed later by App.answer lets a
 * test start a call, work a screen or send a second call, and only then collect the first result.
 */
package com.personal.calorietracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.firebase.ui.auth.SignInStandInActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
  static String email() { return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com"; }

  /**
   * With createAccount true the call signs up, and with false it signs in. The whole {success,
   * data | error} answer is returned, so callers choose between getJSONObject("data") and error().
   */
  static JSONObject emailAuth(App app, String email, String password, boolean create) throws Exception {
    return app.call("CalTrackerFirebase", "emailAuth", new JSONObject().put("email", email).put("password", password).put("createAccount", create).toString());
  }

  /**
   * Throws JSONException when the answer carries no error, so a call that unexpectedly succeeds
   * fails the test at this point.
   */
  static String error(JSONObject answer) throws Exception { return answer.getJSONObject("error").getString("message"); }

  @Test
  public void emailAccountsSignUpSignInAndFailAsTheServiceSays() throws Exception {
    App app = App.start();
    // Before any analytics consent the status reports noticeRequired true; the analytics test
    // shows it turning false after consent.
    JSONObject status = app.call("CalTrackerFirebase", "status", "{}").getJSONObject("data");
    assertTrue(status.getBoolean("configured"));
    assertTrue(status.getBoolean("noticeRequired"));
    String email = email();
    JSONObject created = emailAuth(app, email, "secret-1", true).getJSONObject("data");
    assertTrue(created.getBoolean("isNewUser"));
    assertEquals(email, created.getJSONObject("user").getString("email"));
    assertEquals("email", created.getJSONObject("user").getString("provider"));
    // Signing in to the account just created answers isNewUser false, which tells sign-in apart
    // from the sign-up above.
    assertFalse(emailAuth(app, email, "secret-1", false).getJSONObject("data").getBoolean("isNewUser"));
    // Each of these four calls fails differently: a wrong password, an existing email on sign-up,
    // a three-character password on a fresh email, and an empty password. Each failure maps to its
    // own user-facing message.
    assertEquals("Could not sign in. Check your email and password, or reset your password.", error(emailAuth(app, email, "wrong-1", false)));
    assertEquals("This email already has an account. Sign in or reset your password.", error(emailAuth(app, email, "secret-1", true)));
    assertEquals("Choose a stronger password with at least 6 characters.", error(emailAuth(app, email(), "abc", true)));
    assertEquals("Enter your email and password.", error(emailAuth(app, email, "", false)));
    // Both posts go out before either answer is collected, so the second arrives while the first
    // sign-in is still running and is refused rather than queued.
    String first = app.post("CalTrackerFirebase", "emailAuth", new JSONObject().put("email", email).put("password", "secret-1"));
    String second = app.post("CalTrackerFirebase", "emailAuth", new JSONObject().put("email", email).put("password", "secret-1"));
    assertTrue(app.answer(first).getBoolean("success"));
    assertEquals("Sign in is already in progress.", error(app.answer(second)));
    // Reset answers success even for an address with no account.
    assertTrue(app.call("CalTrackerFirebase", "resetPassword", "{\"email\":\"nobody@example.com\"}").getBoolean("success"));
  }

  /**
   * Plays the user's part on the screen the plugin opens. It checks that the next started activity
   * is SignInStandInActivity and builds it with that intent. It types the account into the form's
   * first child, then clicks the second child to continue or the third to cancel. Finally it hands
   * the screen's result code and intent back to MainActivity.
   */
  private static Intent signInScreen(App app, boolean cont, String account) {
    Intent opened = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(SignInStandInActivity.class.getName(), opened.getComponent().getClassName());
    Activity screen = Robolectric.buildActivity(SignInStandInActivity.class, opened).setup().get();
    LinearLayout form = (LinearLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    ((EditText) form.getChildAt(0)).setText(account);
    ((Button) form.getChildAt(cont ? 1 : 2)).performClick();
    // Until receiveResult runs, MainActivity has no outcome to deliver, so the pending signIn call
    // stays unanswered.
    shadowOf(app.activity).receiveResult(opened, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    return opened;
  }

  @Test
  public void googleSignInGoesThroughTheSignInScreen() throws Exception {
    App app = App.start();
    // The email provider is refused through signIn with a code; email accounts go only through
    // emailAuth.
    assertEquals("LEGACY_EMAIL_UI_DISABLED", app.call("CalTrackerFirebase", "signIn", "{\"provider\":\"email\"}").getJSONObject("error").getString("code"));
    String account = email();
    String call = app.post("CalTrackerFirebase", "signIn", new JSONObject().put("provider", "google"));
    // settle lets the plugin thread run the call and the main thread start the sign-in activity,
    // so signInScreen finds it.
    app.settle();
    signInScreen(app, true, account);
    JSONObject signedIn = app.answer(call).getJSONObject("data");
    assertTrue(signedIn.getBoolean("isNewUser"));
    assertEquals("google", signedIn.getJSONObject("user").getString("provider"));
    call = app.post("CalTrackerFirebase", "signIn", new JSONObject().put("provider", "google"));
    app.settle();
    // Same account, but the cancel button is pressed, so the call ends with AUTH_CANCELLED instead
    // of a user.
    signInScreen(app, false, account);
    assertEquals("AUTH_CANCELLED", app.answer(call).getJSONObject("error").getString("code"));
  }

  @Test
  public void signOutClearsTheWidgetAndHabitRemindersAndTokensNeedAUser() throws Exception {
    App app = App.start();
    emailAuth(app, email(), "secret-1", true);
    // The length check only proves that a non-empty token was issued; its content is not
    // inspected.
    assertTrue(app.call("CalTrackerFirebase", "getIdToken", "{}").getJSONObject("data").getString("token").length() > 10);
    // Seeds widget and habit-reminder preferences with an owner and values, so the effect of
    // signOut on them can be seen.
    app.activity.getSharedPreferences(CalTrackerWidget.PREFS, Context.MODE_PRIVATE).edit().putString("owner", "x").putInt("calories", 900).commit();
    HabitReminderScheduler.prefs(app.activity).edit().putBoolean("water", true).putString("owner", "x").commit();
    assertTrue(app.call("CalTrackerFirebase", "signOut", "{}").getBoolean("success"));
    assertNull(FirebaseAuth.getInstance().getCurrentUser());
    assertFalse(app.activity.getSharedPreferences(CalTrackerWidget.PREFS, Context.MODE_PRIVATE).contains("calories"));
    // Reading with a default of true means the assertion passes only if a stored false is found
    // after signOut.
    assertFalse(HabitReminderScheduler.prefs(app.activity).getBoolean("water", true));
    assertEquals("Sign in to sync your journal.", error(app.call("CalTrackerFirebase", "getIdToken", "{}")));
  }

  @Test
  public void journalIsKeptInTheUsersCloudDocument() throws Exception {
    App app = App.start();
    emailAuth(app, email(), "secret-1", true);
    assertFalse(app.call("CalTrackerFirebase", "loadJournal", "{}").getJSONObject("data").getBoolean("exists"));
    // This save is refused. The next one passes the journal as JSON text together with a
    // millisecond updatedAt.
    assertFalse(app.call("CalTrackerFirebase", "saveJournal", "{\"journal\":\"x\"}").getBoolean("success"));
    // The journal travels as a string holding JSON, so it comes back as that exact string rather
    // than as a parsed object.
    assertTrue(app.call("CalTrackerFirebase", "saveJournal", "{\"journal\":\"{\\\"days\\\":[]}\",\"updatedAt\":1700000000000}").getBoolean("success"));
    JSONObject loaded = app.call("CalTrackerFirebase", "loadJournal", "{}").getJSONObject("data");
    assertTrue(loaded.getBoolean("exists"));
    assertEquals("{\"days\":[]}", loaded.getString("journal"));
    assertEquals(1700000000000L, loaded.getLong("updatedAt"));
  }

  @Test
  public void analyticsLogsOnlyConsentedAllowlistedWellFormedEvents() throws Exception {
    App app = App.start();
    // Sent before consent, this event must not reach the FirebaseAnalytics log tag.
    app.call("CalTrackerFirebase", "logEvent", "{\"name\":\"interaction\",\"params\":{\"feature\":\"early\"}}");
    assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
    app.call("CalTrackerFirebase", "setAnalyticsConsent", "{\"enabled\":true}");
    JSONObject status = app.call("CalTrackerFirebase", "status", "{}").getJSONObject("data");
    assertTrue(status.getBoolean("enabled"));
    assertFalse(status.getBoolean("noticeRequired"));
    // All five calls answer success, but only the first and last are logged. The three in the
    // middle are dropped silently.
    for (String event : new String[] {
        "{\"name\":\"interaction\",\"params\":{\"feature\":\"Lunch Box!\",\"secret\":\"leak\"}}",
        "{\"name\":\"made_up\",\"params\":{\"feature\":\"x\"}}",
        "{\"name\":\"ai_request_started\",\"params\":{\"input_kind\":\"video\"}}",
        "{\"name\":\"briefs_engagement\",\"params\":{\"action\":\"next\"}}",
        "{\"name\":\"ai_request_started\",\"params\":{\"input_kind\":\"image\"}}"}) {
      assertTrue(app.call("CalTrackerFirebase", "logEvent", event).getBoolean("success"));
    }
    String logged = ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
    assertEquals(2, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
    // The logged feature value has its space and exclamation mark turned into underscores, and the
    // extra "secret" parameter never reaches the log.
    assertTrue(logged, logged.contains("feature=Lunch_Box_'") && !logged.contains("leak"));
    assertTrue(logged, logged.contains("input_kind=image"));
  }
}
