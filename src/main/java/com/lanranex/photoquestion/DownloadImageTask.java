package com.lanranex.photoquestion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Loads a picture from a URL (file: for stored photos, http for avatars) into an ImageView. A URL
 * that can't be read, such as "null", leaves the view's placeholder. With save, the picture is also
 * kept as dir/image/<key>.jpg.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    private final ImageView imageView;
    private final boolean save;
    private final String key;
    private final File dir;

    public DownloadImageTask(ImageView imageView) {
        this(null, imageView, false, null, null);
    }

    public DownloadImageTask(Context context, ImageView imageView, boolean save, String key, File dir) {
        this.imageView = imageView;
        this.save = save;
        this.key = key;
        this.dir = dir;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        Bitmap bitmap;
        try (InputStream in = new URL(urls[0]).openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
        if (bitmap != null && save) {
            File file = new File(dir, "image/" + key + ".jpg");
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
