// Stand-in for Cloud Firestore (a server that cannot be had here): a small in-memory database; see README.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
  final FirebaseFirestore db;
  final String path;

  DocumentReference(FirebaseFirestore db, String path) {
    this.db = db;
    this.path = path;
  }

  public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

  public CollectionReference collection(String name) { return new CollectionReference(db, path + "/" + name); }

  /**
   * Reads memory into an already completed task; Firestore completes it later, from cache or
   * server.
   */
  public Task<DocumentSnapshot> get() { return Tasks.forResult(db.read(this)); }

  /** Replaces the whole document. */
  public Task<Void> set(Map<String, Object> data) { return db.batch().set(this, data).commit(); }

  /** Fails when the document does not exist. */
  public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
    return db.batch().update(this, field, value, moreFieldsAndValues).commit();
  }
}
