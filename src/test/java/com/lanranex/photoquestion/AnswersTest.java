/*
 * Robolectric tests of the answers screen for one question that another user asked. Each test
 * writes answers and their SortedList/Liked listings as the backend would and opens the question
 * from the main list. It then drives the floating button through the camera and editor activities,
 * taps stars and alerts in the grid, and checks the database, the upload folder and the rows
 * shown. runAndReturn hands activity results back between pause and resume, and rows turns the
 * laid-out grid into comparable strings.
 */
package com.lanranex.photoquestion;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.lanranex.photoquestion.element.SmallMaterialFavoriteButton;
import com.xinlan.imageeditlibrary.editimage.EditImageActivity;
import com.yalantis.cameramodule.activity.CameraActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static com.lanranex.photoquestion.QuestionScreenTest.TIME;
import static com.lanranex.photoquestion.QuestionScreenTest.dialog;
import static com.lanranex.photoquestion.QuestionScreenTest.photo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Inherits the sign-in as ME, the emptied database and the reset list state from AppTest before
 * every test.
 */
public class AnswersTest extends AppTest {
    /**
     * Replies of question q1 by OTHER; the trailing slash lets Q + key form child paths, and
     * removing it gives the node holding every reply.
     */
    private static final String Q = "queryList/" + OTHER + "/q1/ReplyList/";
    /**
     * Fresh temp folder per test into which uploaded photos are written as files.
     */
    private File storage;

    @Before
    public void cameraAndStorage() throws Exception {
        // photo(1600, 1200) yields a file URI, and its path becomes the frame that CameraActivity
        // returns when its button is tapped.
        File frame = new File(Uri.parse(photo(1600, 1200)).getPath());
        System.setProperty("camera.frame", frame.getAbsolutePath());
        // The upload folder property is set anew in every test, so files from one test never count
        // in another's storage check.
        storage = Files.createTempDirectory("storage").toFile();
        System.setProperty("firebase.storage.dir", storage.getAbsolutePath());
        // Puts one question on the main list, so position 0 in open() is this question.
        question(OTHER, "q1", "Ann", "What flower is this?", TIME);
    }

    /**
     * Clearing the frame property keeps a later test from getting a photo out of a camera it
     * expects to return nothing.
     */
    @After
    public void noCamera() {
        System.clearProperty("camera.frame");
    }

    /**
     * Sets the list type to "List" before the main screen starts, then opens the first question
     * through its ReplyButton and returns that question's answers screen.
     */
    private static ActivityController<EditItemActivity> open() {
        MainActivity.setsTypeList("List");
        return QuestionScreenTest.open(startMain(), 0, R.id.ReplyButton);
    }

    /** An answer as the app writes it, listed by the backend under SortedList/Liked with its star count. */
    private static void answer(String key, String uid, String name, long top) throws Exception {
        // The reply record the app writes; the photo URIs point to real 10, 30 and 90 pixel wide
        // files, so the widths checked later prove which image each view loaded.
        put(Q + key, map("UserUID", uid, "UserName", name, "UserAvatar", photo(10, 10), "sCreate", "create0",
                "timestamp", TIME + 1, "sSmallFotoName", photo(30, 30), "sBigFotoName", photo(90, 50)));
        // Desc is -top, so the highest star count sorts first: tops 2, 1, 0 give Desc -2, -1, 0
        // and the rows Bob, Cid, Me.
        put(Q + "SortedList/Liked/" + key, map("UserUID", uid, "Desc", -top, "Top", top));
    }

    /** Runs the activity the screen started last (cls), taps its button (tap) or goes back, and hands its result back. */
    private static void runAndReturn(ActivityController<EditItemActivity> screen, Class<? extends Activity> cls, boolean tap) {
        // Takes the request off the queue, so the next call sees the activity started after this
        // one.
        ShadowActivity.IntentForResult started = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        // setup() runs the whole start lifecycle; a camera with no frame property may already be
        // finishing after it.
        Activity activity = Robolectric.buildActivity(cls, started.intent).setup().get();
        // The first Button found depth first is the one that confirms, i.e. takes the photo or
        // saves the edit.
        if (tap) {
            first(activity.getWindow().getDecorView(), Button.class).performClick();
        } else if (!activity.isFinishing()) {
            activity.onBackPressed();
        }
        // The result is delivered between pause and resume, the order in which a real return from
        // another activity reaches onActivityResult.
        screen.pause();
        shadowOf(screen.get()).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        screen.resume();
        // Lets uploads, database writes and listeners triggered by the result finish before the
        // test asserts.
        idle();
    }

