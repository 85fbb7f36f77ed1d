/*
 * Drives MainActivity under Robolectric the way its web page would. start installs KeyStoreStandIn
 * and HealthConnectStandIn and sets a WebView package before building the activity. post sends a
 * Capacitor message into the androidBridge interface. answer searches the scripts recorded by
 * HostShadows.RecordingWebView for the fromNative reply with the matching callback id. settle
 * drains the bridge's executor and then the main looper, so activities or results a posted call
 * starts can be inspected.
 */
package com.personal.calorietracker;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.health.connect.HealthConnectStandIn;
import android.os.Looper;
import android.security.keystore.KeyStoreStandIn;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * The app as Android starts it, under Robolectric: the host pieces it lacks installed, MainActivity
 * built and resumed, and the page's calls posted through Capacitor's bridge as JSON messages.
 */
public final class App {
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;

  private App(ActivityController<MainActivity> controller) {
    this.controller = controller;
    this.activity = controller.get();
  }

  public static App start() throws Exception { return start(null); }

  /** Starts as a tap on the widget or a notification does, with its intent. */
  public static App start(android.content.Intent intent) throws Exception {
    // These are installed before building, so they are in place when setup runs the activity's
    // create, start and resume steps.
    KeyStoreStandIn.install();
    HealthConnectStandIn.install();
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "140.0.7339.0";
    // Robolectric reports this package as the current WebView provider.
    ShadowWebView.setCurrentWebViewPackage(webView);
    return new App(Robolectric.buildActivity(MainActivity.class, intent).setup());
  }

  /** Posts one call as the page does and gives the callback id its answers come back under. */
  public String post(String pluginId, String methodName, JSONObject options) throws Exception {
    // A random id keeps the answers to calls running at the same time apart.
    String callbackId = UUID.randomUUID().toString();
    JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
      .put("methodName", methodName).put("options", options).put("type", "message");
    Object bridge = shadowOf(webView()).getJavascriptInterface("androidBridge");
    ((com.getcapacitor.MessageHandler) bridge).postMessage(message.toString());
    return callbackId;
  }

  /** The answer the page receives for a call: {success, data} or {success:false, error}. */
  public JSONObject answer(String callbackId) throws Exception {
    // Up to 500 rounds, each with a settle and a 10 ms sleep, so a call gets at least five seconds
    // before the test fails.
    for (int tries = 0; tries < 500; tries++) {
      settle();
      for (String script : HostShadows.RecordingWebView.SCRIPTS) {
        if (!script.startsWith("window.Capacitor.fromNative(")) continue;
        // 28 is the length of "window.Capacitor.fromNative(", and the last character dropped is
        // the closing parenthesis. What remains is the JSON argument.
        JSONObject answer = new JSONObject(script.substring(28, script.length() - 1));
        if (callbackId.equals(answer.optString("callbackId"))) {
          // Removing the matched script lets a listener's callback id be answered again by a later
          // event, instead of returning this one twice.
          HostShadows.RecordingWebView.SCRIPTS.remove(script);
          return answer;
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("No answer for " + callbackId);
  }

  /** Calls posted so far run on the plugins' thread, then the main thread takes their results. */
  public void settle() throws InterruptedException {
    // The countdown task is queued behind every call already handed to the bridge's executor, so
    // await returns once those have run. Idling the main looper then delivers what they posted
    // there.
    CountDownLatch plugins = new CountDownLatch(1);
    activity.getBridge().execute(plugins::countDown);
    plugins.await();
    shadowOf(Looper.getMainLooper()).idle();
  }

  public JSONObject call(String pluginId, String methodName, String options) throws Exception {
    return answer(post(pluginId, methodName, new JSONObject(options)));
  }

  public WebView webView() { return activity.getBridge().getWebView(); }
}
