package com.lanranex.photoquestion;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The persistent database listeners of one row or screen, so that they can be removed when it
 * shows something else or closes. Each is kept under a name: adding another under the same name
 * removes the earlier one first.
 */
public class DatabaseListeners {
    private final Map<Object, Query> queries = new HashMap<>();
    private final Map<Object, Object> listeners = new HashMap<>();

    public ValueEventListener add(Object name, Query query, ValueEventListener listener) {
        remove(name);
        queries.put(name, query);
        listeners.put(name, listener);
        return query.addValueEventListener(listener);
    }

    public ChildEventListener add(Object name, Query query, ChildEventListener listener) {
        remove(name);
        queries.put(name, query);
        listeners.put(name, listener);
        return query.addChildEventListener(listener);
    }

    private void remove(Object name) {
        Object listener = listeners.remove(name);
        Query query = queries.remove(name);
        if (listener instanceof ValueEventListener) {
            query.removeEventListener((ValueEventListener) listener);
        } else if (listener != null) {
            query.removeEventListener((ChildEventListener) listener);
        }
    }

    public void removeAll() {
        for (Object name : new ArrayList<>(listeners.keySet())) {
            remove(name);
        }
    }
}
