// Stand-in for Cloud Firestore (a server that cannot be had here): a small in-memory database; see README.
package com.google.firebase.firestore;

import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<DocumentSnapshot> {
  private final List<DocumentSnapshot> documents;

  QuerySnapshot(List<DocumentSnapshot> documents) { this.documents = documents; }

  @Override public Iterator<DocumentSnapshot> iterator() { return documents.iterator(); }

  public int size() { return documents.size(); }

  public boolean isEmpty() { return documents.isEmpty(); }

  public List<DocumentSnapshot> getDocuments() { return documents; }
}
