/*
 * Checks the question lists that MainActivity shows in ItemListFragment: newest, most liked, my
 * questions, favourites, a user's questions, group and theme lists, plus reply badges, hiding
 * blocked authors and listener cleanup. Tests seed queryList and the SortedList indexes, start
 * MainActivity, switch lists through the drawer or row controls, and compare each row's texts. The
 * static helpers rows, row and menu are also called by the other test classes. They read the one
 * shared recycler view from ItemListFragment, so they act on whatever list is shown at that
 * moment.
 */
package com.lanranex.photoquestion;

import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.lanranex.photoquestion.fragments.ItemListFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2: the question lists opened from MainActivity's drawer and rows, and the rules they rest on. */
public class ListsTest extends AppTest {
    /**
     * Base timestamp in milliseconds. Seeded questions differ by whole seconds, so their order is
     * known.
     */
    private static final long T = 1500000000000L;

    /** The shown texts of each row, in adapter order. */
    static List<String> rows() {
        RecyclerView list = ItemListFragment.getRecyclerView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // A position with no bound holder is recorded as "not laid out" instead of failing, so
            // the list size still counts every row.
            rows.add(holder == null ? "not laid out" : texts(holder.itemView).toString());
        }
        return rows;
    }

    static View row(int position) {
        // Throws if the position has no bound holder.
        return ItemListFragment.getRecyclerView().findViewHolderForAdapterPosition(position).itemView;
    }

    static void menu(int id) {
        // Has the same effect as tapping the drawer item with this id.
        MainActivity.getNavigationView().getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Picks the drawer's "Themes" and the theme at position which (0: no theme). */
    static void theme(int which) {
        menu(R.id.nav_theme);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        idle();
    }

    @Test
    public void listsFromTheDrawerAndRows() throws Exception {
        // A 37 px JPEG used as -K2's thumbnail, so the thumbnail width shows whether the file
        // loaded.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(37, 37, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        put("Theme", map("0000", map("Name", "None"), "0001", map("Name", "Nature")));
        question(OTHER, "-K1", "Ann", "Old flower", T);
        question(OTHER, "-K2", "Ann", "New tree", T + 2000);
        question(ME, "-K3", "Me Myself", "My bridge", T + 1000);
        put("queryList/" + OTHER + "/-K2/sTemeCode", "0001");
        put("queryList/" + OTHER + "/-K2/sSmallFotoName", "file:" + photo.getAbsolutePath());
        put("queryList/" + OTHER + "/-K2/CountReply", 4L);
        // The Liked index holds Desc -9 for -K1 and -3 for -K2, so -K1 sorts first, and Top gives
        // the like counts 9 and 3.
        put("SortedList/Liked", map("-K1", map("UserUID", OTHER, "Desc", -9L, "Top", 9L),
                "-K2", map("UserUID", OTHER, "Desc", -3L, "Top", 3L)));
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        // Adds 30 filler questions, -K10 to -K39, dated before T and with Desc i*1000-T. They sort
        // after the three named questions and make the list long enough to scroll.
        for (int i = 10; i < 40; i++) {
            db.child("queryList/" + OTHER + "/-K" + i).setValue(map("UserUID", OTHER, "UserName", "Ann", "sText", "Filler " + i,
                    "timestamp", T - i * 1000, "Desc", i * 1000 - T));
            db.child("SortedList/Time/-K" + i).setValue(map("UserUID", OTHER, "Desc", i * 1000 - T));
        }
        MainActivity main = startMain();

        // newest: Desc order; author, date, text, theme title, likes (0 when missing), answers
        SimpleDateFormat date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        // Row 0 is -K2: theme code 0001 is shown as Nature, 3 likes come from the Liked Top value,
        // and 4 answers from CountReply.
        assertEquals("[Ann, " + date.format(new Date(T + 2000)) + ", New tree, Theme: Nature, 3, 4]", rows().get(0));
        // -K3 has no theme code and no Liked entry, so it shows an empty theme and 0 likes. Its
        // answer count is not checked.
        assertTrue(rows().get(1).startsWith("[Me Myself, " + date.format(new Date(T + 1000)) + ", My bridge, Theme:, 0, "));
        assertTrue(rows().get(2).contains("Old flower"));
        assertEquals(37, width(row(0).findViewById(R.id.imageViewFotoSmall)));
        assertTrue(width(row(1).findViewById(R.id.imageViewFotoSmall)) != 37); // "null": the placeholder
        // one ad row, at 1..7, also after scrolling down the list and back
        Set<Integer> ads = new HashSet<>();
        // Steps 0 to 32 scroll down one position each, and steps 33 to 64 scroll back (step 40
        // goes to position 24). Each position showing "Ad" is collected, and the whole pass must
        // find exactly one, at a position from 1 to 7.
        for (int step = 0; step <= 64; step++) {
            int position = step <= 32 ? step : 64 - step;
            ItemListFragment.getRecyclerView().scrollToPosition(position);
            // Advances the main looper by 100 ms so that binding and posted work run at each step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (texts(row(position)).contains("Ad")) {
                ads.add(position);
            }
        }
        assertTrue(ads.toString(), ads.size() == 1 && ads.iterator().next() >= 1 && ads.iterator().next() <= 7);

        menu(R.id.nav_liked);
        assertEquals("Liked", MainActivity.getsSortKey());
        // Only the two questions in the Liked index are listed.
        assertEquals(2, rows().size());
        assertTrue(rows().get(0).contains("Old flower") && rows().get(1).contains("New tree"));

        // my questions: a just-asked question (no Desc yet) is listed too
        put("queryList/" + ME + "/-K10", map("UserUID", ME, "UserName", "Me Myself", "sText", "Just asked", "timestamp", T + 5000));
        menu(R.id.nav_my);
        assertEquals(2, rows().size());
        assertTrue(rows().toString().contains("Just asked") && rows().toString().contains("My bridge"));

        // the row menu's "user's questions"
        menu(R.id.nav_gallery);
        row(0).findViewById(R.id.MenuButton).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).getChildAt(2).performClick();
        idle();
        assertEquals("Ann", main.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_avatar).getVisibility());
        // All of the other user's questions are listed: -K1, -K2 and the 30 fillers, 32 in all.
        assertEquals(32, rows().size());
        assertTrue(rows().get(0).contains("New tree") && rows().get(1).contains("Old flower"));
    }

    @Test
    public void favouritesFromRowAndScreenAreListed() {
        question(OTHER, "-K1", "Ann", "From the row", T);
        question(OTHER, "-K2", "Ann", "From the screen", T + 1000);
        MainActivity main = startMain();
        // Row 1 is -K1, the older one, favourited from its row.
        row(1).findViewById(R.id.FavoritButton).performClick();
        idle();
        // Opens row 0 (-K2) and favourites it from the question screen.
        QuestionScreenTest.open(main, 0, R.id.imageViewFotoSmall).get().findViewById(R.id.FavoritButton).performClick();
        idle();
        menu(R.id.nav_favorite);
        assertEquals(2, rows().size());
        assertTrue(rows().get(0).contains("From the row") && rows().get(1).contains("From the screen"));

        // Turning the star off on the favourites list removes that row at once.
        row(0).findViewById(R.id.FavoritButton).performClick();
        idle();
        assertEquals(1, rows().size());
        assertTrue(rows().get(0).contains("From the screen"));
    }

    @Test
    public void groupStripOpensTheGroupsQuestions() {
        question(OTHER, "-K1", "Ann", "Outside", T);
        question(ME, "-K2", "Me Myself", "Inside", T + 1000);
        question(OTHER, "-K3", "Ann", "Inside too", T + 2000);
        // Links -K2 and -K3 to group g1 in the sorted index; the next lines do the same on the
        // questions themselves.
        for (String key : new String[]{"-K2", "-K3"}) {
            put("SortedList/Time/" + key + "/sKeyGroup", "g1");
        }
        put("queryList/" + ME + "/-K2/sKeyGroup", "g1");
        put("queryList/" + OTHER + "/-K3/sKeyGroup", "g1");
        put("groupList/g1", map("UserUID", OTHER, "UserName", "Ann", "sName", "Birds", "sMemo", "About birds", "sAvatarGroup", "null"));
        MainActivity main = startMain();
        // Row 1 is -K2. Its group strip shows g1's name and memo.
        View strip = row(1).findViewById(R.id.rl_Group);
        assertEquals("[Group: Birds, About birds]", texts(strip).toString());
        // The join toggle on row 0 (-K3): the first tap writes ME as a member, and the second tap
        // removes the entry.
        View join = row(0).findViewById(R.id.materialFavoriteGroup);
        join.performClick();
        idle();
        assertEquals("Me Myself", read("groupList/g1/Users/" + ME + "/ListUserName"));
        join.performClick();
        idle();
        assertEquals(null, read("groupList/g1/Users/" + ME));

        strip.performClick();
        idle();
        assertEquals("ListGroupQ", MainActivity.getsTypeList());
        assertEquals("Group: Birds", main.getSupportActionBar().getTitle());
        // The group list, titled with the group name, holds only -K2 and -K3.
        assertEquals(2, rows().size());
        assertTrue(row(1).getTop() < row(0).getTop()); // newest at the top
        assertTrue(rows().get(1).contains("Inside too"));
    }

    @Test
    public void newAnswerBadgeCountsDescMatchesLessTwo() {
        question(ME, "-K1", "Me Myself", "Mine", T);
        question(OTHER, "-K2", "Ann", "Favourite", T + 1000);
        // ME's read mark for -K1 and the favourite's copy for -K2 are both at timestamp 1000.
        put("queryList/" + ME + "/-K1/last_read_time", map("UserUID", ME, "timestamp", 1000L));
        put("FavoriteList/" + ME + "/-K2", map("UserUID", OTHER, "UserName", "Me Myself", "Desc", 0L,
                "last_read_time", map("UserUID", OTHER, "timestamp", 1000L)));
        String[] posts = {"queryList/" + OTHER + "/-K2/", "queryList/" + ME + "/-K1/"};
        for (String post : posts) {
            // -R0 at timestamp 500 is before the read mark of 1000, so both rows show only
            // CountReply 1.
            put(post + "ReplyList/-R0", map("UserUID", OTHER, "timestamp", 500L, "Desc", -500L)); // read already
            put(post + "CountReply", 1L);
        }
        startMain();
        assertEquals("[1, 1]", counters());

        // answers come in while the list is open: 1 and 2 matching children show no badge
        for (String post : posts) {
            put(post + "ReplyList/-R1", map("UserUID", OTHER, "timestamp", 2001L, "Desc", -2001L));
            put(post + "CountReply", 2L);
        }
        // With two answers the counters show 2 and no badge yet.
        assertEquals("[2, 2]", counters());
        for (String post : posts) {
            // Adding a SortedList child still gives no badge.
            put(post + "ReplyList/SortedList/Liked/-R1", map("Desc", 0L, "Top", 0L, "UserUID", OTHER));
        }
        assertEquals("[2, 2]", counters());

        // 5 matching children (3 answers, SortedList, StarList) show "(+3)"
        for (String post : posts) {
            put(post + "ReplyList/-R2", map("UserUID", OTHER, "timestamp", 2002L, "Desc", -2002L));
            put(post + "ReplyList/-R3", map("UserUID", OTHER, "timestamp", 2003L, "Desc", -2003L));
            put(post + "ReplyList/StarList/-R1/" + ME, map("UserName", "Me Myself"));
            put(post + "CountReply", 4L);
        }
        // Five matching children minus two gives the +3 shown next to CountReply 4. The badge is
        // still there after the gallery is reopened.
        assertEquals("[4 (+3), 4 (+3)]", counters());
        menu(R.id.nav_gallery);
        assertEquals("[4 (+3), 4 (+3)]", counters());
    }

    private static String counters() {
        List<String> counters = new ArrayList<>();
        // These tests have exactly two rows, 0 and 1.
        for (int i = 0; i < 2; i++) {
            counters.add(((TextView) row(i).findViewById(R.id.counter_reply)).getText().toString());
        }
        return counters.toString();
    }

    @Test
    public void themeFilterShowsThatThemeNewestFirst() {
        put("Theme", map("0000", map("Name", "None"), "0001", map("Name", "Nature"), "0002", map("Name", "Town")));
        question(OTHER, "-K1", "Ann", "Old oak", T);
        question(OTHER, "-K2", "Ann", "Street", T + 1000);
        question(OTHER, "-K3", "Ann", "New pine", T + 2000);
        // The theme filter reads sTemeCode from SortedList/Time.
        put("SortedList/Time/-K1/sTemeCode", "0002");
        put("SortedList/Time/-K2/sTemeCode", "0001");
        put("SortedList/Time/-K3/sTemeCode", "0002");
        MainActivity main = startMain();

        // Theme 2 is Town (0002), which matches -K1 and -K3. Row 1 is drawn above row 0, so the
        // newest question is at the top while the adapter order is oldest first.
        theme(2);
        assertEquals("0002", MainActivity.getsTemeKey());
        assertEquals("Town", main.getSupportActionBar().getTitle());
        assertEquals(2, rows().size());
        assertTrue(rows().get(0).contains("Old oak") && rows().get(1).contains("New pine"));
        assertTrue(row(1).getTop() < row(0).getTop());

        theme(0);
        // Position 0 clears the theme key and shows all three questions.
        assertEquals("", MainActivity.getsTemeKey());
        assertEquals(3, rows().size());

        // "Most liked" and "Newest" show every question, whatever theme was chosen
        put("SortedList/Liked", map("-K1", map("UserUID", OTHER, "Desc", -1L), "-K2", map("UserUID", OTHER, "Desc", -7L),
                "-K3", map("UserUID", OTHER, "Desc", -4L)));
        theme(1);
        menu(R.id.nav_liked);
        // Opening a drawer list after a theme pick resets the title to the app name and ignores
        // the theme.
        assertEquals(main.getString(R.string.app_name), main.getSupportActionBar().getTitle());
        assertEquals(3, rows().size());
        assertTrue(rows().get(0).contains("Street") && rows().get(1).contains("New pine") && rows().get(2).contains("Old oak"));
        theme(1);
        menu(R.id.nav_gallery);
        assertEquals(3, rows().size());
        assertTrue(rows().get(0).contains("New pine") && rows().get(2).contains("Old oak"));
    }

    @Test
    public void aThemeWithMoreThan200QuestionsShowsItsNewest() {
        put("Theme", map("0000", map("Name", "None"), "0001", map("Name", "Nature")));
        Map<String, Object> questions = new HashMap<>();
        Map<String, Object> sorted = new HashMap<>();
        // Seeds 201 questions, -K000 to -K200, all in theme 0001, with Desc -T-i, so -K200 is the
        // newest.
        for (int i = 0; i <= 200; i++) {
            String key = String.format("-K%03d", i);
            questions.put(key, map("UserUID", OTHER, "UserName", "Ann", "sText", "Question " + i, "timestamp", T + i));
            sorted.put(key, map("UserUID", OTHER, "Desc", -T - i, "sTemeCode", "0001"));
        }
        put("queryList/" + OTHER, questions);
        put("SortedList/Time", sorted);
        startMain();
        theme(1);
        // Only 200 are loaded, and the last adapter row, 199, is the newest (-K200). The oldest,
        // -K000, is left out.
        assertEquals(200, ItemListFragment.getRecyclerView().getAdapter().getItemCount());
        assertTrue(texts(row(199)).contains("Question 200"));
    }

    @Test
    public void aQuestionWhoseGroupOrThemeIsGoneStillShows() {
        question(OTHER, "-K1", "Ann", "Lost group", T);
        // Points -K1 at a group that does not exist and at theme code 0009, which is not in Theme.
        put("queryList/" + OTHER + "/-K1/sKeyGroup", "g-gone");
        put("queryList/" + OTHER + "/-K1/sTemeCode", "0009");
        question(OTHER, "-K2", "Ann", "Group with no creator", T + 1000);
        put("queryList/" + OTHER + "/-K2/sKeyGroup", "g2");
        // g2 exists but has no UserUID.
        put("groupList/g2", map("sName", "Birds", "sMemo", "About birds", "sAvatarGroup", "null"));
        startMain();
        // -K1 (row 1) still shows, with an empty theme label and no group strip. -K2 (row 0) shows
        // its strip and join toggle.
        assertTrue(rows().get(1).contains("Lost group") && rows().get(1).contains("Theme:"));
        assertEquals(View.GONE, row(1).findViewById(R.id.rl_Group).getVisibility());
        assertEquals("[Group: Birds, About birds]", texts(row(0).findViewById(R.id.rl_Group)).toString());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.materialFavoriteGroup).getVisibility());
    }

    /** Rows bound again, and a list left and opened again, keep no listener of what they showed. */
    @Test
    public void rowsAndListsLeaveNoListenersBehind() {
        question(ME, "-K1", "Me Myself", "Mine", T);
        question(OTHER, "-K2", "Ann", "Hers", T + 1000);
        put("FavoriteList/" + ME + "/-K2", map("UserUID", OTHER, "UserName", "Me Myself", "Desc", 0L,
                "last_read_time", map("UserUID", OTHER, "timestamp", 1000L)));
        startMain();
        // Baseline count with the list open. Rewriting Top and read times three times rebinds the
        // rows, and the count must not change.
        int listening = FirebaseDatabase.listenerCount();
        for (long top = 1; top <= 3; top++) {
            put("SortedList/Time/-K1/Top", top);
            put("SortedList/Time/-K2/Top", top);
            put("queryList/" + ME + "/-K1/last_read_time/timestamp", 1000L + top);
            put("FavoriteList/" + ME + "/-K2/last_read_time/timestamp", 1000L + top);
        }
        assertEquals(listening, FirebaseDatabase.listenerCount());
        // Leaving for "my questions" and coming back must also end at the baseline.
        menu(R.id.nav_my);
        menu(R.id.nav_gallery);
        assertEquals(listening, FirebaseDatabase.listenerCount());
    }

    @Test
    public void blockedAuthorsRowsHideAndComeBack() {
        question(OTHER, "-K1", "Ann", "Hers", T);
        question(ME, "-K2", "Me Myself", "Mine", T + 1000);
        question(OTHER, "-K3", "Ann", "Hers too", T + 2000);
        startMain();
        // Blocking after the list is open blanks both of the other user's rows at once and keeps
        // their positions.
        put("BlockList/" + ME + "/" + OTHER, map("UserUID", OTHER, "UserName", "Ann", "UserAvatar", "null"));
        assertEquals("[]", rows().get(0));
        assertTrue(rows().get(1).contains("Mine"));
        assertEquals("[]", rows().get(2));

        // Writing null removes the block, and both rows fill again.
        put("BlockList/" + ME + "/" + OTHER, null);
        assertTrue(rows().get(0).contains("Hers too") && rows().get(2).contains("Hers"));
    }

    @Test
    public void favouriteWhoseQuestionIsGoneIsRemoved() {
        question(OTHER, "-K1", "Ann", "Still here", T);
        // -K2 has no question behind it in queryList.
        put("FavoriteList/" + ME, map(
                "-K1", map("UserUID", OTHER, "UserName", "Me Myself", "Desc", 0L),
                "-K2", map("UserUID", OTHER, "UserName", "Me Myself", "Desc", 0L)));
        startMain();
        menu(R.id.nav_favorite);
        assertEquals(1, rows().size());
        // Opening favourites deletes the entry for the missing -K2 and keeps the entry for -K1.
        assertEquals(null, read("FavoriteList/" + ME + "/-K2"));
        assertTrue(read("FavoriteList/" + ME + "/-K1") != null);
    }
}
