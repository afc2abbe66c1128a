// Stand-in for Cloud Firestore's write batch (see FirebaseFirestore): the writes are kept and
// applied together on commit, or none of them when one update finds no document.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WriteBatch {
    private final FirebaseFirestore db;
    private final List<Object[]> writes = new ArrayList<>(); // {path, data or null, merge/update}

    WriteBatch(FirebaseFirestore db) { this.db = db; }

    public WriteBatch set(DocumentReference ref, Map<String, Object> data) { return set(ref, data, null); }

    public WriteBatch set(DocumentReference ref, Map<String, Object> data, SetOptions options) {
        writes.add(new Object[]{ref.getPath(), data, options != null && options.merge ? "merge" : "set"});
        return this;
    }

    public WriteBatch update(DocumentReference ref, String field, Object value, Object... more) {
        return update(ref, DocumentReference.fields(field, value, more));
    }

    WriteBatch update(DocumentReference ref, Map<String, Object> data) {
        writes.add(new Object[]{ref.getPath(), data, "update"});
        return this;
    }

    WriteBatch delete(DocumentReference ref) {
        writes.add(new Object[]{ref.getPath(), null, "delete"});
        return this;
    }

    /**
     * In this stub the task is already complete, with the writes applied, when it is returned;
     * Firestore's task completes only once the server acknowledges the writes.
     */
    public Task<Void> commit() {
        try {
            commitNow();
            return Tasks.forResult(null);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
    }

    @SuppressWarnings("unchecked")
    void commitNow() throws FirebaseFirestoreException {
        synchronized (db) {
            for (Object[] w : writes)
                if ("update".equals(w[2]) && !db.docs.containsKey((String) w[0]))
                    throw new FirebaseFirestoreException("NOT_FOUND: No document to update: " + w[0]);
            for (Object[] w : writes) {
                String path = (String) w[0];
                if ("delete".equals(w[2])) { db.docs.remove(path); continue; }
                Map<String, Object> old = db.docs.get(path);
                Map<String, Object> next = "set".equals(w[2]) || old == null ? new HashMap<>() : old;
                // In this stub top-level keys are replaced whole, so a merge does not merge nested
                // maps and an update does not follow dotted field paths; Firestore does both.
                for (Map.Entry<String, Object> e : ((Map<String, Object>) w[1]).entrySet())
                    next.put(e.getKey(), resolve(next.get(e.getKey()), e.getValue()));
                db.docs.put(path, FirebaseFirestore.copy(next));
            }
            db.notifyWatches();
        }
    }

    @SuppressWarnings("unchecked")
    private static Object resolve(Object old, Object value) {
        if (!(value instanceof FieldValue)) return value;
        List<Object> out = old instanceof List ? new ArrayList<>((List<Object>) old) : new ArrayList<>();
        for (Object item : ((FieldValue) value).union) if (!out.contains(item)) out.add(item);
        return out;
    }
}
