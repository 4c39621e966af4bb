// Replacement for the Firebase Realtime Database (a server, not to be had here).
package com.google.firebase.database;

public class DataSnapshot {
    private final String m_key;
    private final Object m_value;

    DataSnapshot(String key, Object value) {
        m_key = key;
        m_value = value;
    }

    public String getKey() {
        return m_key;
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(m_value);
    }
}
