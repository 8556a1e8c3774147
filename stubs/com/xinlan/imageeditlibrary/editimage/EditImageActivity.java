// Stand-in for the xinlan image editor's EditImageActivity: shows the input picture with a
// "Save" button; Save writes it as JPEG (quality 90) to the output path and returns RESULT_OK with
// "image_is_edit" = true. Back returns RESULT_CANCELED without data.
package com.xinlan.imageeditlibrary.editimage;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EditImageActivity extends Activity {
    public static final String FILE_PATH = "file_path";
    public static final String EXTRA_OUTPUT = "extra_output";
    public static final String IMAGE_IS_EDIT = "image_is_edit";

    public static void start(Activity context, String inputPath, String outputPath, int requestCode) {
        Intent intent = new Intent(context, EditImageActivity.class);
        intent.putExtra(FILE_PATH, inputPath);
        intent.putExtra(EXTRA_OUTPUT, outputPath);
        context.startActivityForResult(intent, requestCode);
    }

    private String inputPath;
    private String outputPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputPath = getIntent().getStringExtra(FILE_PATH);
        outputPath = getIntent().getStringExtra(EXTRA_OUTPUT);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Bitmap picture = decodeInput();
        if (picture != null) image.setImageBitmap(picture);
        root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        Button save = new Button(this);
        save.setText("Save");
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { save(); }
        });
        root.addView(save, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private Bitmap decodeInput() {
        return inputPath != null && new File(inputPath).isFile() ? BitmapFactory.decodeFile(inputPath) : null;
    }

    /** Writes the input as JPEG to the output path; if that is impossible, cancels instead. */
    private void save() {
        // The picture written is the decoded input, re-encoded with no change, whereas the
        // library's editor writes the picture as edited with its tools.
        Bitmap picture = decodeInput();
        if (picture == null || outputPath == null) {
            cancel();
            return;
        }
        File output = new File(outputPath);
        if (output.getParentFile() != null) output.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(output)) {
            if (!picture.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw new IOException("JPEG encoding failed");
        } catch (IOException e) {
            cancel();
            return;
        }
        Intent data = new Intent();
        data.putExtra(IMAGE_IS_EDIT, true);
        data.putExtra(EXTRA_OUTPUT, outputPath);
        setResult(RESULT_OK, data);
        finish();
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() { cancel(); }
}
