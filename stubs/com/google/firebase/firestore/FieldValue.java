// Stand-in for Cloud Firestore's field values (see FirebaseFirestore): arrayUnion only.
package com.google.firebase.firestore;

import java.util.Arrays;
import java.util.List;

public class FieldValue {
    final List<Object> union;

    private FieldValue(List<Object> union) { this.union = union; }

    public static FieldValue arrayUnion(Object... elements) { return new FieldValue(Arrays.asList(elements)); }
}
