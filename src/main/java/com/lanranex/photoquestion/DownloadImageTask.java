package com.lanranex.photoquestion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Loads a picture from a URL (file: for stored photos, http(s) for avatars) into an ImageView.
 * A failed load returns null and leaves the view's current (placeholder) image in place.
 * With save, a loaded picture is also written to dir/image/key.jpg.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    private static final String TAG = "DownloadImageTask";
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;
    private static final int JPEG_QUALITY = 90;

    private final ImageView imageView;
    private final boolean save;
    private final String key;
    private final File dir;

    public DownloadImageTask(ImageView imageView) {
        this(null, imageView, false, null, null);
    }

    /**
     * The context is not needed for loading; dir is where the copy goes (may be null, then nothing
     * is saved).
     */
    public DownloadImageTask(Context context, ImageView imageView, boolean save, String key, File dir) {
        this.imageView = imageView;
        this.save = save;
        this.key = key;
        this.dir = dir;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return null;
        }
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            URLConnection connection = new URL(urls[0]).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            in = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // e.g. the URL "null", a missing file or an unreachable host
            Log.w(TAG, "Cannot load " + urls[0] + ": " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        if (bitmap != null && save) {
            saveBitmap(bitmap);
        }
        return bitmap;
    }

    /**
     * A failed save is only logged; the loaded picture is still shown.
     */
    private void saveBitmap(Bitmap bitmap) {
        if (dir == null) {
            return;
        }
        File file = new File(dir, "image/" + key + ".jpg");
        File folder = file.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.w(TAG, "Cannot create " + folder);
            return;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            out.flush();
        } catch (IOException e) {
            Log.w(TAG, "Cannot save " + file + ": " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result != null && imageView != null) {
            imageView.setImageBitmap(result);
        }
    }
}
