// Stand-in for Cloud Firestore (not served here): a small working database kept in memory for
// this process. Documents live under slash-separated paths; writes apply at once, and results and
// snapshot listeners arrive on the main thread, as the real client's do. Only the members WelsaVel
// calls.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private static final SecureRandom RANDOM = new SecureRandom();
    final Map<String, Map<String, Object>> docs = new TreeMap<>();
    final List<Watch> watches = new ArrayList<>();

    /** A snapshot listener: recomputes its result after each write and reports it when changed. */
    abstract static class Watch implements ListenerRegistration {
        Object last;
        boolean removed;

        abstract Object value();

        abstract Object snapshot();

        abstract void deliver(Object snapshot);

        void check(boolean always) {
            Object now = value();
            if (!always && now.equals(last)) return;
            last = now;
            Object snap = snapshot();
            new Handler(Looper.getMainLooper()).post(() -> { if (!removed) deliver(snap); });
        }

        @Override public void remove() { removed = true; }
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String path) { return new CollectionReference(this, path); }

    public WriteBatch batch() { return new WriteBatch(this); }

    /**
     * In this stub the function runs at once on the calling thread while it holds the database
     * lock, and it is never retried; Firestore runs it on a background thread and may retry it on
     * contention.
     */
    public <T> Task<T> runTransaction(Transaction.Function<T> function) {
        synchronized (this) {
            Transaction tx = new Transaction(this);
            try {
                T result = function.apply(tx);
                tx.writes.commitNow();
                return Tasks.forResult(result);
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }
    }

    static String newId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return id.toString();
    }

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = docs.get(path);
        return data == null ? null : copy(data);
    }

    synchronized void notifyWatches() {
        for (Watch w : new ArrayList<>(watches)) if (!w.removed) w.check(false);
    }

    synchronized ListenerRegistration watch(Watch w) {
        watches.add(w);
        w.check(true);
        return w;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copy(Map<String, Object> data) {
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Map) v = copy((Map<String, Object>) v);
            else if (v instanceof List) v = new ArrayList<>((List<Object>) v);
            out.put(e.getKey(), v);
        }
        return out;
    }
}
