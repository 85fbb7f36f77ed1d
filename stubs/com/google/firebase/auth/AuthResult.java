// Stand-in for Firebase Auth's AuthResult (no auth service can be had here); see README.
package com.google.firebase.auth;

public interface AuthResult {
  FirebaseUser getUser();
}
