/*
 * Hosts the app's web content in a Capacitor bridge activity and adds native behaviour around it.
 * On Android below API 31 it applies a saved theme choice. It holds the splash screen for about
 * one second and registers the app's plugins before the bridge is built. It sends each back press
 * to the web page first. On every configuration change it calls CalTrackerWidget.refresh.
 */
package com.personal.calorietracker;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.activity.OnBackPressedCallback;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CalTrackerWidget.refresh(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Below API 31 the theme comes from the "appearance" preferences. "dark" forces night mode
        // and "light" forces day mode. Any other value, including a missing one that defaults to
        // "system", follows the system setting. This must run before super.onCreate so the first
        // views are created with it.
        if (Build.VERSION.SDK_INT < 31) {
            String theme = getSharedPreferences("appearance", MODE_PRIVATE).getString("theme", "system");
            getDelegate().setLocalNightMode(
                "dark".equals(theme) ? androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES :
                "light".equals(theme) ? androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO :
                androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }

        // The splash library polls this condition until it turns false, so the splash stays about
        // 1000 ms. uptimeMillis is monotonic, so wall-clock changes cannot shorten or stretch the
        // wait.
        final long splashStartedAt = SystemClock.uptimeMillis();
        SplashScreen.installSplashScreen(this)
            .setKeepOnScreenCondition(() -> SystemClock.uptimeMillis() - splashStartedAt < 1000L);
        // Every registerPlugin call sits before super.onCreate, because BridgeActivity builds the
        // bridge there from the plugins registered so far.
        registerPlugin(CalTrackerSecretsPlugin.class);
        registerPlugin(CalTrackerFirebasePlugin.class);
        registerPlugin(CalTrackerFoodLibraryPlugin.class);
        registerPlugin(CalTrackerBackupPlugin.class);
        registerPlugin(CalTrackerCameraPlugin.class);
        registerPlugin(CalTrackerFeedbackPlugin.class);
        registerPlugin(CalTrackerWidgetPlugin.class);
        registerPlugin(CalTrackerKeyboardPlugin.class);
        registerPlugin(CalTrackerNotificationsPlugin.class);
        registerPlugin(CalTrackerHabitsPlugin.class);
        // The health plugin is only registered on API 34 and newer.
        if (Build.VERSION.SDK_INT >= 34) {
            registerPlugin(CalTrackerHealthPlugin.class);
        }
        super.onCreate(savedInstanceState);

        // Let the web app handle back first: it can cancel the 'caltracker-back'
        // event; otherwise fall through to the default back handling.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // With no bridge or WebView there is no page to ask, so the activity simply
                // finishes.
                if (bridge == null || bridge.getWebView() == null) { finish(); return; }
                // evaluateJavascript returns the script result as a JSON string, so a cancelled
                // event arrives as "true". Anything else, including "false" or "null", falls
                // through to default handling.
                bridge.getWebView().evaluateJavascript(
                    "(function(){var e=new Event('caltracker-back',{cancelable:true});window.dispatchEvent(e);return e.defaultPrevented;})()",
                    value -> {
                        if (!"true".equals(value)) {
                            // Disabling this callback before re-dispatching stops it from catching
                            // its own press, so the default handling runs. Re-enabling it keeps it
                            // active for the next back press.
                            setEnabled(false);
                            MainActivity.this.getOnBackPressedDispatcher().onBackPressed();
                            setEnabled(true);
                        }
                    });
            }
        });
    }
}
