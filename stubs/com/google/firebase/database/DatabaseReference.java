// Replacement for the Firebase Realtime Database (a server, not to be had here): a path in the tree.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

public class DatabaseReference {
    private final FirebaseDatabase m_database;
    private final String m_path;

    DatabaseReference(FirebaseDatabase database, String path) {
        m_database = database;
        m_path = path;
    }

    /**
     * The path may have several keys, split by slashes.
     */
    public DatabaseReference child(String path) {
        return new DatabaseReference(m_database, m_path.isEmpty() ? path : m_path + "/" + path);
    }

    public void setValue(Object value) {
        m_database.setValue(m_path, value);
    }

    /**
     * Answers on the main thread with what is stored at the path, null when nothing is.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot dataSnapshot = new DataSnapshot(m_path.substring(m_path.lastIndexOf('/') + 1), m_database.getValue(m_path));
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(dataSnapshot));
    }
}
