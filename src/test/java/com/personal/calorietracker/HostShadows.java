/*
 * Two Robolectric shadows for hosting the app's WebView under test. getInstance hands back a
 * ServiceWorkerController that has no settings and drops any client it is given. Every script the
 * page is sent is appended to one static list before Robolectric's own WebView shadow handles it.
 */
package com.personal.calorietracker;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Host pieces that Robolectric lacks, for the web view that Capacitor's bridge builds. */
public final class HostShadows {
  /** No WebView provider here: service worker requests have nothing to resolve. */
  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    public static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** Keeps every script the page is sent, so no answer is lost between two looks. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    /**
     * Static and copy-on-write, so it gathers scripts from every WebView in the JVM, and a reader
     * can iterate it while another thread appends.
     */
    static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      SCRIPTS.add(script);
      super.evaluateJavascript(script, callback);
    }
  }
}
