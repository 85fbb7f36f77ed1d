// Stand-in for Cloud Firestore (a server that cannot be had here): a small in-memory database; see README.
package com.google.firebase.firestore;

/** Stored as the current Timestamp when written. */
public class FieldValue {
  private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

  public static FieldValue serverTimestamp() { return SERVER_TIMESTAMP; }
}
