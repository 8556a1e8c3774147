/*
 * Tests asking a question with a photo, from the main screen's add form to the stored record and
 * the files it uploads. CameraActivity returns the frame file named by a system property, the
 * editor writes pic_new.jpg and the square pic_square.jpg into the activity's external files
 * folder, and posting uploads both into the storage folder before writing the record under
 * queryList/ME. frame draws a red picture with a blue centre square topped by green, so colours
 * can tell from the square file and the rotated photos which part was cropped and which way it was
 * turned.
 */
package com.lanranex.photoquestion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.firebase.storage.FirebaseStorage;
import com.lanranex.photoquestion.fragments.ItemListFragment;
import com.xinlan.imageeditlibrary.editimage.EditImageActivity;
import com.yalantis.cameramodule.activity.CameraActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3: ask a question with a photo, from MainActivity's add button through camera, editor and upload. */
public class AskTest extends AppTest {
    /**
     * Every test gets fresh folders and files for frames and storage, removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File storage;

    /**
     * Points uploads at this test's folder and writes three themes, whose keys become sTemeCode
     * values.
     */
    @Before
    public void storageAndThemes() throws IOException {
        storage = tmp.newFolder("storage");
        System.setProperty(FirebaseStorage.DIR_PROPERTY, storage.getPath());
        // Keys 0000 to 0002 fill the spinner in key order: Any, Nature, Cars.
        put("Theme/0000/Name", "Any");
        put("Theme/0001/Name", "Nature");
        put("Theme/0002/Name", "Cars");
    }

