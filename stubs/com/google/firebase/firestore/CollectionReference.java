// Stand-in for Cloud Firestore (a server that cannot be had here): a small in-memory database; see README.
package com.google.firebase.firestore;

public class CollectionReference extends Query {
  CollectionReference(FirebaseFirestore db, String path) { super(db, path, document -> true, Long.MAX_VALUE, null); }

  public DocumentReference document(String id) { return new DocumentReference(db, collection + "/" + id); }
}
