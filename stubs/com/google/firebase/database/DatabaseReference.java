/* In-memory replacement for Firebase's DatabaseReference: a slash path into FirebaseDatabase's tree. */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DatabaseReference {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private final FirebaseDatabase mDatabase;
    private final String mPath;

    DatabaseReference(FirebaseDatabase database, String path) {
        mDatabase = database;
        mPath = FirebaseDatabase.join("", path);
    }

    /** The last part of the path; null for the root. */
    public String getKey() {
        return mPath.isEmpty() ? null : mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(mDatabase, FirebaseDatabase.join(mPath, path));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.addListener(mPath, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        // This stub answers on the caller's thread before returning, whereas Firebase calls back
        // later on the main thread.
        listener.onDataChange(mDatabase.snapshot(mPath));
    }

    public void removeEventListener(ValueEventListener listener) {
        mDatabase.removeListener(mPath, listener);
    }

    /** Each key is a slash path below this reference; a null value deletes. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        for (Map.Entry<String, Object> e : update.entrySet()) {
            mDatabase.write(FirebaseDatabase.join(mPath, e.getKey()), e.getValue());
        }
        mDatabase.changed(mPath);
        // This stub's task is finished at once, whereas Firebase's completes only after the server
        // acknowledges the write.
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        mDatabase.write(mPath, null);
        mDatabase.changed(mPath);
        return Tasks.forResult(null);
    }

    public void removeValue(CompletionListener listener) {
        removeValue();
        listener.onComplete(null, this);
    }
}
