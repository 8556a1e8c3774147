// Stand-in for the yalantis camera module's CameraActivity: the "camera" shows the image file
// named by System property "camera.frame"; "Capture" saves it as getExternalFilesDir(null)/pic.jpg
// and returns RESULT_OK with "Fhoto" = "add". No frame, or Back, returns RESULT_CANCELED.
package com.yalantis.cameramodule.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CameraActivity extends Activity {
    public static final String FRAME_PROPERTY = "camera.frame";

    private File frameFile;
    private Bitmap frame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The library's camera module takes the picture with the device camera; this stub has no
        // camera and only replays an image file named by a system property, cancelling when none
        // is set or readable.
        String path = System.getProperty(FRAME_PROPERTY);
        frameFile = path == null ? null : new File(path);
        frame = frameFile != null && frameFile.isFile() ? BitmapFactory.decodeFile(path) : null;
        if (frame == null) {
            cancel();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setImageBitmap(frame);
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        Button capture = new Button(this);
        capture.setText("Capture");
        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { capture(); }
        });
        root.addView(capture, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /** Saves the frame as pic.jpg: a JPEG frame is copied byte for byte (EXIF kept), others re-encoded. */
    private void capture() {
        File dir = getExternalFilesDir(null);
        if (dir == null) {
            cancel();
            return;
        }
        File out = new File(dir, "pic.jpg");
        try {
            if (isJpeg(frameFile)) copy(frameFile, out);
            else try (OutputStream os = new FileOutputStream(out)) {
                if (!frame.compress(Bitmap.CompressFormat.JPEG, 90, os)) throw new IOException("JPEG encoding failed");
            }
        } catch (IOException e) {
            cancel();
            return;
        }
        Intent data = new Intent();
        data.putExtra("Fhoto", "add");
        setResult(RESULT_OK, data);
        finish();
    }

    private static boolean isJpeg(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return in.read() == 0xFF && in.read() == 0xD8;
        }
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        }
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() { cancel(); }
}
