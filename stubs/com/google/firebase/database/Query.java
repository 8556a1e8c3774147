// Stand-in for the Firebase Realtime Database (in-memory, for running the app under Robolectric).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/** An immutable view of a location: optional orderByChild, start/end bounds and a limit. */
public class Query {
    private static final Pattern INT_KEY = Pattern.compile("-?[1-9][0-9]{0,9}|0");

    /** Child key order: 32-bit integer keys first (numerically), then the rest as Strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = intKey(a);
            Integer y = intKey(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            if (x != null || y != null) {
                return x != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    final List<String> path;
    private final List<String> orderBy;   // null: order by key
    private final boolean hasStart;
    private final Object start;
    private final boolean hasEnd;
    private final Object end;
    private final int limit;              // 0: no limit; below 0: the last -limit

    Query(List<String> path) {
        this(path, null, false, null, false, null, 0);
    }

    private Query(List<String> path, List<String> orderBy, boolean hasStart, Object start,
                  boolean hasEnd, Object end, int limit) {
        this.path = path;
        this.orderBy = orderBy;
        this.hasStart = hasStart;
        this.start = start;
        this.hasEnd = hasEnd;
        this.end = end;
        this.limit = limit;
    }

    public Query orderByChild(String childPath) {
        // A second orderByChild just replaces the ordering in this stub, whereas Firebase throws
        // IllegalArgumentException when orderBy calls are combined.
        return new Query(path, FirebaseDatabase.split(childPath), hasStart, start, hasEnd, end, limit);
    }

    public Query startAt(double value) {
        return withStart(FirebaseDatabase.normalize(value, 0));
    }

    public Query startAt(String value) {
        return withStart(value);
    }

    public Query endAt(double value) {
        return withEnd(FirebaseDatabase.normalize(value, 0));
    }

    public Query endAt(String value) {
        return withEnd(value);
    }

    public Query equalTo(String value) {
        return withStart(value).withEnd(value);
    }

    public Query equalTo(double value) {
        return startAt(value).endAt(value);
    }

    public Query limitToFirst(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer");
        }
        // This call and limitToLast quietly replace any limit already set, whereas Firebase throws
        // IllegalArgumentException for a query that already has a limit.
        return new Query(path, orderBy, hasStart, start, hasEnd, end, limit);
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer");
        }
        return new Query(path, orderBy, hasStart, start, hasEnd, end, -limit);
    }

    /**
     * Calling startAt or equalTo again just overwrites the start bound here, whereas Firebase
     * throws IllegalArgumentException once a start is already set.
     */
    private Query withStart(Object value) {
        return new Query(path, orderBy, true, value, hasEnd, end, limit);
    }

    /**
     * Calling endAt or equalTo again just overwrites the end bound here, whereas Firebase throws
     * IllegalArgumentException once an end is already set.
     */
    private Query withEnd(Object value) {
        return new Query(path, orderBy, hasStart, start, true, value, limit);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().register(this, listener, true, false);
        return listener;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().register(this, listener, false, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.getInstance().register(this, listener, false, true);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().unregister(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().unregister(this, listener, false);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    /** This query's result over the given tree. */
    DataSnapshot snapshot(Object root) {
        Object node = FirebaseDatabase.get(root, path);
        boolean plain = orderBy == null && !hasStart && !hasEnd && limit == 0;
        if (plain || !(node instanceof TreeMap)) {
            return new DataSnapshot(getRef(), plain ? node : null, null);
        }
        List<Map.Entry<String, Object>> kids = new ArrayList<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.asMap(node).entrySet()) {
            Object v = orderValue(e.getValue());
            if ((!hasStart || compareValues(v, start) >= 0) && (!hasEnd || compareValues(v, end) <= 0)) {
                kids.add(e);
            }
        }
        // Stable sort: ties keep the key order of the source map.
        kids.sort((a, b) -> compareValues(orderValue(a.getValue()), orderValue(b.getValue())));
        if (limit > 0 && kids.size() > limit) {
            kids = kids.subList(0, limit);
        }
        if (limit < 0 && kids.size() > -limit) {
            kids = kids.subList(kids.size() + limit, kids.size());
        }
        TreeMap<String, Object> result = new TreeMap<>(KEY_ORDER);
        List<String> order = new ArrayList<>();
        for (Map.Entry<String, Object> e : kids) {
            result.put(e.getKey(), e.getValue());
            order.add(e.getKey());
        }
        return new DataSnapshot(getRef(), result.isEmpty() ? null : result, order);
    }

    private Object orderValue(Object child) {
        return orderBy == null ? null : FirebaseDatabase.get(child, orderBy);
    }

    /** null < false < true < numbers < strings < objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return ra < rb ? -1 : 1;
        }
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        }
        if (ra == 3) {
            double x = ((Number) a).doubleValue();
            double y = ((Number) b).doubleValue();
            return x < y ? -1 : x > y ? 1 : 0;
        }
        return ra == 4 ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 2 : 1;
        }
        if (v instanceof Number) {
            return 3;
        }
        return v instanceof String ? 4 : 5;
    }

    private static Integer intKey(String key) {
        if (!INT_KEY.matcher(key).matches()) {
            return null;
        }
        long v = Long.parseLong(key);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
    }
}
