// Stand-in for Firebase Storage's entry point: a storage backed by a local folder
// (System property "firebase.storage.dir", default <java.io.tmpdir>/firebase-storage).
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    public static final String DIR_PROPERTY = "firebase.storage.dir";
    private static FirebaseStorage instance;

    private FirebaseStorage() {}

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReference() { return new StorageReference(""); }

    /** The storage folder, read on every upload so tests may change the setting at any time. */
    static File storageDir() {
        String dir = System.getProperty(DIR_PROPERTY);
        return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "firebase-storage");
    }
}
