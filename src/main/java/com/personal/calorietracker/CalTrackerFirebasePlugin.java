/*
 * Bridges a Capacitor web layer to Firebase for sign-in, analytics and cloud backup of a journal.
 * Once load marks Firebase as configured, plugin methods call Firebase Auth, FirebaseUI, Firestore
 * or Analytics and answer each PluginCall from the task's success or failure listener. Two fields
 * are shared across calls: configured gates most entry points, and authInProgress keeps a second
 * email or Google sign-in from starting while one is pending. Analytics goes only through
 * analyticsEvent, which drops events unless consent is stored in the "caltracker_privacy"
 * preferences and the name is allow-listed; the user id sent to analytics is a hashed diagnostic
 * id.
 */
package com.personal.calorietracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;

import androidx.activity.result.ActivityResult;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.FirebaseUiException;
import com.firebase.ui.auth.IdpResponse;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@CapacitorPlugin(name = "CalTrackerFirebase")
public class CalTrackerFirebasePlugin extends Plugin {
  /**
   * Allow-list checked by analyticsEvent; a name outside it is dropped silently, including any
   * name sent through logEvent.
   */
  private static final Set<String> EVENTS = new HashSet<>(Arrays.asList(
    "app_open", "screen_view", "auth_started", "login", "sign_up", "auth_failed", "journal_sync", "interaction", "meal_added", "data_issue_detected", "onboarding_completed",
    "ai_request_started", "ai_request_finished", "briefs_engagement"
  ));
  /**
   * Only these keys are copied out of script-supplied params by safeParams; any other key is
   * ignored.
   */
  private static final Set<String> EVENT_PARAMS = new HashSet<>(Arrays.asList(
    "screen_name", "method", "feature", "action", "outcome", "source", "issue", "category", "input_kind", "cache", "latency", "position"
  ));
  /**
   * Set once in load; emailAuth, resetPassword, signIn, setAnalyticsConsent and status check it,
   * and analyticsEvent drops everything while it is false.
   */
  private boolean configured;
  /**
   * Set only after input checks pass and a sign-in task or window is started, and cleared in each
   * completion or error path, so a rejected early call never leaves it stuck true.
   */
  private boolean authInProgress;

