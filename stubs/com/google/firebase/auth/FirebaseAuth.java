/*
 * Stand-in for Firebase Authentication, which no registry here serves. A sign-in service is not
 * rebuilt: this keeps one signed-in user in memory. It starts signed out; signIn plays the part
 * of the sign-in screen.
 */
package com.google.firebase.auth;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static FirebaseAuth sInstance;

    private FirebaseUser mUser;
    private final List<AuthStateListener> mListeners = new ArrayList<>();
    /** Addresses that have signed in; only they can be sent a password reset. */
    private final Set<String> mKnownEmails = new HashSet<>();

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mUser;
    }

    /** Like Firebase, a new listener is told the current state at once. */
    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        mListeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        mListeners.remove(listener);
    }

    /** Where the sign-in screen would sign a user in. */
    public FirebaseUser signIn(String uid, String email) {
        mUser = new FirebaseUser(uid, email);
        mKnownEmails.add(email);
        notifyListeners();
        return mUser;
    }

    public void signOut() {
        mUser = null;
        notifyListeners();
    }

    public Task<Void> sendPasswordResetEmail(@NonNull String email) {
        if (mKnownEmails.contains(email)) {
            return Tasks.forResult(null);
        }
        return Tasks.forException(new Exception("There is no user record for " + email));
    }

    private void notifyListeners() {
        for (AuthStateListener listener : new ArrayList<>(mListeners)) {
            listener.onAuthStateChanged(this);
        }
    }
}
