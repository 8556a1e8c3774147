// Stand-in for the Firebase Realtime Database (in-memory, for running the app under Robolectric).
package com.google.firebase.database;

/** Thrown for values or paths the database cannot handle. */
public class DatabaseException extends RuntimeException {
    DatabaseException(String message) {
        super(message);
    }
}
