// Stand-in for the Firebase Realtime Database (in-memory, for running the app under Robolectric).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** A location in the tree. Writes apply at once; listeners and completions are posted. */
public class DatabaseReference extends Query {
    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static long lastPushTime = -1;
    private static final int[] lastRandom = new int[12];

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> path) {
        super(Collections.unmodifiableList(new ArrayList<>(path)));
    }

    public DatabaseReference child(String childPath) {
        List<String> p = new ArrayList<>(path);
        p.addAll(FirebaseDatabase.split(childPath));
        return new DatabaseReference(p);
    }

    public DatabaseReference push() {
        return child(nextPushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(path.subList(0, path.size() - 1));
    }

    public Task<Void> setValue(Object value) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // The write lands in the one in-memory tree at once, and the Task completes on the main
        // looper; the real client completes it only when the server confirms.
        FirebaseDatabase.getInstance().write(path, value, () -> source.setResult(null));
        return source.getTask();
    }

    public void setValue(Object value, final CompletionListener listener) {
        FirebaseDatabase.getInstance().write(path, value,
                listener == null ? null : () -> listener.onComplete(null, this));
    }

    /** 8 characters of time in ms, then 12 random ones (incremented within one millisecond). */
    static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            int i = lastRandom.length - 1;
            while (i >= 0 && lastRandom[i] == 63) {
                lastRandom[i--] = 0;
            }
            if (i >= 0) {
                lastRandom[i]++;
            }
        } else {
            lastPushTime = now;
            for (int i = 0; i < lastRandom.length; i++) {
                lastRandom[i] = RANDOM.nextInt(64);
            }
        }
        char[] key = new char[20];
        long t = now;
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (t % 64));
            t /= 64;
        }
        for (int i = 0; i < 12; i++) {
            key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        }
        return new String(key);
    }
}
