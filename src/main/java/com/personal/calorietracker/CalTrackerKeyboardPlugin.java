/*
 * Tells the web layer whether the on-screen keyboard is showing. A pre-draw listener on the
 * window's decor view checks the IME insets before each frame. publish sends a visibilityChanged
 * event only when the result differs from the value last stored in visible, and status and resume
 * refresh that same field.
 */
package com.personal.calorietracker;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CalTrackerKeyboard")
public class CalTrackerKeyboardPlugin extends Plugin {
    /**
     * Starts false, so loading with the keyboard hidden sends no event.
     */
    private boolean visible;
    private View root;

    /**
     * Returning true lets each frame draw; the listener only observes.
     */
    private final ViewTreeObserver.OnPreDrawListener observer = () -> {
        publish();
        return true;
    };

    @Override
    public void load() {
        getActivity().runOnUiThread(() -> {
            root = getActivity().getWindow().getDecorView();
            root.getViewTreeObserver().addOnPreDrawListener(observer);
            publish();
        });
    }

    private boolean keyboardVisible() {
        // With no root view or no insets, the keyboard is reported hidden.
        WindowInsetsCompat insets = root == null ? null : ViewCompat.getRootWindowInsets(root);
        return insets != null && insets.isVisible(WindowInsetsCompat.Type.ime());
    }

    private void publish() {
        boolean current = keyboardVisible();
        if (current == visible) return;
        visible = current;
        JSObject event = new JSObject();
        event.put("visible", visible);
        // The true flag asks Capacitor to keep the event until a listener receives it.
        notifyListeners("visibilityChanged", event, true);
    }

    @PluginMethod
    public void status(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Refreshes the stored value first so the answer agrees with what listeners were last
            // told.
            publish();
            JSObject result = new JSObject();
            result.put("visible", visible);
            call.resolve(result);
        });
    }

    @Override
    protected void handleOnResume() {
        if (root != null) root.post(this::publish);
    }

    @Override
    protected void handleOnDestroy() {
        if (root != null && root.getViewTreeObserver().isAlive()) {
            root.getViewTreeObserver().removeOnPreDrawListener(observer);
        }
        // Cleared so later checks report hidden and handleOnResume does nothing.
        root = null;
    }
}
