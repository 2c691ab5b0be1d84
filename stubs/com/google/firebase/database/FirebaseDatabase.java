/*
 * In-memory replacement for Firebase Realtime Database, which no registry here serves. One tree
 * shared by the whole process; value listeners hear of every write at, above or below their path.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase sInstance;

    private final Map<String, Object> mRoot = new TreeMap<>();
    private final List<Object[]> mListeners = new ArrayList<>(); // {path, ValueEventListener}

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    static String join(String path, String child) {
        String joined = path + "/" + child;
        return joined.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    /** The value at path below node; null where nothing is. */
    static Object read(Object node, String path) {
        for (String part : segments(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    /** Writes value at path; null deletes it. Emptied objects disappear, as in Firebase. */
    @SuppressWarnings("unchecked")
    void write(String path, Object value) {
        String[] parts = segments(path);
        if (parts.length == 0) {
            mRoot.clear();
            if (value instanceof Map) {
                mRoot.putAll((Map<String, Object>) copy(value));
            }
            return;
        }
        Map<String, Object> node = mRoot;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = node.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new TreeMap<String, Object>();
                node.put(parts[i], next);
            }
            node = (Map<String, Object>) next;
        }
        Object copied = copy(value);
        if (copied == null) {
            node.remove(parts[parts.length - 1]);
        } else {
            node.put(parts[parts.length - 1], copied);
        }
        prune(mRoot);
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copied = new TreeMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            Object child = copy(e.getValue());
            if (child != null) {
                copied.put(String.valueOf(e.getKey()), child);
            }
        }
        return copied.isEmpty() ? null : copied;
    }

    /** Removes emptied objects below node; true when node itself is left empty. */
    @SuppressWarnings("unchecked")
    private static boolean prune(Map<String, Object> node) {
        node.values().removeIf(child -> child instanceof Map && prune((Map<String, Object>) child));
        return node.isEmpty();
    }

    DataSnapshot snapshot(String path) {
        return new DataSnapshot(path, read(mRoot, path));
    }

    void addListener(String path, ValueEventListener listener) {
        mListeners.add(new Object[]{path, listener});
        listener.onDataChange(snapshot(path));
    }

    void removeListener(String path, ValueEventListener listener) {
        mListeners.removeIf(l -> l[0].equals(path) && l[1] == listener);
    }

    /** Tells every listener at, above or below the written path of its new value. */
    void changed(String path) {
        for (Object[] l : new ArrayList<>(mListeners)) {
            String at = (String) l[0];
            boolean related = at.isEmpty() || path.isEmpty() || at.equals(path)
                    || path.startsWith(at + "/") || at.startsWith(path + "/");
            if (related && mListeners.contains(l)) {
                ((ValueEventListener) l[1]).onDataChange(snapshot(at));
            }
        }
    }
}
