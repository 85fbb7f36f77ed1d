// Stand-in for FirebaseUI's IdpResponse (FirebaseUI needs Firebase Auth, which is not served); see README.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
  static final String NEW_USER = "standin.newUser";
  private final boolean newUser;

  private IdpResponse(boolean newUser) { this.newUser = newUser; }

  /** Null when the screen finished without an answer, as on cancel. */
  public static IdpResponse fromResultIntent(Intent data) {
    // Only the new-user flag is carried; FirebaseUI's response also holds the email, provider type
    // and token.
    return data == null || !data.hasExtra(NEW_USER) ? null : new IdpResponse(data.getBooleanExtra(NEW_USER, false));
  }

  public boolean isNewUser() { return newUser; }

  /** The stand-in screen finishes with an answer only on success. */
  public FirebaseUiException getError() { return null; }
}
