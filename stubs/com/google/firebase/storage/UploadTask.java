// Stand-in for Firebase Storage's UploadTask: on the main looper it copies the local file into
// the storage folder under the reference's path and completes with the copy's file: Uri as the
// download URL, or fails with the IOException. Listeners run through play-services-tasks.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UploadTask {
    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();

    UploadTask(final String path, final Uri file) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    source.setResult(new TaskSnapshot(Uri.fromFile(copy(file, path))));
                } catch (IOException e) {
                    source.setException(e);
                }
            }
        });
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        source.getTask().addOnSuccessListener(listener);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        source.getTask().addOnFailureListener(listener);
        return this;
    }

    private static File copy(Uri uri, String path) throws IOException {
        // This stub accepts only file: or scheme-less Uris, so a content: Uri fails with
        // FileNotFoundException, whereas Firebase's putFile also reads content: Uris.
        if (uri == null || uri.getPath() == null || (uri.getScheme() != null && !"file".equals(uri.getScheme())))
            throw new FileNotFoundException("Not a local file: " + uri);
        if (path.isEmpty()) throw new IOException("Cannot upload to the storage root");
        File src = new File(uri.getPath());
        File dest = new File(FirebaseStorage.storageDir(), path);
        File parent = dest.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            } catch (IOException e) {
                dest.delete();
                throw e;
            }
        }
        return dest;
    }

    public static class TaskSnapshot {
        private final Uri downloadUrl;

        TaskSnapshot(Uri downloadUrl) { this.downloadUrl = downloadUrl; }

        public Uri getDownloadUrl() { return downloadUrl; }
    }
}
