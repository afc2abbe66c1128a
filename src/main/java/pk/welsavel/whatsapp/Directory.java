/*
 * Finds which phone numbers belong to registered users by running parallel Firestore whereIn
 * queries and merging their results into one phone-to-uid map. It also derives a shared chat id
 * for two users.
 */
package pk.welsavel.whatsapp;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Directory {
    interface Result { void done(Map<String, String> phoneToUid); }

    private Directory() {}

    /** Batch lookup of registered users by their phone field, ten numbers per query. */
    static void registered(FirebaseFirestore db, List<String> phones, String myUid, Result cb) {
        Map<String, String> found = new HashMap<>();
        List<List<String>> chunks = new ArrayList<>();
        for (int i = 0; i < phones.size(); i += 10)
            chunks.add(phones.subList(i, Math.min(phones.size(), i + 10)));
        // An empty phone list answers at once with an empty map, since no query would ever call
        // back.
        if (chunks.isEmpty()) { cb.done(found); return; }
        // A one-element array lets the listeners decrement a shared counter. Failed chunks count
        // down too, so cb gets whatever matched once every query completes; for example, 23 phones
        // make three chunks and left starts at 3.
        int[] left = {chunks.size()};
        for (List<String> chunk : chunks) {
            db.collection("users").whereIn("phone", new ArrayList<Object>(chunk)).get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful() && task.getResult() != null) {
                            QuerySnapshot snap = task.getResult();
                            for (DocumentSnapshot d : snap.getDocuments()) {
                                String ph = d.getString("phone");
                                // The caller's own account is left out. If two users share a
                                // number, the later result overwrites the earlier one.
                                if (ph != null && !d.getId().equals(myUid)) found.put(ph, d.getId());
                            }
                        }
                        if (--left[0] == 0) cb.done(found);
                    });
        }
    }

    /** Order-independent id for the chat between two users. */
    static String chatId(String a, String b) {
        // Ordering the two ids makes the result the same either way: chatId("u2","u1") and
        // chatId("u1","u2") both give "u1_u2".
        return a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a;
    }
}