    @Test
    public void askWithAPhotoFromMain() throws IOException {
        MainActivity main = startMain();
        main.getNavigationView().getMenu().performIdentifierAction(R.id.nav_add, 0);
        idle();
        Spinner spinner = (Spinner) main.findViewById(R.id.TemeSpinner);
        assertEquals("Nature", spinner.getAdapter().getItem(1));
        // Position 2 is Cars, so the record must carry sTemeCode "0002".
        spinner.setSelection(2);
        // This button opens the photo dialog whose camera and editor are run next; the dialog
        // closes once the photo is back.
        main.findViewById(R.id.cancel_button).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        System.setProperty(CameraActivity.FRAME_PROPERTY, frame(3000, 2000).getPath());
        // The first call runs the camera, the second the editor it started.
        runNext(main, true);
        runNext(main, true);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.edit_button).getVisibility());
        post(main, "Which tree is this?");

        Map<?, ?> mine = (Map<?, ?>) read("queryList/" + ME);
        String key = (String) mine.keySet().iterator().next();
        // Comparing whole maps checks the exact field set; timestamp is taken from the record
        // itself, and the type check after it shows the app set it.
        assertEquals(map("AvatarUri", "null", "UserUID", ME, "UserName", "Me Myself", "sText", "Which tree is this?",
                "sBigFotoName", Uri.fromFile(new File(storage, key + "_pic.jpg")).toString(),
                "sSmallFotoName", Uri.fromFile(new File(storage, key + "_pic_square.jpg")).toString(),
                "timestamp", ((Map<?, ?>) mine.get(key)).get("timestamp"), "sKeyPush", "", "sCreate", "create",
                "sUrlProfile", "", "sTemeCode", "0002"), mine.get(key));
        assertTrue(((Map<?, ?>) mine.get(key)).get("timestamp") instanceof Long);
        // 3000x2000 is capped to width 1400, height 2000 * 1400 / 3000 = 933 after truncation.
        assertEquals("1400x933", size(new File(Uri.parse((String) ((Map<?, ?>) mine.get(key)).get("sBigFotoName")).getPath())));
        assertEquals("600x600", size(new File(Uri.parse((String) ((Map<?, ?>) mine.get(key)).get("sSmallFotoName")).getPath())));
        // After posting, the screen returns to the main list in "List" mode.
        assertEquals("List", MainActivity.getsTypeList());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ItemListFragment);

        main.getNavigationView().getMenu().performIdentifierAction(R.id.nav_my, 0);
        idle();
        // nav_my lists my questions, so the new text must appear among the visible texts.
        String shown = texts(main.getWindow().getDecorView()).toString();
        assertTrue(shown, shown.contains("Which tree is this?"));
    }

    /** Landscape capped at 1400, portrait and square at 1000, small ones kept; the square file is the centre crop. */
    @Test
    public void previewSizesAndCentreCrop() throws IOException {
        MainActivity main = openAdd();
        int[][] cases = {{3000, 2000, 1400, 933}, {2000, 3000, 1000, 1500}, {1200, 1200, 1000, 1000},
                {800, 600, 800, 600}, {500, 500, 500, 500}};
        for (int[] c : cases) {
            photo(main, frame(c[0], c[1]));
            String expected = c[2] + "x" + c[3];
            // The saved photo and the bitmap shown in imageView2 must have the same size, and the
            // shown bitmap must still be usable.
            assertEquals(expected, size(file(main, "pic_new.jpg")));
            Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.imageView2)).getDrawable()).getBitmap();
            assertEquals(expected, shown.getWidth() + "x" + shown.getHeight());
            assertFalse(shown.isRecycled());
            Bitmap square = BitmapFactory.decodeFile(file(main, "pic_square.jpg").getPath());
            assertEquals("600x600", square.getWidth() + "x" + square.getHeight());
            // The size string is the failure message, naming the failing case; "gbbb" means green
            // on top and blue elsewhere, i.e. the square is the upright blue centre with the red
            // border cut away.
            assertEquals(expected, "gbbb", colours(square));
        }
    }

    @Test
    public void rotateEditAndCancelledCameraOrEditor() throws IOException {
        MainActivity main = openAdd();
        photo(main, frame(3000, 2000));
        main.findViewById(R.id.rotate_button).performClick();
        // One rotation swaps the sides: 1400x933 becomes 933x1400.
        assertEquals("933x1400", size(file(main, "pic_new.jpg")));
        // Green moving from the top to the right edge shows a clockwise quarter turn of the square
        // file too.
        assertEquals("bgbb", colours(BitmapFactory.decodeFile(file(main, "pic_square.jpg").getPath())));

        main.findViewById(R.id.edit_button).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(main).peekNextStartedActivityForResult();
        // The editor gets the path of pic_new.jpg itself.
        assertEquals(file(main, "pic_new.jpg").getPath(), edit.intent.getStringExtra(EditImageActivity.FILE_PATH));
        runNext(main, false); // editor cancelled: the rotate button still turns the files that are posted
        main.findViewById(R.id.rotate_button).performClick();
        assertEquals("1400x933", size(file(main, "pic_new.jpg")));
        // After the second turn green sits at the bottom, so the turns add up to half a turn.
        assertEquals("bbgb", colours(BitmapFactory.decodeFile(file(main, "pic_square.jpg").getPath())));

        main.findViewById(R.id.cancel_button).performClick();
        idle();
        // With no frame property the camera ends without a result.
        System.clearProperty(CameraActivity.FRAME_PROPERTY); // camera cancelled
        runNext(main, true);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A camera that returns nothing starts no editor, closes the dialog and leaves the earlier
        // photo and the post button as they were.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals("1400x933", size(file(main, "pic_new.jpg")));
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_photo).getVisibility());
    }

    @Test
    public void textNeedsFiveCharactersAfterTrimming() throws IOException {
        MainActivity main = openAdd();
        photo(main, frame(800, 600));
        // Trimmed, this is "abcd", four characters, so the error toast shows and nothing is
        // uploaded or written.
        post(main, "  abcd \n ");
        assertEquals(main.getString(R.string.sTextNullError), ShadowToast.getTextOfLatestToast());
        assertNull(read("queryList/" + ME));
        assertEquals(0, storage.list().length);
        // Trimmed to "abcde", five characters, which is enough to post.
        post(main, " abcde ");
        assertEquals(1, ((Map<?, ?>) read("queryList/" + ME)).size());
    }

    @Test
    public void failedUploadWritesNoRecord() throws IOException {
        MainActivity main = openAdd();
        photo(main, frame(800, 600));
        // A plain file as the storage folder makes the upload fail, and then no record may be
        // written.
        System.setProperty(FirebaseStorage.DIR_PROPERTY, tmp.newFile().getPath()); // a file: no folder can be made
        post(main, "Which car is this?");
        assertEquals(main.getString(R.string.FBaseUploadFailed), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(read("queryList/" + ME));

        ShadowToast.reset();
        System.setProperty(FirebaseStorage.DIR_PROPERTY, storage.getPath());
        ((EditText) main.findViewById(R.id.socialedittext)).setText("Which car is this?");
        main.findViewById(R.id.button_photo).performClick();
        // The file is deleted after the click but before idle runs the posted work, so only the
        // big photo's upload finds nothing to send.
        assertTrue(file(main, "pic_new.jpg").delete()); // the big photo's upload fails
        idle();
        assertEquals(main.getString(R.string.FBaseUploadFailed), ShadowToast.getTextOfLatestToast());
        assertNull(read("queryList/" + ME));
    }

    @Test
    public void leavingBeforeTheThemesLoad() {
        // A single theme is enough; it is read after the add form has already been left.
        put("Theme/0000/Name", "Any");
        MainActivity main = startMain();
        MainActivity.getSettingsButton().performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // Back is pressed before idle, so the theme data arrives after the form is gone; the main
        // list must still be shown.
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ItemListFragment);
    }

    /**
     * Opens the add form through the static settings button rather than the navigation menu used
     * in askWithAPhotoFromMain.
     */
    private static MainActivity openAdd() {
        MainActivity main = startMain();
        MainActivity.getSettingsButton().performClick();
        idle();
        return main;
    }

    /**
     * The cancel button opens the photo dialog; the camera returns the given frame and the editor
     * saves it, producing pic_new.jpg and pic_square.jpg.
     */
    static void photo(MainActivity main, File frame) {
        main.findViewById(R.id.cancel_button).performClick();
        idle();
        System.setProperty(CameraActivity.FRAME_PROPERTY, frame.getPath());
        runNext(main, true);
        runNext(main, true);
    }

    /**
     * The post button uploads and writes the record; idle lets that background work finish.
     */
    static void post(MainActivity main, String text) {
        ((EditText) main.findViewById(R.id.socialedittext)).setText(text);
        main.findViewById(R.id.button_photo).performClick();
        idle();
    }

    /** Runs the activity main started for a result (camera or editor stand-in), presses its button or back. */
    private static void runNext(MainActivity main, boolean press) {
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Any request that is not for CameraActivity is taken to be the editor.
        Class<? extends Activity> cls = request.intent.getComponent().getClassName().equals(CameraActivity.class.getName())
                ? CameraActivity.class : EditImageActivity.class;
        Activity started = Robolectric.buildActivity(cls, request.intent).setup().get();
        // Clicks the second child of the content root's first child; an activity already finishing
        // after setup is neither clicked nor sent back, so it keeps its own result.
        if (press && !started.isFinishing()) {
            ((ViewGroup) ((ViewGroup) started.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        } else if (!started.isFinishing()) {
            started.onBackPressed();
        }
        Intent data = shadowOf(started).getResultIntent();
        // The result goes straight to main, with no pause or resume around it.
        shadowOf(main).receiveResult(request.intent, shadowOf(started).getResultCode(), data);
        idle();
    }

    private File frame(int w, int h) throws IOException {
        // Each call writes a new temp file, so earlier frames stay untouched.
        return frame(tmp.newFile(), w, h);
    }

    /** Red all round a blue centre square whose top tenth is green. */
    static File frame(File file, int w, int h) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // For 3000x2000: side 2000, left 500, top 0, so blue spans x 500 to 2500 and green its
        // first 200 rows.
        int side = Math.min(w, h);
        int left = (w - side) / 2;
        int top = (h - side) / 2;
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(left, top, left + side, top + side, paint);
        paint.setColor(Color.GREEN);
        canvas.drawRect(left, top, left + side, top + side / 10, paint);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90 shifts colours slightly, which is why colours compares channels
            // instead of exact values.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The main colour near the middle of the top, right, bottom and left edges. */
    private static String colours(Bitmap b) {
        int w = b.getWidth();
        int h = b.getHeight();
        // Points lie 10 pixels inside the middle of each edge; on a 600 square the top point y =
        // 10 falls within the green band of 60 rows.
        int[][] points = {{w / 2, 10}, {w - 10, h / 2}, {w / 2, h - 10}, {10, h / 2}};
        StringBuilder s = new StringBuilder();
        for (int[] p : points) {
            int c = b.getPixel(p[0], p[1]);
            int r = Color.red(c), g = Color.green(c), bl = Color.blue(c);
            // 'r' needs red strictly above both other channels; a tie between green and blue
            // counts as 'b'.
            s.append(r > g && r > bl ? 'r' : g > bl ? 'g' : 'b');
        }
        return s.toString();
    }

    private static File file(MainActivity main, String name) {
        // The add form keeps pic_new.jpg and pic_square.jpg in main's external files folder.
        return new File(main.getExternalFilesDir(null), name);
    }

    private static String size(File file) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the bounds are decoded, so the size is read without loading the pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), o);
        return o.outWidth + "x" + o.outHeight;
    }
}
