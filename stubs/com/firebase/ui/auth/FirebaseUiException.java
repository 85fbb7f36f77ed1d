// Stand-in for FirebaseUI's FirebaseUiException (FirebaseUI needs Firebase Auth, which is not served); see README.
package com.firebase.ui.auth;

public class FirebaseUiException extends Exception {
  public FirebaseUiException(String message) { super(message); }
}
