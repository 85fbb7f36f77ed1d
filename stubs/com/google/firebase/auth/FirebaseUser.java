// Stand-in for Firebase Auth's FirebaseUser (no auth service can be had here); see README.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class FirebaseUser {
  private final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
  private final String email;
  private final String providerId;
  final String password;

  FirebaseUser(String email, String password, String providerId) {
    this.email = email;
    this.password = password;
    this.providerId = providerId;
  }

  public String getUid() { return uid; }

  public String getEmail() { return email; }

  /** A Google account brings a name; an email account has none until it is set. */
  public String getDisplayName() { return "google.com".equals(providerId) ? email.substring(0, email.indexOf('@')) : null; }

  public List<? extends UserInfo> getProviderData() {
    UserInfo provider = () -> providerId;
    return Collections.singletonList(provider);
  }

  /** A token only while this user is the signed-in one. */
  public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
    if (FirebaseAuth.getInstance().getCurrentUser() != this) {
      return Tasks.forException(new FirebaseAuthException("ERROR_USER_TOKEN_EXPIRED", "Signed out."));
    }
    // forceRefresh is ignored and every call makes a new opaque string; Firebase Auth returns a
    // signed JWT and reuses it until it nears expiry.
    return Tasks.forResult(new GetTokenResult("local." + uid + "." + UUID.randomUUID()));
  }
}
