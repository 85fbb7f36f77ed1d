// Stand-in for FirebaseUI's Google sign-in screen (a sign-in service, not rebuilt): a Google account
// address and two buttons; Continue signs that account in through the Firebase Auth stand-in.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

public class SignInStandInActivity extends Activity {
  @Override protected void onCreate(Bundle saved) {
    setTheme(getIntent().getIntExtra("theme", 0));
    super.onCreate(saved);
    setResult(RESULT_CANCELED);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    EditText account = new EditText(this); account.setHint("Google account"); root.addView(account);
    Button google = new Button(this); google.setText("Continue with Google"); root.addView(google);
    Button cancel = new Button(this); cancel.setText("Cancel"); root.addView(cancel);
    google.setOnClickListener(v -> {
      String email = account.getText().toString().trim();
      if (!email.contains("@")) { account.setError("Enter a Google account"); return; }
      // Any text containing an @ is accepted, with no password or account check, unlike Google
      // sign-in, which verifies the account.
      boolean created = FirebaseAuth.getInstance().signInWithGoogle(email);
      setResult(RESULT_OK, new Intent().putExtra(IdpResponse.NEW_USER, created));
      finish();
    });
    cancel.setOnClickListener(v -> finish());
    setContentView(root);
  }
}
