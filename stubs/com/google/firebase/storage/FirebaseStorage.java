// Replacement for Firebase Storage (a server, not to be had here): gs://<bucket>/<path> is the file
// <folder>/<bucket>/<path>, the folder named by the system property "firebase.storage.dir".
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage s_instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return s_instance;
    }

    public StorageReference getReferenceFromUrl(String url) {
        if (!url.startsWith("gs://")) throw new IllegalArgumentException("not a gs:// url: " + url);
        return new StorageReference(new File(System.getProperty("firebase.storage.dir"), url.substring(5)));
    }
}
