// Stand-in for Firebase Storage's StorageReference: a '/'-joined path inside the local storage
// folder; putFile copies a local file there (see UploadTask).
package com.google.firebase.storage;

import android.net.Uri;

public class StorageReference {
    private final String path;

    StorageReference(String path) { this.path = path; }

    public StorageReference child(String pathString) {
        String c = pathString.replaceAll("/+", "/").replaceAll("^/|/$", "");
        if (c.isEmpty()) return this;
        return new StorageReference(path.isEmpty() ? c : path + "/" + c);
    }

    public UploadTask putFile(Uri uri) { return new UploadTask(path, uri); }

    @Override
    public String toString() { return "/" + path; }
}
