/*
 * Configuration screen for a single home-screen widget instance. It checks the widget id from the
 * launching intent and builds a scrolling form of radio choices in code. On Save it writes the
 * chosen background and theme to a preferences file for that widget, asks the widget to redraw,
 * and returns RESULT_OK with the id. Each choice is preset from the widget's own file, then a
 * shared file, then a fixed default.
 */
package com.personal.calorietracker;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class WidgetSettingsActivity extends Activity {
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Set canceled first, so that Cancel, Back or an early finish all report the configuration
        // as not done.
        setResult(RESULT_CANCELED);
        int id = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(id);
        // Proceed only for a valid id whose provider is CalTrackerWidget; otherwise close with the
        // canceled result.
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID || info == null || !info.provider.getClassName().equals(CalTrackerWidget.class.getName())) { finish(); return; }
        // One file per widget id lets each widget look different; the shared file is only read as
        // a fallback.
        SharedPreferences widget = getSharedPreferences("widget-appearance-" + id, MODE_PRIVATE);
        SharedPreferences shared = getSharedPreferences("caltracker-widget", MODE_PRIVATE);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 24dp in pixels, e.g. density 2.0 gives 48 px.
        int pad = (int)(24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.addView(root); setContentView(scroll);

        TextView title = new TextView(this); title.setText("Widget appearance"); title.setTextSize(24); root.addView(title);
        RadioGroup bg = choices(root, "Background", new String[]{"Opaque", "Translucent", "Transparent"}, new String[]{"opaque", "translucent", "transparent"}, widget.getString("background", shared.getString("background", "opaque")));
        RadioGroup theme = choices(root, "Theme", new String[]{"Follow system", "Light", "Dark"}, new String[]{"system", "light", "dark"}, widget.getString("theme", shared.getString("theme", "system")));

        Button save = new Button(this); save.setText("Save"); root.addView(save);
        save.setOnClickListener(v -> {
            // choices always leaves a button checked, so the id resolves; the tag holds the saved
            // value, not the shown label.
            String background = (String) bg.findViewById(bg.getCheckedRadioButtonId()).getTag();
            String widgetTheme = (String) theme.findViewById(theme.getCheckedRadioButtonId()).getTag();
            widget.edit().putString("background", background).putString("theme", widgetTheme).apply();
            // apply updates the in-memory preferences at once, so the refresh already sees the new
            // values.
            CalTrackerWidget.refresh(this);
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
            finish();
        });
        Button cancel = new Button(this); cancel.setText("Cancel"); root.addView(cancel); cancel.setOnClickListener(v -> finish());
        // Runs after every view is added, because applyFont walks the current tree; if the asset
        // fails to load, the default font stays.
        try { applyFont(root, Typeface.createFromAsset(getAssets(), "public/fonts/Quicksand.ttf")); } catch (RuntimeException ignored) {}
    }

    /**
     * valuesShown and valuesSaved are parallel: button i shows valuesShown[i] and carries
     * valuesSaved[i] as its tag.
     */
    private RadioGroup choices(LinearLayout root, String label, String[] valuesShown, String[] valuesSaved, String selected) {
        TextView heading = new TextView(this); heading.setText(label); heading.setTextSize(18); root.addView(heading);
        RadioGroup group = new RadioGroup(this); root.addView(group);
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < valuesShown.length; i++) {
            RadioButton radio = new RadioButton(this);
            // A generated id is needed so group.check and findViewById can locate the button.
            radio.setId(View.generateViewId()); radio.setText(valuesShown[i]); radio.setTag(valuesSaved[i]); radio.setMinHeight((int)(48*density)); group.addView(radio);
            if (valuesSaved[i].equals(selected)) group.check(radio.getId());
        }
        // If no stored value matched, e.g. an unknown string, the first option is checked instead.
        if (group.getCheckedRadioButtonId() == -1) group.check(group.getChildAt(0).getId());
        return group;
    }

    private void applyFont(View view, Typeface typeface) {
        // Button and RadioButton are TextView subclasses, so they get the typeface too.
        if (view instanceof TextView) ((TextView) view).setTypeface(typeface);
        if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view; for (int i = 0; i < group.getChildCount(); i++) applyFont(group.getChildAt(i), typeface); }
    }
}
