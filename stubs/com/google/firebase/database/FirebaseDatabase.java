// Replacement for the Firebase Realtime Database (a server, not to be had here): a tree of values in
// memory, each node a map of its children.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase s_instance;
    private final Map<String, Object> m_root = new HashMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (s_instance == null) s_instance = new FirebaseDatabase();
        return s_instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    synchronized Object getValue(String path) {
        Object node = m_root;
        for (String key : path.split("/")) {
            node = (node instanceof Map) ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    synchronized void setValue(String path, Object value) {
        String[] keys = path.split("/");
        Map<String, Object> node = m_root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(node.get(keys[i]) instanceof Map)) node.put(keys[i], new HashMap<String, Object>());
            node = (Map<String, Object>) node.get(keys[i]);
        }
        if (value == null) node.remove(keys[keys.length - 1]); else node.put(keys[keys.length - 1], value);
    }
}
