// Stand-in for the Firebase Realtime Database (in-memory, for running the app under Robolectric).
package com.google.firebase.database;

/** An error reported to listeners. The in-memory database itself never produces one. */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
