/*
 * Shows a fixed privacy notice for activity data as one scrollable text view built in code, with
 * no layout resource.
 */
package com.personal.calorietracker;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.ScrollView;
import android.widget.TextView;

public class HealthPrivacyActivity extends Activity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView title = new TextView(this);
    // The size is in sp, while the padding below is in raw pixels.
    title.setTextSize(18);
    title.setPadding(40, 60, 40, 40);
    // The notice is a single literal with blank lines between paragraphs.
    title.setText("PoshanSense activity privacy\n\nPoshanSense requests read access to active and total calories burned, steps and sleep session duration to show activity trends and estimate your food budget.\n\nWhen you open the app or change the date, it can read data if permission is already granted. Connect requests access; Sync refreshes readings. The app can also read a date range when you view activity trends. PoshanSense does not write health data, read in the background, transmit these readings to AI or a server, or include them in journal backups. Raw readings are held in memory. The home-screen widget stores only daily nutrition totals and the adjusted target on this device.\n\nYour food journal is saved on your device and, when signed in, in your private cloud journal. Health Connect readings are excluded. You may export your journal yourself.\n\nAccess is optional. You can revoke it at any time in Android Settings → Health Connect → App permissions → PoshanSense. Food logging works without access.\n\nFull privacy policy: https://policy-site.example/poshansense/privacy.html");
    // Turns web addresses in the text into tappable links that open in a browser.
    Linkify.addLinks(title, Linkify.WEB_URLS);
    // The scroll view lets the long text scroll on small screens.
    ScrollView scroll = new ScrollView(this);
    scroll.addView(title);
    setContentView(scroll);
  }
}
