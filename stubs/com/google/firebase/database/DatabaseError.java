/*
 * Replacement for Firebase Realtime Database's DatabaseError. The in-memory tree refuses no read,
 * so none is ever raised; listeners only name the type.
 */
package com.google.firebase.database;

public class DatabaseError {
}
