// Stand-in for Cloud Firestore (a server that cannot be had here): a small in-memory database; see README.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/** Documents of one collection, always in document id order. */
public class Query {
  final FirebaseFirestore db;
  final String collection;
  private final Predicate<DocumentSnapshot> filter;
  private final long limit;
  private final String after;

  Query(FirebaseFirestore db, String collection, Predicate<DocumentSnapshot> filter, long limit, String after) {
    this.db = db;
    this.collection = collection;
    this.filter = filter;
    this.limit = limit;
    this.after = after;
  }

  public Query whereIn(String field, List<? extends Object> values) {
    // An empty list matches nothing here; Firestore rejects an empty 'in' list with
    // IllegalArgumentException.
    return new Query(db, collection, filter.and(document -> values.stream().anyMatch(value -> Objects.equals(FirebaseFirestore.stored(value), document.get(field)))), limit, after);
  }

  public Query whereEqualTo(String field, Object value) {
    return new Query(db, collection, filter.and(document -> Objects.equals(FirebaseFirestore.stored(value), document.get(field))), limit, after);
  }

  /**
   * Ignored: results always come in id order, whatever field is given.
   */
  public Query orderBy(FieldPath field) { return this; }

  /**
   * A zero or negative limit gives no documents; Firestore throws IllegalArgumentException.
   */
  public Query limit(long limit) { return new Query(db, collection, filter, limit, after); }

  /** Takes the document id to start after. */
  public Query startAfter(Object... fieldValues) { return new Query(db, collection, filter, limit, (String) fieldValues[0]); }

  public Task<QuerySnapshot> get() {
    List<DocumentSnapshot> found = new ArrayList<>();
    synchronized (db) {
      for (Map.Entry<String, Map<String, Object>> entry : db.documents.tailMap(collection + "/").entrySet()) {
        if (!entry.getKey().startsWith(collection + "/") || found.size() >= limit) break;
        String id = entry.getKey().substring(collection.length() + 1);
        if (id.contains("/") || (after != null && id.compareTo(after) <= 0)) continue;
        DocumentSnapshot document = db.read(new DocumentReference(db, entry.getKey()));
        if (filter.test(document)) found.add(document);
      }
    }
    return Tasks.forResult(new QuerySnapshot(found));
  }
}
