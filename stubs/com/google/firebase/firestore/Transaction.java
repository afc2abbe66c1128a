// Stand-in for Cloud Firestore's transaction (see FirebaseFirestore): it runs while the database
// is locked, and its writes apply only when the function returns.
package com.google.firebase.firestore;

import java.util.Map;

public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    final WriteBatch writes;

    Transaction(FirebaseFirestore db) { writes = db.batch(); }

    public DocumentSnapshot get(DocumentReference ref) throws FirebaseFirestoreException { return ref.snapshot(); }

    public Transaction set(DocumentReference ref, Map<String, Object> data) { return set(ref, data, null); }

    public Transaction set(DocumentReference ref, Map<String, Object> data, SetOptions options) {
        writes.set(ref, data, options);
        return this;
    }

    public Transaction delete(DocumentReference ref) {
        writes.delete(ref);
        return this;
    }
}
