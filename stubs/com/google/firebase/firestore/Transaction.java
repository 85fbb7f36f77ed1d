// Stand-in for Cloud Firestore (a server that cannot be had here): a small in-memory database; see README.
package com.google.firebase.firestore;

import java.util.Map;

/** Reads see the committed documents; the writes land together when the function returns. */
public class Transaction {
  public interface Function<TResult> {
    TResult apply(Transaction transaction);
  }

  private final FirebaseFirestore db;
  final WriteBatch writes;

  Transaction(FirebaseFirestore db) {
    this.db = db;
    this.writes = new WriteBatch(db);
  }

  /**
   * A read after a write is allowed and does not see that write; Firestore fails any read that
   * follows a write.
   */
  public DocumentSnapshot get(DocumentReference document) { return db.read(document); }

  public Transaction set(DocumentReference document, Map<String, Object> data) {
    writes.set(document, data);
    return this;
  }

  public Transaction update(DocumentReference document, String field, Object value, Object... moreFieldsAndValues) {
    writes.update(document, field, value, moreFieldsAndValues);
    return this;
  }
}
