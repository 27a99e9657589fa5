/*
 * Replacement for Firebase Storage, which no registry here serves. Objects are the files of a
 * folder on this machine, named by the system property "firebase.storage.folder" (default
 * "storage"). Only the members that the app calls.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("firebase.storage.folder", "storage")));
    }
}