  @Override
  public void load() {
    try {
      // initializeApp returns null when no Firebase options are found, so the getApps check also
      // counts an app that already exists as configured.
      configured = FirebaseApp.initializeApp(getContext()) != null || !FirebaseApp.getApps(getContext()).isEmpty();
      if (configured) {
        FirebaseAppCheck.getInstance().installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance());
        FirebaseAnalytics.getInstance(getContext()).setAnalyticsCollectionEnabled(analyticsEnabled());
        applyAnalyticsIdentity();
      }
    } catch (Exception exception) {
      // Any failure in setup leaves the plugin unconfigured instead of crashing the host app.
      configured = false;
    }
  }

  private boolean analyticsEnabled() {
    // Consent defaults to false, so analytics stays off until setAnalyticsConsent stores true.
    return getContext().getSharedPreferences("caltracker_privacy", Context.MODE_PRIVATE).getBoolean("analytics", false);
  }

  // Stable 8-digit id derived from the uid, so analytics never sees the raw uid.
  private String diagnosticId(FirebaseUser user) {
    if (user == null) return null;
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(("caltracker-diagnostics:" + user.getUid()).getBytes(StandardCharsets.UTF_8));
      // The digest is read as a non-negative number and reduced mod 90000000, so adding 10000000
      // always lands in 10000000..99999999; a remainder of 5 gives "10000005".
      return String.format(Locale.US, "%08d", 10000000 + new BigInteger(1, digest).mod(BigInteger.valueOf(90000000L)).intValue());
    } catch (Exception exception) {
      // Fallback when SHA-256 is unavailable: the uid's hashCode, read as unsigned, is mapped into
      // the same eight-digit range.
      long value = 10000000L + (Integer.toUnsignedLong(user.getUid().hashCode()) % 90000000L);
      return String.format(Locale.US, "%08d", value);
    }
  }

  private void applyAnalyticsIdentity() {
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    // The id is cleared unless consent is on and a user is signed in, so this is rerun after every
    // sign-in and consent change.
    FirebaseAnalytics.getInstance(getContext()).setUserId(analyticsEnabled() && user != null ? diagnosticId(user) : null);
  }

  private Bundle safeParams(JSObject source) {
    Bundle bundle = new Bundle();
    if (source == null) return bundle;
    for (String key : EVENT_PARAMS) {
      // A missing or non-string key yields the "" default, and empty values are skipped below, so
      // absent keys add nothing to the bundle.
      String value = source.optString(key, "").trim();
      // Each disallowed character becomes one underscore ("Lunch Box!" becomes "Lunch_Box_"). An
      // emoji takes two chars but becomes one underscore, so the cut uses the new length.
      value = value.replaceAll("[^A-Za-z0-9_-]", "_");
      // Values are cut to at most 40 characters after replacement.
      if (!value.isEmpty()) bundle.putString(key, value.substring(0, Math.min(40, value.length())));
    }
    return bundle;
  }

  private void analyticsEvent(String name, Bundle params) {
    if (!configured || !analyticsEnabled() || !EVENTS.contains(name)) return;
    FirebaseAnalytics.getInstance(getContext()).logEvent(name, params == null ? new Bundle() : params);
  }

  private boolean oneOf(Bundle bundle, String key, String... values) {
    // A missing key gives null, which matches none of the listed values, so the check fails.
    return Arrays.asList(values).contains(bundle.getString(key));
  }

  // Product events must carry exactly the expected parameters with known values.
  private boolean validProductEvent(String name, Bundle params) {
    if (name.equals("ai_request_started")) {
      return params.size() == 1 && oneOf(params, "input_kind", "text", "image");
    }
    if (name.equals("ai_request_finished")) {
      return params.size() == 4 && oneOf(params, "input_kind", "text", "image")
        && oneOf(params, "outcome", "success", "blocked", "question", "failed", "cancelled", "timeout")
        && oneOf(params, "cache", "hit", "miss")
        && oneOf(params, "latency", "under_1s", "1_3s", "3_10s", "10_30s", "over_30s");
    }
    if (name.equals("briefs_engagement")) {
      return params.size() == 2 && oneOf(params, "action", "next", "previous", "open_story")
        && oneOf(params, "position", "1_5", "6_10", "11_20", "21_plus");
    }
    return true;
  }

  private JSObject user() {
    FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
    if (firebaseUser == null) return null;
    boolean google = false;
    for (UserInfo provider : firebaseUser.getProviderData()) {
      // Any linked Google entry marks the user as "google"; every other provider mix is reported
      // as "email".
      if ("google.com".equals(provider.getProviderId())) google = true;
    }
    JSObject result = new JSObject();
    result.put("uid", firebaseUser.getUid());
    result.put("diagnosticId", diagnosticId(firebaseUser));
    result.put("email", firebaseUser.getEmail());
    result.put("name", firebaseUser.getDisplayName());
    result.put("provider", google ? "google" : "email");
    return result;
  }

  @PluginMethod
  public void status(PluginCall call) {
    JSObject result = new JSObject();
    result.put("configured", configured);
    result.put("enabled", configured && analyticsEnabled());
    // True until setAnalyticsConsent has been called once, since that is where
    // diagnostics_notice_seen is written.
    result.put("noticeRequired", configured && !getContext().getSharedPreferences("caltracker_privacy", Context.MODE_PRIVATE).getBoolean("diagnostics_notice_seen", false));
    result.put("user", configured ? user() : null);
    call.resolve(result);
  }

  private String emailError(Exception exception) {
    // Non-auth exceptions get an empty code that matches none of the checks, so they fall through
    // to the type checks and then the generic message.
    String code = exception instanceof FirebaseAuthException ? ((FirebaseAuthException) exception).getErrorCode() : "";
    if ("ERROR_EMAIL_ALREADY_IN_USE".equals(code)) return "This email already has an account. Sign in or reset your password.";
    if ("ERROR_WEAK_PASSWORD".equals(code)) return "Choose a stronger password with at least 6 characters.";
    if ("ERROR_INVALID_EMAIL".equals(code)) return "Enter a valid email address.";
    if ("ERROR_USER_DISABLED".equals(code)) return "This account is disabled. Contact support.";
    if (exception instanceof FirebaseTooManyRequestsException) return "Too many attempts. Please wait and try again.";
    if (exception instanceof FirebaseNetworkException) return "Could not connect. Check your internet connection and try again.";
    return "Could not sign in. Check your email and password, or reset your password.";
  }

  @PluginMethod
  public void emailAuth(PluginCall call) {
    if (!configured) { call.reject("Firebase is not configured."); return; }
    if (authInProgress) { call.reject("Sign in is already in progress."); return; }
    String email = call.getString("email", "").trim();
    String password = call.getString("password", "");
    // getBoolean can return null, so Boolean.TRUE.equals treats a missing or null flag as sign-in
    // rather than account creation.
    boolean create = Boolean.TRUE.equals(call.getBoolean("createAccount", false));
    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() || password.isEmpty()) {
      call.reject("Enter your email and password."); return;
    }
    authInProgress = true;
    Bundle started = new Bundle(); started.putString("method", "email"); analyticsEvent("auth_started", started);
    try {
      Task<AuthResult> task = create
        ? FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
        : FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password);
      // isNewUser simply echoes the createAccount flag rather than reading the auth result.
      task.addOnSuccessListener(result -> {
        authInProgress = false;
        applyAnalyticsIdentity();
        Bundle params = new Bundle(); params.putString("method", "email"); analyticsEvent(create ? "sign_up" : "login", params);
        JSObject payload = new JSObject();
        payload.put("user", user());
        payload.put("isNewUser", create);
        call.resolve(payload);
      }).addOnFailureListener(exception -> {
        authInProgress = false;
        Bundle params = new Bundle(); params.putString("method", "email"); params.putString("issue", "email_auth_failed"); analyticsEvent("auth_failed", params);
        call.reject(emailError(exception));
      });
    } catch (Exception exception) {
      // Covers a synchronous throw while building the task, where no listener would ever clear the
      // flag.
      authInProgress = false;
      call.reject(emailError(exception));
    }
  }

  @PluginMethod
  public void resetPassword(PluginCall call) {
    if (!configured) { call.reject("Firebase is not configured."); return; }
    String email = call.getString("email", "").trim();
    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { call.reject("Enter a valid email address."); return; }
    FirebaseAuth.getInstance().sendPasswordResetEmail(email)
      .addOnSuccessListener(unused -> call.resolve())
      .addOnFailureListener(exception -> {
        String code = exception instanceof FirebaseAuthException ? ((FirebaseAuthException) exception).getErrorCode() : "";
        // An unknown email resolves just like a sent reset, so the caller cannot tell from the
        // result whether an account exists.
        if ("ERROR_USER_NOT_FOUND".equals(code)) { call.resolve(); return; }
        call.reject(emailError(exception));
      });
  }

  @PluginMethod
  public void signIn(PluginCall call) {
    if (!configured) { call.reject("Firebase is not configured."); return; }
    // This checks the same flag as emailAuth, so an email sign-in in progress also blocks opening
    // the Google window.
    if (authInProgress) { call.reject("A sign-in window is already open.", "AUTH_IN_PROGRESS"); return; }
    String provider = call.getString("provider", "");
    List<AuthUI.IdpConfig> providers = new ArrayList<>();
    try {
      // auth_started is logged before the provider is checked, so rejected providers still record
      // a started event; analyticsEvent drops it when consent is off.
      Bundle started = new Bundle(); started.putString("method", provider); analyticsEvent("auth_started", started);
      if ("google".equals(provider)) {
        int webClientId = getContext().getResources().getIdentifier("default_web_client_id", "string", getContext().getPackageName());
        // getIdentifier returns 0 when the string resource does not exist, which becomes an empty
        // id and the config_missing rejection below.
        String clientId = webClientId == 0 ? "" : getContext().getString(webClientId).trim();
        if (clientId.isEmpty() || "CHANGE-ME".equals(clientId)) {
          Bundle failed = new Bundle(); failed.putString("method", "google"); failed.putString("issue", "config_missing"); analyticsEvent("auth_failed", failed);
          call.reject("Google sign-in is not configured for this build. Your journal is still safe on this phone.", "GOOGLE_AUTH_CONFIG_MISSING");
          return;
        }
        providers.add(new AuthUI.IdpConfig.GoogleBuilder().build());
      } else if ("email".equals(provider)) {
        call.reject("Please use the updated email sign-in screen. Rebuild the app if you still see the old screen.", "LEGACY_EMAIL_UI_DISABLED");
        return;
      } else {
        call.reject("Choose Google or email sign in."); return;
      }
      if (getActivity() == null) {
        call.reject("Sign in could not open. Reopen PoshanSense and try again.", "AUTH_ACTIVITY_UNAVAILABLE");
        return;
      }
      Intent intent = AuthUI.getInstance().createSignInIntentBuilder()
        .setAvailableProviders(providers)
        .setTheme(R.style.AppTheme)
        .build();
      // Set only right before launching, so every earlier return leaves the flag false; authResult
      // clears it when the window returns.
      authInProgress = true;
      startActivityForResult(call, intent, "authResult");
    } catch (Exception exception) {
      authInProgress = false;
      Bundle failed = new Bundle(); failed.putString("method", provider); failed.putString("issue", "start_failed"); analyticsEvent("auth_failed", failed);
      call.reject("Sign in could not open. Your journal is still safe on this phone.", "AUTH_START_FAILED", exception);
    }
  }

  @ActivityCallback
  private void authResult(PluginCall call, ActivityResult result) {
    // Cleared before the null check so a lost call cannot leave sign-in blocked.
    authInProgress = false;
    if (call == null) return;
    try {
      IdpResponse response = IdpResponse.fromResultIntent(result.getData());
      JSObject payload = user();
      // Success needs both an OK result and a current Firebase user; the provider reported comes
      // from user(), not from the window's response.
      if (result.getResultCode() == Activity.RESULT_OK && payload != null) {
        applyAnalyticsIdentity();
        String method = payload.getString("provider");
        Bundle params = new Bundle(); params.putString("method", method);
        analyticsEvent(response != null && response.isNewUser() ? "sign_up" : "login", params);
        JSObject success = new JSObject();
        success.put("user", payload);
        success.put("isNewUser", response != null && response.isNewUser());
        call.resolve(success);
      } else if (response == null) {
        Bundle failed = new Bundle(); failed.putString("issue", "cancelled"); analyticsEvent("auth_failed", failed);
        call.reject("Sign in was cancelled.", "AUTH_CANCELLED");
      } else {
        FirebaseUiException exception = response.getError();
        // The issue code is the FirebaseUI exception's class name, or AUTH_FAILED when no error is
        // attached.
        String code = exception == null ? "AUTH_FAILED" : exception.getClass().getSimpleName();
        Bundle failed = new Bundle(); failed.putString("issue", code); analyticsEvent("auth_failed", failed);
        call.reject("Sign in could not be completed (" + code + "). Your journal is still safe on this phone.", "AUTH_FAILED", exception);
      }
    } catch (Exception exception) {
      Bundle failed = new Bundle(); failed.putString("issue", "result_failed"); analyticsEvent("auth_failed", failed);
      call.reject("Sign in could not be completed. Your journal is still safe on this phone.", "AUTH_RESULT_FAILED", exception);
    }
  }

  @PluginMethod
  public void signOut(PluginCall call) {
    Bundle action = new Bundle(); action.putString("feature", "account"); action.putString("action", "sign_out");
    analyticsEvent("interaction", action);
    // Unlike the other auth methods this does not check configured, and the interaction event is
    // logged before the sign-out result is known.
    AuthUI.getInstance().signOut(getActivity())
      .addOnSuccessListener(unused -> {
        // The analytics user id is cleared right away instead of through applyAnalyticsIdentity,
        // and CalTrackerWidget and HabitReminderScheduler are cleared only after a successful
        // sign-out.
        FirebaseAnalytics.getInstance(getContext()).setUserId(null);
        CalTrackerWidget.clear(getContext());
        HabitReminderScheduler.clear(getContext());
        call.resolve();
      })
      .addOnFailureListener(exception -> call.reject("Sign out could not be completed."));
  }

  /**
   * Rejects the call itself when nobody is signed in, so callers must return at once on null to
   * avoid answering the call twice.
   */
  private FirebaseUser requireUser(PluginCall call) {
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    if (user == null) call.reject("Sign in to sync your journal.");
    return user;
  }

  @PluginMethod
  public void getIdToken(PluginCall call) {
    FirebaseUser user = requireUser(call);
    if (user == null) return;
    // Passing false lets Firebase return its cached token unless it has expired, instead of
    // forcing a refresh.
    user.getIdToken(false)
      .addOnSuccessListener(result -> {
        JSObject response = new JSObject();
        response.put("token", result.getToken());
        call.resolve(response);
      })
      .addOnFailureListener(exception -> call.reject("Please sign in again."));
  }

  @PluginMethod
  public void loadJournal(PluginCall call) {
    FirebaseUser user = requireUser(call);
    if (user == null) return;
    // Each user has one document at users/{uid}/private/journal, the same path saveJournal writes.
    FirebaseFirestore.getInstance().collection("users").document(user.getUid()).collection("private").document("journal")
      .get()
      .addOnSuccessListener(document -> {
        JSObject response = new JSObject();
        response.put("exists", document.exists());
        if (document.exists()) {
          response.put("journal", document.getString("journal"));
          Long updatedAt = document.getLong("updatedAt");
          // A missing or non-numeric updatedAt is reported as 0, so any timestamp the caller
          // compares with counts as newer.
          response.put("updatedAt", updatedAt == null ? 0L : updatedAt);
        }
        call.resolve(response);
      })
      .addOnFailureListener(exception -> call.reject("Your cloud journal could not be loaded. Your on-device copy is still safe."));
  }

  @PluginMethod
  public void saveJournal(PluginCall call) {
    FirebaseUser user = requireUser(call);
    if (user == null) return;
    String journal = call.getString("journal", "");
    // Without a caller timestamp the current device time is stored.
    Long localUpdatedAt = call.getLong("updatedAt", System.currentTimeMillis());
    // Lengths outside 2..900000 characters are refused before any network call, including an empty
    // journal.
    if (journal.length() < 2 || journal.length() > 900000) {
      call.reject("The journal is too large for cloud backup. Export a local backup while we prepare expanded storage.");
      return;
    }
    Map<String, Object> payload = new HashMap<>();
    payload.put("journal", journal);
    payload.put("updatedAt", localUpdatedAt);
    payload.put("schema", 1);
    // set replaces the whole document, and serverUpdatedAt is filled by Firestore, so it may
    // differ from the caller-supplied updatedAt.
    payload.put("serverUpdatedAt", FieldValue.serverTimestamp());
    FirebaseFirestore.getInstance().collection("users").document(user.getUid()).collection("private").document("journal")
      .set(payload)
      .addOnSuccessListener(unused -> call.resolve())
      .addOnFailureListener(exception -> call.reject("Cloud backup will retry when your connection is available."));
  }

  @PluginMethod
  public void setAnalyticsConsent(PluginCall call) {
    boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
    if (!configured) { call.reject("Firebase is not configured."); return; }
    FirebaseAnalytics.getInstance(getContext()).setAnalyticsCollectionEnabled(enabled);
    // apply updates the in-memory preferences immediately, so the applyAnalyticsIdentity call
    // below already sees the new consent value while the disk write finishes later.
    getContext().getSharedPreferences("caltracker_privacy", Context.MODE_PRIVATE).edit().putBoolean("analytics", enabled).putBoolean("diagnostics_notice_seen", true).apply();
    applyAnalyticsIdentity();
    call.resolve();
  }

  @PluginMethod
  public void logEvent(PluginCall call) {
    String name = call.getString("name", "");
    Bundle params = safeParams(call.getObject("params"));
    // The call always resolves, even when the event is refused here or dropped by analyticsEvent,
    // so script callers cannot see whether anything was logged.
    if (validProductEvent(name, params)) analyticsEvent(name, params);
    call.resolve();
  }
}
