// Stand-in for Cloud Firestore (a server that cannot be had here): a small in-memory database; see README.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Documents by slash path (collection/document/collection/...), kept for this process. */
public class FirebaseFirestore {
  private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
  final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();

  public static FirebaseFirestore getInstance() { return INSTANCE; }

  public CollectionReference collection(String path) { return new CollectionReference(this, path); }

  public DocumentReference document(String path) { return new DocumentReference(this, path); }

  public WriteBatch batch() { return new WriteBatch(this); }

  /** Gives the function's result with its writes applied together, or fails with what it threw. */
  public <T> Task<T> runTransaction(Transaction.Function<T> function) {
    // Runs the function once, under the database lock and on the caller's thread; Firestore runs
    // it on a background thread and retries it on contention.
    synchronized (this) {
      Transaction transaction = new Transaction(this);
      try {
        T result = function.apply(transaction);
        transaction.writes.apply();
        return Tasks.forResult(result);
      } catch (Exception exception) {
        return Tasks.forException(exception);
      }
    }
  }

  synchronized DocumentSnapshot read(DocumentReference reference) {
    Map<String, Object> data = documents.get(reference.path);
    return new DocumentSnapshot(reference, data == null ? null : (Map<String, Object>) stored(data));
  }

  /** A copy as the server keeps it: server timestamps filled in, whole numbers as Long. */
  static Object stored(Object value) {
    // Fills in the device's current time; Firestore uses the server's commit time.
    if (value instanceof FieldValue) return Timestamp.now();
    if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
    if (value instanceof Float) return ((Float) value).doubleValue();
    if (value instanceof Map) {
      Map<String, Object> copy = new LinkedHashMap<>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) copy.put((String) entry.getKey(), stored(entry.getValue()));
      return copy;
    }
    if (value instanceof List) {
      List<Object> copy = new ArrayList<>();
      for (Object item : (List<?>) value) copy.add(stored(item));
      return copy;
    }
    return value;
  }
}
