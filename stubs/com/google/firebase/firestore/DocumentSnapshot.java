// Stand-in for Cloud Firestore's document snapshot (see FirebaseFirestore).
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference ref;
    final Map<String, Object> data;

    DocumentSnapshot(DocumentReference ref, Map<String, Object> data) {
        this.ref = ref;
        this.data = data;
    }

    public String getId() { return ref.getId(); }

    public DocumentReference getReference() { return ref; }

    public boolean exists() { return data != null; }

    /**
     * Here "a.b" names one key; Firestore reads it as a nested field path.
     */
    public Object get(String field) { return data == null ? null : data.get(field); }

    public String getString(String field) { return (String) get(field); }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : ((Number) v).longValue();
    }

    public Boolean getBoolean(String field) { return (Boolean) get(field); }
}
