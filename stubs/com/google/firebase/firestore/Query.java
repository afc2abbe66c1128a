// Stand-in for Cloud Firestore's queries (see FirebaseFirestore): filters, order, limits and
// snapshot listeners over one collection's documents.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String path;
    private final List<Object[]> filters = new ArrayList<>(); // {field, "in" or "contains", value}
    private final List<Object[]> order = new ArrayList<>();   // {field, direction}
    private long limit = -1;
    private boolean last;

    Query(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.filters.addAll(filters);
        q.order.addAll(order);
        q.limit = limit;
        q.last = last;
        return q;
    }

    public Query whereIn(String field, List<? extends Object> values) {
        Query q = copy();
        q.filters.add(new Object[]{field, "in", values});
        return q;
    }

    /**
     * This stub allows several array-contains filters on one query; Firestore rejects a second
     * one.
     */
    public Query whereArrayContains(String field, Object value) {
        Query q = copy();
        q.filters.add(new Object[]{field, "contains", value});
        return q;
    }

    public Query orderBy(String field) { return orderBy(field, Direction.ASCENDING); }

    public Query orderBy(String field, Direction direction) {
        Query q = copy();
        q.order.add(new Object[]{field, direction});
        return q;
    }

    /**
     * This stub accepts zero, and a negative count means no limit; Firestore throws unless the
     * limit is positive.
     */
    public Query limit(long count) {
        Query q = copy();
        q.limit = count;
        q.last = false;
        return q;
    }

    /**
     * This stub needs no orderBy here; Firestore fails a limitToLast query that has no orderBy
     * clause.
     */
    public Query limitToLast(long count) {
        Query q = limit(count);
        q.last = true;
        return q;
    }

    public Task<QuerySnapshot> get() { return Tasks.forResult(run()); }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.watch(new FirebaseFirestore.Watch() {
            @Override Object value() {
                List<Object> out = new ArrayList<>();
                for (DocumentSnapshot d : run().getDocuments()) { out.add(d.getId()); out.add(d.data); }
                return out;
            }
            @Override Object snapshot() { return run(); }
            @Override void deliver(Object snap) { listener.onEvent((QuerySnapshot) snap, null); }
        });
    }

    @SuppressWarnings("unchecked")
    QuerySnapshot run() {
        List<DocumentSnapshot> out = new ArrayList<>();
        synchronized (db) {
            for (Map.Entry<String, Map<String, Object>> e : db.docs.entrySet()) {
                String key = e.getKey();
                int slash = key.lastIndexOf('/');
                if (slash < 0 || !key.substring(0, slash).equals(path)) continue;
                Map<String, Object> data = e.getValue();
                boolean keep = true;
                for (Object[] f : filters) {
                    Object v = data.get((String) f[0]);
                    keep &= "in".equals(f[1]) ? ((List<Object>) f[2]).contains(v)
                            : v instanceof List && ((List<Object>) v).contains(f[2]);
                }
                // As in Firestore, ordering by a field leaves out the documents without it.
                for (Object[] o : order) keep &= data.get((String) o[0]) != null;
                if (keep) out.add(new DocumentSnapshot(new DocumentReference(db, key), FirebaseFirestore.copy(data)));
            }
        }
        out.sort((a, b) -> {
            for (Object[] o : order) {
                int c = compare(a.get((String) o[0]), b.get((String) o[0]));
                if (c != 0) return o[1] == Direction.DESCENDING ? -c : c;
            }
            return a.getId().compareTo(b.getId());
        });
        if (limit >= 0 && out.size() > limit)
            out = new ArrayList<>(last ? out.subList(out.size() - (int) limit, out.size()) : out.subList(0, (int) limit));
        return new QuerySnapshot(out);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
