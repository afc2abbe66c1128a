// Stand-in for Cloud Firestore's collection reference (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) { super(db, path); }

    public DocumentReference document() { return document(FirebaseFirestore.newId()); }

    public DocumentReference document(String id) { return new DocumentReference(db, path + "/" + id); }

    public Task<DocumentReference> add(Map<String, Object> data) {
        DocumentReference ref = document();
        Task<Void> write = ref.set(data);
        // The task is already finished on return, whereas Firestore finishes it only once the
        // server confirms the write.
        return write.isSuccessful() ? Tasks.forResult(ref) : Tasks.forException(write.getException());
    }
}
