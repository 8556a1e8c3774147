/*
 * Robolectric tests of the question screen, EditItemActivity, opened by tapping a row in
 * MainActivity's list. They cover how the question, date and photos are shown, the star and
 * favourite buttons writing to and following the store, the full-screen image, sending chat by
 * button or Enter, the alert dialog that deletes an own question or blocks another author, and the
 * read time written on leaving. open finds the row, clicks one of its views, takes the intent
 * MainActivity started for a result, and builds the screen from it. Data is put first, then the
 * list is started. The static helpers are package-visible so other tests can use them.
 */
package com.lanranex.photoquestion;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanranex.photoquestion.element.MaterialFavoriteButton;
import com.lanranex.photoquestion.fragments.ItemListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuestionScreenTest extends AppTest {
    /**
     * Fixed question time. The expected date strings format it with the same pattern in the
     * default time zone.
     */
    static final long TIME = 1500000000000L;

    /** Taps viewId in the list row at position and runs the EditItemActivity intent the row starts. */
    static ActivityController<EditItemActivity> open(MainActivity main, int position, int viewId) {
        RecyclerView.ViewHolder row = ItemListFragment.getRecyclerView().findViewHolderForAdapterPosition(position);
        row.itemView.findViewById(viewId).performClick();
        idle();
        // Takes the recorded intent, so each later open sees only the next one.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(EditItemActivity.class.getName(), intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume before the views are read.
        ActivityController<EditItemActivity> screen = Robolectric.buildActivity(EditItemActivity.class, intent).setup();
        idle();
        return screen;
    }

    static EditItemActivity open(int viewId) {
        // The list mode is set before startMain, so the main screen lays out rows in that mode.
        MainActivity.setsTypeList("List");
        return open(startMain(), 0, viewId).get();
    }

    /** A JPEG of w x h pixels; returns its file: URL, as storage answers it. */
    static String photo(int w, int h) throws Exception {
        // A temp file is used because the screen loads images from the URL stored under the
        // question.
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Widths asserted later equal w, so images are shown at their pixel size: 60, 120 or
            // 10 here.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.toURI().toString();
    }

    static void dialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void questionScreenShowsTheQuestionWithStarFavouriteAndFullScreen() throws Exception {
        question(OTHER, "q1", "Ann", "What flower is this?", TIME);
        put("queryList/" + OTHER + "/q1/sSmallFotoName", photo(60, 60));
        put("queryList/" + OTHER + "/q1/sBigFotoName", photo(120, 80));
        put("queryList/" + OTHER + "/q1/AvatarUri", photo(10, 10));
        // The 3 expected after the question text in the shown list comes from this sorted entry.
        put("SortedList/Liked/q1", map("UserUID", OTHER, "Desc", -3, "Top", 3));
        EditItemActivity screen = open(R.id.imageViewFotoSmall);

        String shown = texts(screen.getWindow().getDecorView()).toString();
        String date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(TIME));
        assertTrue(shown, shown.startsWith("[Ann, " + date + ", What flower is this?, 3,"));
        assertEquals(60, width((ImageView) screen.findViewById(R.id.imageViewFotoSmall)));
        assertEquals(10, width((ImageView) screen.findViewById(R.id.imageViewAvatar)));

        MaterialFavoriteButton star = screen.findViewById(R.id.StarButton);
        click(star);
        // The star stores the current user's name and the string "null" as avatar under the
        // question id.
        assertEquals(map("UserName", "Me Myself", "UserAvatar", "null"), read("StarList/q1/" + ME));
        assertTrue(star.isFavorite());
        // Deleting the node from outside clears the star, so the button follows the store and not
        // just its own clicks.
        put("StarList/q1/" + ME, null);
        assertFalse(star.isFavorite());

        MaterialFavoriteButton favourite = screen.findViewById(R.id.FavoritButton);
        click(favourite);
        Map<?, ?> fav = (Map<?, ?>) read("FavoriteList/" + ME + "/q1");
        assertEquals(OTHER, fav.get("UserUID"));
        assertEquals("Me Myself", fav.get("UserName"));
        // Desc is stored as 0L and Top as a Long. A second click removes the whole node.
        assertEquals(0L, fav.get("Desc"));
        assertTrue(fav.get("Top") instanceof Long && fav.containsKey("UserAvatar"));
        assertTrue(favourite.isFavorite());
        click(favourite);
        assertNull(read("FavoriteList/" + ME + "/q1"));
        assertFalse(favourite.isFavorite());

        // Both the small photo and the full-screen button start FullscreenImageView; only the
        // second intent is built.
        click(screen.findViewById(R.id.imageViewFotoSmall));
        assertEquals(FullscreenImageView.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
        click(screen.findViewById(R.id.ActionButtonFullScreen));
        FullscreenImageView full = Robolectric.buildActivity(FullscreenImageView.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        idle();
        assertEquals("Ann", ((TextView) full.findViewById(R.id.fullscreen_name)).getText().toString());
        // The full-screen view shows the big photo (120 wide), not the small one.
        assertEquals(120, width((ImageView) full.findViewById(R.id.fullscreen_image)));
        assertEquals(10, width((ImageView) full.findViewById(R.id.fullscreen_avatar)));
    }

    @Test
    public void chatSendsAndListsMessages() throws Exception {
        question(OTHER, "q1", "Ann", "What flower is this?", TIME);
        put("LoginUser/" + OTHER, map("UserName", "Ann A", "UserAvatar", photo(12, 12)));
        put("queryList/" + OTHER + "/q1/chat/m1", map("UserUID", OTHER, "Text", "A rose", "Time", TIME));
        EditItemActivity screen = open(R.id.ReplyButton);
        ((TabHost) screen.findViewById(R.id.th_main)).setCurrentTab(1);
        idle();
        RecyclerView list = screen.findViewById(R.id.listChat);
        String date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(TIME));
        // The author name comes from LoginUser/OTHER ("Ann A"), not from the question's "Ann".
        assertEquals("[Ann A, " + date + ", A rose]", texts(list).toString());
        assertEquals(12, width((ImageView) list.findViewById(R.id.imageViewAvatarChat)));

        String chat = "queryList/" + OTHER + "/q1/chat";
        EditText input = screen.findViewById(R.id.messageInput);
        input.setText("Looks like a tulip");
        click(screen.findViewById(R.id.sendButton));
        assertEquals("", input.getText().toString());
        input.setText("By enter");
        // Enter sends when pressed and released, like the button.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        // Empty input sends nothing, so the chat holds 1 existing + 2 sent = 3 messages.
        input.setText("");
        click(screen.findViewById(R.id.sendButton));

        Map<?, ?> messages = (Map<?, ?>) read(chat);
        assertEquals(3, messages.size());
        int mine = 0;
        for (Object m : messages.values()) {
            Map<?, ?> message = (Map<?, ?>) m;
            if (ME.equals(message.get("UserUID"))) {
                mine++;
                assertTrue(message.get("Time") instanceof Long);
                assertTrue(message.get("Text").equals("Looks like a tulip") || message.get("Text").equals("By enter"));
            }
        }
        assertEquals(2, mine);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(2, Collections.frequency(texts(list), "Me Myself")); // LoginUser/<me>, written by MainActivity
    }

    @Test
    public void alertDeletesOwnQuestionOrBlocksTheAuthor() {
        question(ME, "q2", "Me Myself", "My question", TIME);
        EditItemActivity own = open(R.id.ReplyButton);
        // The favourite button is hidden on one's own question.
        assertEquals(View.GONE, own.findViewById(R.id.FavoritButton).getVisibility());
        click(own.findViewById(R.id.AlertButton));
        // Confirming marks the question's sCreate as "delete" and closes the screen.
        dialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("delete", read("queryList/" + ME + "/q2/sCreate"));
        assertTrue(own.isFinishing());

        // The second question is stamped one step later and is opened from row 0.
        question(OTHER, "q1", "Ann", "What flower is this?", TIME + 1);
        EditItemActivity other = open(R.id.ReplyButton);
        MaterialFavoriteButton alert = other.findViewById(R.id.AlertButton);
        click(alert);
        // Cancelling leaves the alert unset, writes no BlockList and keeps the screen open.
        dialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(alert.isFavorite());
        assertNull(read("BlockList"));
        assertFalse(other.isFinishing());
        click(alert);
        dialog(DialogInterface.BUTTON_POSITIVE);
        Map<?, ?> blocked = (Map<?, ?>) read("BlockList/" + ME + "/" + OTHER);
        assertEquals(OTHER, blocked.get("UserUID"));
        assertEquals("Ann", blocked.get("UserName"));
        assertEquals("null", blocked.get("UserAvatar"));  // the author's AvatarUri, handed on by the row
        // Blocking the author leaves the question's sCreate at "create".
        assertEquals("create", read("queryList/" + OTHER + "/q1/sCreate"));
        assertTrue(other.isFinishing());
    }

    @Test
    public void leavingWritesTheReadTimeOfOwnQuestionsAndFavouritesOnly() {
        question(ME, "q2", "Me Myself", "My #rose", TIME);
        question(OTHER, "q1", "Ann", "What flower is this?", TIME + 1);
        question(OTHER, "q3", "Ann", "And this one?", TIME + 2);
        put("FavoriteList/" + ME + "/q1", map("UserUID", OTHER, "UserName", "Me Myself", "UserAvatar", "null", "Top", 1, "Desc", 0L));
        MainActivity.setsTypeList("List");
        // Rows are opened by position, newest first: 0 is q3, 1 is q1, 2 is q2.
        MainActivity main = startMain();

        // own question, left by a hashtag tap
        EditItemActivity own = open(main, 2, R.id.ReplyButton).get();
        TextView memo = own.findViewById(R.id.textMemo);
        ((Spanned) memo.getText()).getSpans(0, memo.length(), ClickableSpan.class)[0].onClick(memo);
        idle();
        assertTrue(own.isFinishing());
        assertEquals("rose", shadowOf(own).getResultIntent().getStringExtra("Search"));
        Map<?, ?> read = (Map<?, ?>) read("queryList/" + ME + "/q2/last_read_time");
        assertEquals(ME, read.get("UserUID"));
        assertTrue(read.get("timestamp") instanceof Long);

        // a favourite, left by back
        open(main, 1, R.id.ReplyButton).get().onBackPressed();
        idle();
        read = (Map<?, ?>) read("FavoriteList/" + ME + "/q1/last_read_time");
        assertEquals(OTHER, read.get("UserUID"));
        // A favourite's read time keeps the author's UID, OTHER, and includes a UserAvatar key.
        assertTrue(read.get("timestamp") instanceof Long && read.containsKey("UserAvatar"));

        // not a favourite
        open(main, 0, R.id.ReplyButton).get().onBackPressed();
        idle();
        // Leaving a question that is not a favourite creates no favourite and writes no read time.
        assertNull(read("FavoriteList/" + ME + "/q3"));
        assertNull(read("queryList/" + OTHER + "/q3/last_read_time"));
    }
}
