/*
 * Drives MainActivity under Robolectric to check the block list and the hashtag search. Each test
 * seeds database paths, starts the main screen, taps rows, popup items, dialog buttons or tagged
 * text as a user would, and then asserts on the shown rows and the stored data. The helpers read a
 * RecyclerView's row texts, find the block list, synthesise a down/up touch over a tag, and tap a
 * block row and then a dialog button. Every UI step is followed by idle() so that posted work and
 * listeners run before the next assertion. The question-screen tests build EditItemActivity from
 * the intent MainActivity started, and they deliver its result back by hand.
 */
package com.lanranex.photoquestion;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanranex.photoquestion.fragments.ItemListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10 the block list and J8 the hashtag search, from MainActivity. */
public class BlockSearchTest extends AppTest {
    /**
     * Fixed base timestamp in milliseconds. Questions are seeded at T plus whole seconds, so their
     * newest-first order is known.
     */
    private static final long T = 1500000000000L;
    /**
     * User id of a second blocked user, used to show that unblocking one user keeps other users'
     * entries.
     */
    private static final String BOB = "uid-bob";

    /**
     * Builds one string per adapter position from that row's texts. It needs every position laid
     * out: findViewHolderForAdapterPosition gives null for an unbound row, and the itemView access
     * would then throw.
     */
    private static List<String> shownTexts(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(texts(list.findViewHolderForAdapterPosition(i).itemView).toString());
        }
        return rows;
    }

    /**
     * Searches only content_frame's subtree, so only the fragment shown there is read and no other
     * view with the id list is picked.
     */
    private static RecyclerView blockList(MainActivity main) {
        return (RecyclerView) main.findViewById(R.id.content_frame).findViewById(R.id.list);
    }

    /** A tap on "#tag" in the view's text, as a finger would do it. */
    private static void tapTag(TextView view, String tag) {
        Layout layout = view.getLayout();
        // The +1 aims at the first letter after '#', inside the tag's span. For "Old #sea #shell"
        // and tag sea, indexOf gives 4, so the offset is 5.
        int offset = view.getText().toString().indexOf("#" + tag) + 1;
        int line = layout.getLineForOffset(offset);
        // Layout coordinates do not include padding, so the total padding is added to get view
        // coordinates. The extra pixel puts x inside the glyph rather than on its left edge.
        float x = layout.getPrimaryHorizontal(offset) + 1 + view.getTotalPaddingLeft();
        // Vertical middle of the line that holds the offset, shifted by the top padding.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        // A down and then an up at the same point, 50 ms apart, form a complete tap. A lone down
        // would not click the span.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void tapBlockRow(MainActivity main, int position, int button) {
        // Clicking rl_Top opens a confirm dialog. In these tests BUTTON_NEGATIVE keeps the entry
        // and BUTTON_POSITIVE removes it.
        blockList(main).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rl_Top).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void blockFromRowThenUnblockFromBlockList() {
        question(OTHER, "-K1", "Ann", "Hers", T);
        MainActivity main = startMain();
        ListsTest.row(0).findViewById(R.id.MenuButton).performClick();
        ((ViewGroup) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(3).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Once blocked, the author's row stays in place but shows no text.
        assertEquals("[]", ListsTest.rows().get(0));

        ListsTest.menu(R.id.nav_block);
        assertEquals("[[Ann]]", shownTexts(blockList(main)).toString());
        // Cancelling leaves the single entry in the list.
        tapBlockRow(main, 0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, blockList(main).getAdapter().getItemCount());
        tapBlockRow(main, 0, DialogInterface.BUTTON_POSITIVE);
        // Removing the only entry leaves no BlockList node at all for the current user.
        assertEquals(null, read("BlockList/" + ME));

        ListsTest.menu(R.id.nav_gallery);
        // After the unblock, the question's text shows again in the main list.
        assertTrue(ListsTest.rows().get(0).contains("Hers"));
    }

    @Test
    public void aSlowAvatarDoesNotHoldTheBlockList() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // Port 0 lets the system pick a free port. The server accepts connections but never
        // writes, so an avatar load from it cannot finish.
        try (final ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    while (true) {
                        Socket held = server.accept(); // answered by nothing, closed after 5 s
                        // Holds each connection until the latch opens or 5 s pass, then drops it
                        // and accepts the next one.
                        done.await(5, TimeUnit.SECONDS);
                        held.close();
                    }
                } catch (Exception e) {
                    // the server is closed: the test is over
                }
            }).start();
            // The blocked user's avatar URL points at the silent server.
            put("BlockList/" + ME + "/" + OTHER, map("UserUID", OTHER, "UserName", "Ann",
                    "UserAvatar", "http://localhost:" + server.getLocalPort() + "/ann.png"));
            MainActivity main = startMain();
            long start = System.nanoTime();
            ListsTest.menu(R.id.nav_block);
            assertEquals("[[Ann]]", shownTexts(blockList(main)).toString());
            // The rows must appear well before the 5 s hold ends, so the hanging avatar request
            // does not delay them.
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
        } finally {
            // Runs after try-with-resources has closed the server. It wakes a thread held on the
            // latch, which closes its socket; the next accept on the closed server throws and ends
            // the loop.
            done.countDown();
        }
    }

    @Test
    public void unblockRemovesEveryEntryOfThatUser() throws Exception {
        // A 37 x 37 PNG in the cache directory becomes BOB's avatar, so its loaded width can be
        // checked.
        File avatar = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bob.png");
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            Bitmap.createBitmap(37, 37, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Two entries, under keys OTHER and -Kx, both carry UserUID OTHER. Unblocking one of them
        // must therefore clear every entry of that user, not only the tapped key.
        put("BlockList/" + ME, map(
                OTHER, map("UserUID", OTHER, "UserName", "Ann", "UserAvatar", "null"),
                "-Kx", map("UserUID", OTHER, "UserName", "Ann", "UserAvatar", "null"),
                BOB, map("UserUID", BOB, "UserName", "Bob", "UserAvatar", "file:" + avatar.getAbsolutePath())));
        MainActivity main = startMain();
        ListsTest.menu(R.id.nav_block);
        assertEquals("[[Ann], [Ann], [Bob]]", shownTexts(blockList(main)).toString());
        // Row 2 is BOB, and its avatar loads from the file: URI at 37 px wide.
        assertEquals(37, width(blockList(main).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.imageViewAvatar)));
        // Confirming on row 1 (the -Kx entry) also removes the OTHER-keyed entry, so only BOB
        // remains, both on screen and in storage.
        tapBlockRow(main, 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals("[[Bob]]", shownTexts(blockList(main)).toString());
        assertEquals("[" + BOB + "]", ((Map<?, ?>) read("BlockList/" + ME)).keySet().toString());
    }

    @Test
    public void tagInRowQuestionScreenAndChatShowsSearchResults() {
        // -K1 and -K3 share #sea, and -K2 and -K3 share #town. #shell is in -K1's text and in a
        // chat message on -K3.
        question(OTHER, "-K1", "Ann", "Old #sea #shell", T);
        question(ME, "-K2", "Me Myself", "Bridge #town", T + 1000);
        question(OTHER, "-K3", "Ann", "New #sea view, #town", T + 2000);
        put("queryList/" + OTHER + "/-K3/chat/-C1", map("UserUID", ME, "Text", "see #shell", "Time", T + 3000));
        MainActivity main = startMain();

        // the row's text
        tapTag((TextView) ListsTest.row(0).findViewById(R.id.textMemo), "sea");
        // Tapping a tag switches the list type to ListSearch. The two #sea questions show newest
        // first: -K3 (T+2000), then -K1.
        assertEquals("ListSearch", MainActivity.getsTypeList());
        assertEquals(2, ListsTest.rows().size());
        assertTrue(ListsTest.rows().get(0).contains("New #sea") && ListsTest.rows().get(1).contains("Old #sea"));

        // the question screen's text, then its chat; the earlier results go
        Activity question = openQuestion(main, 0);
        tapTag((TextView) question.findViewById(R.id.textMemo), "town");
        // A tag tapped on the question screen finishes that screen. returnResult then hands its
        // result to MainActivity.
        assertTrue(question.isFinishing());
        returnResult(main, question);
        // The #town search replaces the #sea results under search/read/ME with -K2 and -K3.
        assertEquals("[-K2, -K3]", ((Map<?, ?>) read("search/read/" + ME)).keySet().toString());
        // Newest first: -K3 at T+2000, then -K2 at T+1000.
        assertTrue(ListsTest.rows().get(0).contains("New #sea") && ListsTest.rows().get(1).contains("Bridge #town"));

        question = openQuestion(main, 0);
        ((TabHost) question.findViewById(R.id.th_main)).setCurrentTab(1);
        idle();
        RecyclerView chat = (RecyclerView) question.findViewById(R.id.listChat);
        tapTag((TextView) chat.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textMemoChat), "shell");
        returnResult(main, question);
        // Only -K1's own text holds #shell. The chat message on -K3 does not make -K3 a result.
        assertEquals(1, ListsTest.rows().size());
        assertTrue(ListsTest.rows().get(0).contains("Old #sea #shell"));
    }

    /**
     * Robolectric does not launch started activities itself. This helper therefore builds
     * EditItemActivity from the intent that MainActivity queued for a result.
     */
    private static Activity openQuestion(MainActivity main, int row) {
        ListsTest.row(row).findViewById(R.id.ReplyButton).performClick();
        // peek leaves the intent queued, so returnResult can later take it with
        // getNextStartedActivityForResult.
        Activity question = Robolectric.buildActivity(EditItemActivity.class,
                shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
        idle();
        return question;
    }

    private static void returnResult(MainActivity main, Activity question) {
        // Passes the question screen's result code and intent to MainActivity as the answer to the
        // request that started it.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(question).getResultCode(), shadowOf(question).getResultIntent());
        idle();
    }

    @Test
    public void tagMatchingNothingShowsAnEmptyList() {
        question(OTHER, "-K1", "Ann", "At the #seaside", T);
        MainActivity main = startMain();
        // An exact tag match lists the one question.
        main.StartSearch("seaside", main);
        idle();
        assertEquals(1, ListsTest.rows().size());
        // "sea" is only a prefix of #seaside, so nothing matches. The list stays in ListSearch
        // mode with no rows, and no search/read entry is stored.
        main.StartSearch("sea", main);
        idle();
        assertEquals("ListSearch", MainActivity.getsTypeList());
        assertEquals(0, ItemListFragment.getRecyclerView().getAdapter().getItemCount());
        assertEquals(null, read("search/read/" + ME));
    }
}
