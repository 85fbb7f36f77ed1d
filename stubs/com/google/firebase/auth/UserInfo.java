// Stand-in for Firebase Auth's UserInfo (no auth service can be had here); see README.
package com.google.firebase.auth;

public interface UserInfo {
  String getProviderId();
}
