// Stand-in for FirebaseUI's AuthUI (a sign-in service, not rebuilt; FirebaseUI needs Firebase Auth,
// which is not served): its sign-in intent opens SignInStandInActivity; see README.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class AuthUI {
  private static final AuthUI INSTANCE = new AuthUI();

  public static AuthUI getInstance() { return INSTANCE; }

  public SignInIntentBuilder createSignInIntentBuilder() { return new SignInIntentBuilder(); }

  /**
   * Signs out at once and ignores the context; FirebaseUI's signOut also signs the user out of
   * Google and completes later.
   */
  public Task<Void> signOut(Context context) {
    FirebaseAuth.getInstance().signOut();
    return Tasks.forResult(null);
  }

  public static class IdpConfig {
    public static class GoogleBuilder {
      public IdpConfig build() { return new IdpConfig(); }
    }
  }

  public class SignInIntentBuilder {
    private int theme;

    /**
     * The providers are ignored; FirebaseUI offers each provider given.
     */
    public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) { return this; }

    public SignInIntentBuilder setTheme(int theme) { this.theme = theme; return this; }

    public Intent build() {
      return new Intent(FirebaseApp.getInstance().getApplicationContext(), SignInStandInActivity.class).putExtra("theme", theme);
    }
  }
}
