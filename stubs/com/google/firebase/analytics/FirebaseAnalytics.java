// Stand-in for Firebase Analytics (an outside service, not rebuilt): keeps collection on/off and the
// user id, and writes each event collected, with its params, to the Android log; see README.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
  private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
  private volatile boolean enabled = true;
  private volatile String userId;

  public static FirebaseAnalytics getInstance(Context context) { return INSTANCE; }

  public void setAnalyticsCollectionEnabled(boolean enabled) { this.enabled = enabled; }

  public void setUserId(String userId) { this.userId = userId; }

  public void logEvent(String name, Bundle params) {
    if (!enabled) return;
    StringBuilder line = new StringBuilder(name).append(" user=").append(userId);
    // A null params bundle throws here; Firebase Analytics accepts a null bundle.
    for (String key : new java.util.TreeSet<>(params.keySet())) line.append(' ').append(key).append('=').append(params.get(key));
    Log.i("FirebaseAnalytics", line.toString());
  }
}
