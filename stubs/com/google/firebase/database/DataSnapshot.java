/* In-memory replacement for Firebase's DataSnapshot: one node's value as a listener or read is handed it. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String mPath;
    private final Object mValue;

    DataSnapshot(String path, Object value) {
        mPath = path;
        mValue = value;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(FirebaseDatabase.join(mPath, path),
                FirebaseDatabase.read(mValue, FirebaseDatabase.join("", path)));
    }

    public boolean exists() {
        return mValue != null;
    }

    public <T> T getValue(Class<T> valueType) {
        // This stub only casts, whereas Firebase also converts numbers and maps nodes into the
        // requested class.
        return valueType.cast(mValue);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (mValue instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) mValue).entrySet()) {
                children.add(new DataSnapshot(FirebaseDatabase.join(mPath, (String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }
}
