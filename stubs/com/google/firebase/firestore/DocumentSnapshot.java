// Stand-in for Cloud Firestore (a server that cannot be had here): a small in-memory database; see README.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;

/** A missing document still has its id and reference and reads null. */
public class DocumentSnapshot {
  private final DocumentReference reference;
  private final Map<String, Object> data;

  DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
    this.reference = reference;
    this.data = data;
  }

  public boolean exists() { return data != null; }

  public Object get(String field) { return data == null ? null : data.get(field); }

  public String getString(String field) { return (String) get(field); }

  public Long getLong(String field) { return get(field) == null ? null : ((Number) get(field)).longValue(); }

  public Boolean getBoolean(String field) { return (Boolean) get(field); }

  public Timestamp getTimestamp(String field) { return (Timestamp) get(field); }

  public String getId() { return reference.getId(); }

  public DocumentReference getReference() { return reference; }
}
