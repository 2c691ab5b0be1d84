/* In-memory replacement for Firebase's DatabaseError. */
package com.google.firebase.database;

/**
 * Carries only a message and no code.
 */
public class DatabaseError {
    private final String mMessage;

    DatabaseError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
