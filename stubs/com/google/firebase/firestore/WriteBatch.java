// Stand-in for Cloud Firestore (a server that cannot be had here): a small in-memory database; see README.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Writes that land all together or not at all. */
public class WriteBatch {
  private final FirebaseFirestore db;
  private final List<Object[]> writes = new ArrayList<>();

  WriteBatch(FirebaseFirestore db) { this.db = db; }

  public WriteBatch set(DocumentReference document, Map<String, Object> data) {
    writes.add(new Object[] {document, data, false});
    return this;
  }

  public WriteBatch update(DocumentReference document, String field, Object value, Object... moreFieldsAndValues) {
    Map<String, Object> data = new LinkedHashMap<>();
    data.put(field, value);
    // An unpaired last argument is dropped; Firestore throws IllegalArgumentException.
    for (int index = 0; index + 1 < moreFieldsAndValues.length; index += 2) data.put((String) moreFieldsAndValues[index], moreFieldsAndValues[index + 1]);
    writes.add(new Object[] {document, data, true});
    return this;
  }

  /**
   * Can be called again and reapplies the writes; Firestore throws once commit has been called.
   */
  public Task<Void> commit() {
    try {
      apply();
      return Tasks.forResult(null);
    } catch (IllegalStateException exception) {
      return Tasks.forException(exception);
    }
  }

  void apply() {
    synchronized (db) {
      Map<String, Map<String, Object>> staged = new HashMap<>();
      for (Object[] write : writes) {
        String path = ((DocumentReference) write[0]).path;
        Map<String, Object> data = (Map<String, Object>) FirebaseFirestore.stored(write[1]);
        if ((Boolean) write[2]) {
          Map<String, Object> current = staged.containsKey(path) ? staged.get(path) : db.documents.get(path);
          // Firestore fails such a commit with a FirebaseFirestoreException of code NOT_FOUND
          // instead.
          if (current == null) throw new IllegalStateException("NOT_FOUND: no document to update at " + path);
          current = new LinkedHashMap<>(current);
          current.putAll(data);
          data = current;
        }
        staged.put(path, data);
      }
      db.documents.putAll(staged);
    }
  }
}
