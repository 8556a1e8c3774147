// Stand-in for the Firebase Realtime Database (in-memory, for running the app under Robolectric).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Client and "server" in one: a single in-memory tree per process plus the registered listeners.
 * The tree is immutable (every write copies the maps along its path), so snapshots can share it.
 * Nodes are null, String, Long, Double, Boolean or a non-empty TreeMap ordered by Query.KEY_ORDER.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private volatile Object root;
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private boolean flushing;
    private boolean dirty;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    /** For tests: clears the tree and removes every listener (they get nothing more, even if posted). */
    public static void reset() {
        synchronized (INSTANCE) {
            INSTANCE.root = null;
            for (Registration r : INSTANCE.registrations) {
                r.active = false;
            }
            INSTANCE.registrations.clear();
        }
    }

    /** For tests: how many listeners are registered now. */
    public static int listenerCount() {
        return INSTANCE.registrations.size();
    }

    // ---- writes ----

    void write(List<String> path, Object value, Runnable onComplete) {
        // ServerValue.TIMESTAMP is filled from this device's clock at write time, while the real
        // database fills it with the server's time.
        Object node = normalize(value, System.currentTimeMillis());
        synchronized (this) {
            root = put(root, path, 0, node);
        }
        post(this::flush);
        if (onComplete != null) {
            post(onComplete);
        }
    }

    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        TreeMap<String, Object> map = node instanceof TreeMap
                ? new TreeMap<>(asMap(node)) : new TreeMap<String, Object>(Query.KEY_ORDER);
        String key = path.get(i);
        Object child = put(map.get(key), path, i + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    static TreeMap<String, Object> asMap(Object node) {
        return (TreeMap<String, Object>) node;
    }

    /** Converts a written value to a tree node, applying Firebase's storage rules. */
    static Object normalize(Object v, long now) {
        if (v == null || v instanceof String || v instanceof Boolean) {
            return v;
        }
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new DatabaseException("Invalid number: " + d);
            }
            boolean integral = d == Math.rint(d) && d >= -0x1p63 && d < 0x1p63;
            return integral ? (Object) (long) d : (Object) d;
        }
        if (v instanceof CharSequence) {
            return v.toString();
        }
        if (v instanceof Map && v.equals(ServerValue.TIMESTAMP)) {
            return now;
        }
        Map<String, Object> in = new LinkedHashMap<>();
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                in.put(String.valueOf(e.getKey()), e.getValue());
            }
        } else if (v instanceof Collection) {
            for (Object item : (Collection<?>) v) {
                in.put(String.valueOf(in.size()), item);
            }
        } else {
            throw new DatabaseException("Cannot store a value of type " + v.getClass().getName());
        }
        TreeMap<String, Object> map = new TreeMap<>(Query.KEY_ORDER);
        for (Map.Entry<String, Object> e : in.entrySet()) {
            checkKey(e.getKey());
            Object child = normalize(e.getValue(), now);
            if (child != null) {
                map.put(e.getKey(), child);
            }
        }
        return map.isEmpty() ? null : map;
    }

    /** Splits "a/b/c" into its segments (empty segments are ignored). */
    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                out.add(checkKey(s));
            }
        }
        return out;
    }

    private static String checkKey(String key) {
        if (key.isEmpty() || key.matches(".*[./#$\\[\\]].*")) {
            throw new DatabaseException("Invalid key or path segment: '" + key + "'");
        }
        return key;
    }

    // ---- listeners ----

    static final class Registration {
        final Query query;
        final Object listener;
        final boolean child;
        final boolean single;
        volatile boolean active = true;
        boolean delivered;
        Object lastValue;
        LinkedHashMap<String, Object> lastChildren = new LinkedHashMap<>();

        Registration(Query query, Object listener, boolean child, boolean single) {
            this.query = query;
            this.listener = listener;
            this.child = child;
            this.single = single;
        }
    }

    void register(Query query, Object listener, boolean child, boolean single) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        registrations.add(new Registration(query, listener, child, single));
        post(this::flush);
    }

    void unregister(Query query, Object listener, boolean child) {
        for (Registration r : registrations) {
            if (r.listener == listener && r.child == child && r.query.path.equals(query.path)) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Brings every listener up to date with the current tree; runs on the main looper. */
    private void flush() {
        if (flushing) {
            dirty = true;
            return;
        }
        flushing = true;
        try {
            do {
                dirty = false;
                for (Registration r : registrations) {
                    if (r.active) {
                        deliver(r, r.query.snapshot(root));
                    }
                }
            } while (dirty);
        } finally {
            flushing = false;
        }
    }

    private void deliver(Registration r, DataSnapshot snap) {
        if (!r.child) {
            if (r.delivered && Objects.equals(r.lastValue, snap.node)) {
                return;
            }
            r.delivered = true;
            r.lastValue = snap.node;
            if (r.single) {
                r.active = false;
                registrations.remove(r);
            }
            ((ValueEventListener) r.listener).onDataChange(snap);
            return;
        }
        LinkedHashMap<String, Object> old = r.lastChildren;
        LinkedHashMap<String, Object> now = new LinkedHashMap<>();
        for (String key : snap.childKeys()) {
            now.put(key, asMap(snap.node).get(key));
        }
        r.lastChildren = now;
        ChildEventListener l = (ChildEventListener) r.listener;
        DatabaseReference ref = r.query.getRef();
        for (Map.Entry<String, Object> e : old.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                if (!r.active) {
                    return;
                }
                l.onChildRemoved(new DataSnapshot(ref.child(e.getKey()), e.getValue(), null));
            }
        }
        Set<String> unmoved = unmovedKeys(old, now);
        String prev = null;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            String key = e.getKey();
            DataSnapshot cs = new DataSnapshot(ref.child(key), e.getValue(), null);
            if (!old.containsKey(key)) {
                if (r.active) {
                    l.onChildAdded(cs, prev);
                }
            } else {
                if (!unmoved.contains(key) && r.active) {
                    l.onChildMoved(cs, prev);
                }
                if (!e.getValue().equals(old.get(key)) && r.active) {
                    l.onChildChanged(cs, prev);
                }
            }
            prev = key;
        }
    }

    /**
     * Children that need no onChildMoved. Unchanged children always keep their relative order, so
     * they stay. A changed child stays only if it sits after the same number of unchanged children
     * before and after, and then only if it is in a longest run keeping its old relative order.
     */
    private static Set<String> unmovedKeys(LinkedHashMap<String, Object> old, LinkedHashMap<String, Object> now) {
        Map<String, Integer> oldPos = new HashMap<>();
        Map<String, Integer> oldSlot = new HashMap<>();
        int unchanged = 0;
        for (Map.Entry<String, Object> e : old.entrySet()) {
            oldPos.put(e.getKey(), oldPos.size());
            oldSlot.put(e.getKey(), unchanged);
            if (e.getValue().equals(now.get(e.getKey()))) {
                unchanged++;
            }
        }
        List<String> common = new ArrayList<>();
        unchanged = 0;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            String key = e.getKey();
            boolean same = e.getValue().equals(old.get(key));
            if (same || (oldPos.containsKey(key) && oldSlot.get(key) == unchanged)) {
                common.add(key);
            }
            if (same) {
                unchanged++;
            }
        }
        int n = common.size();
        int[] tails = new int[n];   // index in common of the smallest tail of a run of each length
        int[] parent = new int[n];
        int len = 0;
        for (int i = 0; i < n; i++) {
            int pos = oldPos.get(common.get(i));
            int lo = 0;
            int hi = len;
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (oldPos.get(common.get(tails[mid])) < pos) {
                    lo = mid + 1;
                } else {
                    hi = mid;
                }
            }
            parent[i] = lo > 0 ? tails[lo - 1] : -1;
            tails[lo] = i;
            if (lo == len) {
                len++;
            }
        }
        Set<String> keep = new HashSet<>();
        for (int i = len > 0 ? tails[len - 1] : -1; i >= 0; i = parent[i]) {
            keep.add(common.get(i));
        }
        return keep;
    }
}
