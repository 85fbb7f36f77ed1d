// Stand-in for Cloud Firestore (a server that cannot be had here): a small in-memory database; see README.
package com.google.firebase.firestore;

public class FieldPath {
  private static final FieldPath DOCUMENT_ID = new FieldPath();

  public static FieldPath documentId() { return DOCUMENT_ID; }
}
