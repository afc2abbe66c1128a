// Stand-in for Cloud Firestore's document reference (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

    public String getPath() { return path; }

    public CollectionReference collection(String name) { return new CollectionReference(db, path + "/" + name); }

    public Task<DocumentSnapshot> get() { return Tasks.forResult(snapshot()); }

    /**
     * The source is ignored here, whereas Firestore reads only the cache for Source.CACHE and only
     * the server for Source.SERVER.
     */
    public Task<DocumentSnapshot> get(Source source) { return get(); }

    public Task<Void> set(Map<String, Object> data) { return db.batch().set(this, data).commit(); }

    public Task<Void> set(Map<String, Object> data, SetOptions options) { return db.batch().set(this, data, options).commit(); }

    public Task<Void> update(Map<String, Object> data) { return db.batch().update(this, data).commit(); }

    public Task<Void> update(String field, Object value, Object... more) { return update(fields(field, value, more)); }

    public Task<Void> delete() { return db.batch().delete(this).commit(); }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return db.watch(new FirebaseFirestore.Watch() {
            @Override Object value() { Map<String, Object> d = db.read(path); return d == null ? "missing" : d; }
            @Override Object snapshot() { return DocumentReference.this.snapshot(); }
            @Override void deliver(Object snap) { listener.onEvent((DocumentSnapshot) snap, null); }
        });
    }

    DocumentSnapshot snapshot() { return new DocumentSnapshot(this, db.read(path)); }

    static Map<String, Object> fields(String field, Object value, Object... more) {
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        // A trailing field without a value is dropped, whereas Firestore throws
        // IllegalArgumentException on an unpaired field.
        for (int i = 0; i + 1 < more.length; i += 2) data.put((String) more[i], more[i + 1]);
        return data;
    }
}
