// Stand-in for Firebase Auth (a sign-in service, not rebuilt): keeps email and Google accounts in
// memory for this process and signs them in; see README.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
  private static final FirebaseAuth INSTANCE = new FirebaseAuth();
  private final Map<String, FirebaseUser> accounts = new HashMap<>();
  private volatile FirebaseUser current;

  public static FirebaseAuth getInstance() { return INSTANCE; }

  public FirebaseUser getCurrentUser() { return current; }

  /**
   * The email format is not checked; Firebase Auth fails a malformed address with
   * ERROR_INVALID_EMAIL.
   */
  public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
    if (accounts.containsKey(email)) return failure("ERROR_EMAIL_ALREADY_IN_USE");
    if (password.length() < 6) return failure("ERROR_WEAK_PASSWORD");
    accounts.put(email, new FirebaseUser(email, password, "password"));
    return signedIn(accounts.get(email));
  }

  public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
    FirebaseUser user = accounts.get(email);
    if (user == null) return failure("ERROR_USER_NOT_FOUND");
    if (!password.equals(user.password)) return failure("ERROR_WRONG_PASSWORD");
    return signedIn(user);
  }

  public synchronized Task<Void> sendPasswordResetEmail(String email) {
    // No email is sent; the task only reports whether the account exists.
    return accounts.containsKey(email) ? Tasks.forResult(null) : failure("ERROR_USER_NOT_FOUND");
  }

  /** What Google's account picker hands over in the sign-in screen's stand-in; true for a new account. */
  public synchronized boolean signInWithGoogle(String email) {
    boolean created = !accounts.containsKey(email);
    if (created) accounts.put(email, new FirebaseUser(email, null, "google.com"));
    current = accounts.get(email);
    return created;
  }

  public void signOut() { current = null; }

  private Task<AuthResult> signedIn(FirebaseUser user) {
    current = user;
    // Returns an already completed task; Firebase Auth completes it after a server round trip.
    return Tasks.forResult(() -> user);
  }

  private static <T> Task<T> failure(String code) {
    return Tasks.forException(new FirebaseAuthException(code, code));
  }
}
