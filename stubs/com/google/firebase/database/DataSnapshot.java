/*
 * Replacement for Firebase Realtime Database's DataSnapshot: a node's value at one moment.
 */
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** The value, or null where the node holds none. */
    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }
}