    /** Each grid row as "name count star", star "*" when set. */
    private static List<String> rows(GridView grid) {
        List<String> rows = new ArrayList<>();
        // Only laid-out children count; the tall screen qualifier in AppTest leaves room for every
        // answer these tests write.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.UserName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.counter_value_reply)).getText()
                    + (((SmallMaterialFavoriteButton) row.findViewById(R.id.StarButtonReplyItem)).isFavorite() ? "*" : ""));
        }
        return rows;
    }

    @Test
    public void answeringTakesAPhotoEditsItAndUploadsTheAnswer() {
        ActivityController<EditItemActivity> screen = open();
        // The floating button starts the camera when the user has no answer yet; the tapped camera
        // returns the frame and the app opens the editor on it.
        click(screen.get().findViewById(R.id.fab));
        runAndReturn(screen, CameraActivity.class, true);
        // The editor must get a path ending in pic.jpg, the name from which the uploaded file
        // names below are built.
        assertTrue(shadowOf(screen.get()).peekNextStartedActivityForResult().intent.getStringExtra(EditImageActivity.FILE_PATH).endsWith("/pic.jpg"));
        runAndReturn(screen, EditImageActivity.class, true);

        Map<?, ?> answers = (Map<?, ?>) read(Q.substring(0, Q.length() - 1));
        // Only the reply itself is written; SortedList entries are left to the backend.
        assertEquals(1, answers.size());
        String key = (String) answers.keySet().iterator().next();
        Map<?, ?> answer = (Map<?, ?>) answers.get(key);
        assertEquals(ME, answer.get("UserUID"));
        assertEquals("Me Myself", answer.get("UserName"));
        // UserAvatar is the "null" string signed in through AppTest's preferences, not a missing
        // value.
        assertEquals("null", answer.get("UserAvatar"));
        assertEquals("create0", answer.get("sCreate"));
        assertTrue(answer.get("timestamp") instanceof Long);
        assertEquals(Uri.fromFile(new File(storage, key + "_pic.jpg")).toString(), answer.get("sBigFotoName"));
        assertEquals(Uri.fromFile(new File(storage, key + "_pic_square.jpg")).toString(), answer.get("sSmallFotoName"));
        Bitmap square = BitmapFactory.decodeFile(new File(storage, key + "_pic_square.jpg").getPath());
        Bitmap big = BitmapFactory.decodeFile(new File(storage, key + "_pic.jpg").getPath());
        // The 1600x1200 frame comes out as a 1400x1050 big photo (1200 * 1400 / 1600 = 1050) and a
        // 350x350 square.
        assertEquals("350x350 1400x1050", square.getWidth() + "x" + square.getHeight() + " " + big.getWidth() + "x" + big.getHeight());
    }

    @Test
    public void afterAnAnswerTheButtonAsksToDeleteItFirst() throws Exception {
        // ME owns r1 and r2, Bob owns r3, so the delete must touch exactly two records.
        answer("r1", ME, "Me Myself", 0);
        answer("r2", ME, "Me Myself", 1);
        answer("r3", "uid-bob", "Bob", 1);
        ActivityController<EditItemActivity> screen = open();
        click(screen.get().findViewById(R.id.fab));
        // The negative button cancels: no camera is started and r1 stays as created.
        dialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen.get()).peekNextStartedActivityForResult());
        assertEquals("create0", read(Q + "r1/sCreate"));

        click(screen.get().findViewById(R.id.fab));
        dialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming marks every reply by ME as "delete" in sCreate and leaves Bob's; the records
        // themselves stay.
        assertEquals("delete delete create0", read(Q + "r1/sCreate") + " " + read(Q + "r2/sCreate") + " " + read(Q + "r3/sCreate"));
        // a cancelled editor, then a camera without a frame: nothing further happens
        runAndReturn(screen, CameraActivity.class, true);
        // The camera is tapped but the editor is backed out, so no upload follows.
        runAndReturn(screen, EditImageActivity.class, false);
        System.clearProperty("camera.frame");
        click(screen.get().findViewById(R.id.fab));
        dialog(DialogInterface.BUTTON_POSITIVE);
        // Without a frame the camera returns nothing, so no editor is requested.
        runAndReturn(screen, CameraActivity.class, false);
        assertNull(shadowOf(screen.get()).peekNextStartedActivityForResult());
        // Neither path added a reply, and the empty folder shows that no photo was uploaded.
        assertEquals("[SortedList, r1, r2, r3]", new TreeSet<>(((Map<?, ?>) read(Q.substring(0, Q.length() - 1))).keySet()).toString());
        assertEquals(0, storage.list().length);
    }

    @Test
    public void gridShowsAnswersWithAuthorPhotoAndStars() throws Exception {
        answer("r1", "uid-bob", "Bob", 2);
        answer("r2", ME, "Me Myself", 0);
        answer("r3", "uid-cid", "Cid", 1);
        // A StarList entry under ME marks Bob's answer as starred by me, which shows as the "*" in
        // his row.
        put(Q + "StarList/r1/" + ME, map("UserName", "Me Myself", "UserAvatar", "null"));
        ActivityController<EditItemActivity> screen = open();
        GridView grid = screen.get().findViewById(R.id.PhotoGridItem);
        // Rows follow descending Top: 2, 1, 0.
        assertEquals("[Bob 2*, Cid 1, Me Myself 0]", rows(grid).toString());
        View bob = grid.getChildAt(0);
        // 30 and 10 are the widths of the small photo and the avatar that answer() stored, so both
        // were loaded from their URIs.
        assertEquals(30, width((ImageView) bob.findViewById(R.id.imageViewFotoSmall)));
        assertEquals(10, width((ImageView) bob.findViewById(R.id.imageViewAvatarReply)));

        // Tapping the small photo opens FullscreenImageView with the answer's name, its 90 wide
        // big photo and the avatar.
        click(bob.findViewById(R.id.imageViewFotoSmall));
        Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        FullscreenImageView full = Robolectric.buildActivity(FullscreenImageView.class, intent).setup().get();
        idle();
        assertEquals("Bob", ((TextView) full.findViewById(R.id.fullscreen_name)).getText().toString());
        assertEquals(90, width((ImageView) full.findViewById(R.id.fullscreen_image)));
        assertEquals(10, width((ImageView) full.findViewById(R.id.fullscreen_avatar)));
    }

    @Test
    public void starOnAnAnswerAddsAndRemovesMine() throws Exception {
        answer("r1", "uid-bob", "Bob", 0);
        ActivityController<EditItemActivity> screen = open();
        GridView grid = screen.get().findViewById(R.id.PhotoGridItem);
        click(grid.getChildAt(0).findViewById(R.id.StarButtonReplyItem));
        // The first tap writes my name and avatar under StarList/r1/ME.
        assertEquals(map("UserName", "Me Myself", "UserAvatar", "null"), read(Q + "StarList/r1/" + ME));
        // The app does not change the count; the test writes Top as the backend would, and the row
        // shows the new count with my star.
        put(Q + "SortedList/Liked/r1/Top", 1);
        assertEquals("[Bob 1*]", rows(grid).toString());
        click(grid.getChildAt(0).findViewById(R.id.StarButtonReplyItem));
        // The second tap removes my entry, and with it the whole StarList/r1 node since no other
        // star was there.
        assertNull(read(Q + "StarList/r1"));
        put(Q + "SortedList/Liked/r1/Top", 0);
        assertEquals("[Bob 0]", rows(grid).toString());
    }

    @Test
    public void alertOnAnAnswerDeletesMineOrBlocksItsAuthor() throws Exception {
        answer("r1", "uid-bob", "Bob", 3);
        answer("r2", ME, "Me Myself", 2);
        answer("r3", "uid-bob", "Bob", 1);
        ActivityController<EditItemActivity> screen = open();
        GridView grid = screen.get().findViewById(R.id.PhotoGridItem);
        // Row 1 is r2, my own answer, because Tops 3, 2, 1 order the rows r1, r2, r3.
        click(grid.getChildAt(1).findViewById(R.id.AlertButton));
        dialog(DialogInterface.BUTTON_POSITIVE);
        // On my own answer the alert's confirm marks the reply deleted.
        assertEquals("delete", read(Q + "r2/sCreate"));

        SmallMaterialFavoriteButton alert = grid.getChildAt(0).findViewById(R.id.AlertButton);
        click(alert);
        // Cancelling the alert on Bob's answer leaves the button unset and writes no BlockList at
        // all.
        dialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(alert.isFavorite());
        assertNull(read("BlockList"));
        click(alert);
        dialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming blocks Bob under my BlockList with his uid, name and avatar, which is a file
        // URI here.
        Map<?, ?> blocked = (Map<?, ?>) read("BlockList/" + ME + "/uid-bob");
        assertEquals("uid-bob", blocked.get("UserUID"));
        assertEquals("Bob", blocked.get("UserName"));
        assertTrue(((String) blocked.get("UserAvatar")).startsWith("file:"));
        // Both of Bob's answers, r1 and r3, leave the grid at once; only my r2 remains.
        assertEquals("[Me Myself 2]", rows(grid).toString());
    }

    @Test
    public void theScreenAndItsGridLeaveNoListenersBehind() throws Exception {
        answer("r1", "uid-bob", "Bob", 0);
        answer("r2", "uid-cid", "Cid", 0);
        MainActivity.setsTypeList("List");
        MainActivity main = startMain();
        // Baseline taken after the main screen is up, so only listeners added by the answers
        // screen are measured.
        int listening = FirebaseDatabase.listenerCount();
        // Opens the question through its small photo instead of ReplyButton; the same grid is
        // shown.
        ActivityController<EditItemActivity> screen = QuestionScreenTest.open(main, 0, R.id.imageViewFotoSmall);
        GridView grid = screen.get().findViewById(R.id.PhotoGridItem);
        int shown = FirebaseDatabase.listenerCount();
        click(grid.getChildAt(0).findViewById(R.id.StarButtonReplyItem));
        click(grid.getChildAt(1).findViewById(R.id.StarButtonReplyItem));
        // Starring twice must add no listener that outlives the tap.
        assertEquals(shown, FirebaseDatabase.listenerCount());
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        idle();
        // After back and destroy every listener the screen and its grid added has been removed.
        assertEquals(listening, FirebaseDatabase.listenerCount());
    }

    @Test
    public void gridAddsAndDropsAnswersAsTheBackendListsThem() throws Exception {
        answer("r1", "uid-bob", "Bob", 1);
        answer("r2", "uid-cid", "Cid", 0);
        answer("r3", "uid-dan", "Dan", 0);
        // r4 is listed but has no reply record, so it must not appear.
        put(Q + "SortedList/Liked/r4", map("UserUID", "uid-eve", "Desc", 1, "Top", 0));
        // Cid is blocked by me and Dan by OTHER, the question's author; both are hidden, so only
        // Bob is shown.
        put("BlockList/" + ME + "/uid-cid", map("UserUID", "uid-cid", "UserName", "Cid", "UserAvatar", "null"));
        put("BlockList/" + OTHER + "/uid-dan", map("UserUID", "uid-dan", "UserName", "Dan", "UserAvatar", "null"));
        ActivityController<EditItemActivity> screen = open();
        GridView grid = screen.get().findViewById(R.id.PhotoGridItem);
        assertEquals("[Bob 1]", rows(grid).toString());

        answer("r5", "uid-fay", "Fay", 0);
        // A reply listed after the screen opened is appended.
        assertEquals("[Bob 1, Fay 0]", rows(grid).toString());
        put(Q + "SortedList/Liked/r1", null);
        // Removing a listing drops its row.
        assertEquals("[Fay 0]", rows(grid).toString());
        put(Q + "SortedList/Liked/r1", map("UserUID", "uid-bob", "Desc", -2, "Top", 2));
        // Listing Bob again appends him at the end with the new count, not in Top order.
        assertEquals("[Fay 0, Bob 2]", rows(grid).toString());
        put("BlockList/" + OTHER + "/uid-fay", map("UserUID", "uid-fay", "UserName", "Fay", "UserAvatar", "null"));
        // A block written by the question's author while the screen is open hides Fay at once.
        assertEquals("[Bob 2]", rows(grid).toString());
    }
}
