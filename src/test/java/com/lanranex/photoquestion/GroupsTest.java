/*
 * Checks the groups screen opened from the navigation drawer. Tests seed groupList nodes with
 * group(), open the screen, switch between its two tabs, and assert on rows, visible buttons,
 * row-menu actions, search and listener counts. The helpers read the adapter and rows of
 * listAllGroup, tap row-menu popup items, and describe a row's visible buttons as a short string.
 * Each action is followed by idle() so that database writes and listeners settle before the next
 * check.
 */
package com.lanranex.photoquestion;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.lanranex.photoquestion.element.MaterialFavoriteButton;
import com.lanranex.photoquestion.fragments.FragmentAddPost;
import com.lanranex.photoquestion.fragments.ItemListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: the groups screen from MainActivity's groups menu item. */
public class GroupsTest extends AppTest {
    /**
     * A fresh folder per test for the storage directory and for the image files written by
     * AskTest.frame.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void groupsFromMainAndAskInAGroup() throws IOException {
        // Set before any upload, so posting a photo writes into the temporary folder.
        System.setProperty(FirebaseStorage.DIR_PROPERTY, tmp.newFolder().getPath());
        put("Theme/0000/Name", "Any");
        // A 40 x 30 image file as a file: URI. It is used for both of g2's avatar fields, so both
        // should load at 40 px wide.
        String avatar = Uri.fromFile(AskTest.frame(tmp.newFile(), 40, 30)).toString();
        group("g1", ME, "Mine", 1000, 0);
        group("g2", OTHER, "Open", 2000, 0);
        put("groupList/g2/AvatarUri", avatar);
        put("groupList/g2/sAvatarGroup", avatar);
        // Makes ME a member of g2 through its Users node.
        put("groupList/g2/Users/" + ME, map("ListUserUID", ME, "ListUrlProfile", "", "ListUserName", "Me Myself"));
        MainActivity main = openGroups();
        // Only g2's author, formatted timestamp, name and memo appear here. g1, which ME owns, has
        // no Users entry and is not listed.
        assertEquals("[Ann, " + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(2000L) + ", Open, About Open]",
                texts(main.findViewById(R.id.listMyListGroup)).toString());
        // The search button is hidden on tab 0 and shown on tab 1.
        assertEquals(View.GONE, main.findViewById(R.id.search_button).getVisibility());
        tab(main, 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_button).getVisibility());
        // The all-groups list holds both g1 and g2.
        assertEquals(2, all(main).getItemCount());
        View open = row(main, 1);
        assertEquals(40, ((BitmapDrawable) ((ImageView) open.findViewById(R.id.GroupImageViewAvatar)).getDrawable()).getBitmap().getWidth());
        assertEquals(40, ((BitmapDrawable) ((ImageView) open.findViewById(R.id.GroupImageViewAvtor)).getDrawable()).getBitmap().getWidth());
        tab(main, 0);
        assertEquals(View.GONE, main.findViewById(R.id.search_button).getVisibility());

        tab(main, 1);
        // Ask on g2 opens FragmentAddPost. Afterwards the stored question carries sKeyGroup g2,
        // and the list returns to ItemListFragment in List mode.
        row(main, 1).findViewById(R.id.GroupReplyButton).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentAddPost);
        AskTest.photo(main, AskTest.frame(tmp.newFile(), 800, 600));
        AskTest.post(main, "Who painted this?");
        Map<?, ?> mine = (Map<?, ?>) read("queryList/" + ME);
        // ME has only this one question, so the first value in the map is it.
        Map<?, ?> q = (Map<?, ?>) mine.values().iterator().next();
        assertEquals("Who painted this?", q.get("sText"));
        assertEquals("g2", q.get("sKeyGroup"));
        assertEquals("List", MainActivity.getsTypeList());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ItemListFragment);
    }

    @Test
    public void rowMenuOpensProfileDescriptionAndQuestions() {
        group("g1", ME, "Mine", 1000, 0);
        // With an empty profile URL, g1's first menu item starts no activity.
        put("groupList/g1/sUrlProfile", "");
        group("g2", OTHER, "Open", 2000, 0);
        question(OTHER, "q1", "Ann", "A question in Open", 1500000000000L);
        // Ties q1 to g2 in the SortedList/Time index, so it shows in the Open group's question
        // list.
        put("SortedList/Time/q1/sKeyGroup", "g2");
        MainActivity main = openGroups();
        menu(main, 0, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        // Item 0 on g2 opens the owner's profile URL with ACTION_VIEW.
        menu(main, 1, 0);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/" + OTHER, view.getDataString());
        // Item 1 shows a dialog with the group's memo.
        menu(main, 1, 1);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("About Open"));
        // Item 2 switches to the group's questions and titles the bar with the group name.
        menu(main, 1, 2);
        assertEquals("Open", main.getSupportActionBar().getTitle());
        String shown = texts(ItemListFragment.getRecyclerView()).toString();
        assertTrue(shown, shown.contains("A question in Open"));
    }

    @Test
    public void aboveFiftyGroupsTheSampleStartsBetweenMinAndMaxTime() {
        // Seeds 70 groups, g01 to g70, with timestamps 1000 to 70000.
        for (int k = 1; k <= 70; k++) {
            group(String.format("g%02d", k), OTHER, "Group " + k, k * 1000, 0);
        }
        // Above 50 groups only 50 are shown, starting between minTime and maxTime. Any start from
        // 10001 to 10999 lands first on 11000 (g11), and 50 rows then end at 60000 (g60).
        put("groupList/minTime", 10001L);
        put("groupList/maxTime", 10999L);
        FirebaseRecyclerAdapter<?, ?> all = all(openGroups());
        assertEquals(50, all.getItemCount());
        // getRef exposes each row's key, which shows the window of groups that is listed.
        assertEquals("g11", all.getRef(0).getKey());
        assertEquals("g60", all.getRef(49).getKey());
    }

    @Test
    public void searchListsNamesStartingWithTheTextOnce() {
        // "Cats" and "Cat lovers" start with "Cat", and "Dogs" does not.
        group("cats", OTHER, "Cats", 500, 0);
        group("catl", OTHER, "Cat lovers", 600, 0);
        group("dogs", OTHER, "Dogs", 700, 0);
        MainActivity main = openGroups();
        tab(main, 1);
        main.findViewById(R.id.search_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // first finds the dialog's EditText for the search text.
        first(dialog.getWindow().getDecorView(), EditText.class).setText("Cat");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The search keeps tab 1 selected and the search button visible.
        assertEquals(1, ((TabHost) main.findViewById(R.id.tabGroupHost)).getCurrentTab());
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_button).getVisibility());
        assertEquals(2, all(main).getItemCount());
        String shown = texts(main.findViewById(R.id.listAllGroup)).toString();
        assertTrue(shown, shown.contains("Cats") && shown.contains("Cat lovers"));
        // Opening groups again from the drawer clears the search and shows all three groups.
        main.getNavigationView().getMenu().performIdentifierAction(R.id.nav_groups, 0);
        idle();
        assertEquals(3, all(main).getItemCount());
    }

    @Test
    public void buttonsByOwnerAndOnlyAutorPostJoinLeaveAndDelete() {
        group("g1", ME, "Mine", 1000, 0);
        group("g2", OTHER, "Open", 2000, 0);
        group("g3", OTHER, "Closed", 3000, 1);
        put("groupList/g2/Users/" + ME, map("ListUserUID", ME, "ListUrlProfile", "", "ListUserName", "Me Myself"));
        MainActivity main = openGroups();
        tab(main, 1);
        // g1 (owned by ME) shows delete and ask. g2 (ME a member) shows ask and join on. g3
        // (OnlyAutorPost 1, no membership) shows only join off.
        assertEquals("delete ask ", buttons(row(main, 0)));
        assertEquals("ask join(on) ", buttons(row(main, 1)));
        assertEquals("join(off) ", buttons(row(main, 2)));

        // Joining g3 writes ME's member entry and adds g3 to the other tab's list, which then has
        // two groups.
        row(main, 2).findViewById(R.id.GroupFavoritButton).performClick();
        idle();
        assertEquals(map(ME, map("ListUserUID", ME, "ListUrlProfile", "", "ListUserName", "Me Myself")), read("groupList/g3/Users"));
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.listMyListGroup)).getAdapter().getItemCount());
        // Leaving g2 removes its only member, so its Users node disappears.
        row(main, 1).findViewById(R.id.GroupFavoritButton).performClick();
        idle();
        assertNull(read("groupList/g2/Users"));

        MaterialFavoriteButton delete = (MaterialFavoriteButton) row(main, 0).findViewById(R.id.GroupAlertButton);
        delete.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(delete.isFavorite());
        assertEquals("create", read("groupList/g1/sCreate"));
        delete.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("delete", read("groupList/g1/sCreate"));
    }

    @Test
    public void leftGroupsKeepNoListeners() {
        group("g1", ME, "Mine", 1000, 0);
        group("g2", OTHER, "Open", 2000, 0);
        openGroups();
        // Baseline taken after the first open. Leaving for the gallery and opening groups again
        // must end at the same count, so no listeners pile up.
        int listening = FirebaseDatabase.listenerCount();
        ListsTest.menu(R.id.nav_gallery);
        ListsTest.menu(R.id.nav_groups);
        assertEquals(listening, FirebaseDatabase.listenerCount());
    }

    /**
     * Seeds one group node with the fields the screen reads. The user name depends on whether
     * owner is ME, and the profile URL is built from the owner id.
     */
    private static void group(String key, String owner, String name, long time, long onlyAutorPost) {
        put("groupList/" + key, map("UserUID", owner, "UserName", owner.equals(ME) ? "Me Myself" : "Ann", "AvatarUri", "null",
                "sName", name, "sMemo", "About " + name, "sAvatarGroup", "null", "sUrlProfile", "https://example.com/" + owner,
                "timestamp", time, "OnlyAutorPost", onlyAutorPost, "sCreate", "create"));
    }

    private static MainActivity openGroups() {
        MainActivity main = startMain();
        // Has the same effect as tapping the drawer's groups item.
        main.getNavigationView().getMenu().performIdentifierAction(R.id.nav_groups, 0);
        idle();
        return main;
    }

    private static void tab(MainActivity main, int tab) {
        ((TabHost) main.findViewById(R.id.tabGroupHost)).setCurrentTab(tab);
        idle();
    }

    /**
     * The cast gives access to getRef, whose keys identify the listed groups.
     */
    private static FirebaseRecyclerAdapter<?, ?> all(MainActivity main) {
        return (FirebaseRecyclerAdapter<?, ?>) ((RecyclerView) main.findViewById(R.id.listAllGroup)).getAdapter();
    }

    private static View row(MainActivity main, int position) {
        return ((RecyclerView) main.findViewById(R.id.listAllGroup)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps item of the row menu of the all-groups row at position. */
    private static void menu(MainActivity main, int position, int item) {
        // Switches to tab 1 first, because the rows that carry the menu button are in the
        // all-groups list.
        tab(main, 1);
        row(main, position).findViewById(R.id.imageButtonGroup).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).getChildAt(item).performClick();
        idle();
    }

    /**
     * Lists the visible buttons in the fixed order delete, ask, join, with join's on/off taken
     * from its favourite state. For example, "ask join(on) " (each word has a trailing space).
     */
    private static String buttons(View row) {
        String shown = "";
        if (row.findViewById(R.id.GroupAlertButton).getVisibility() == View.VISIBLE) {
            shown += "delete ";
        }
        if (row.findViewById(R.id.GroupReplyButton).getVisibility() == View.VISIBLE) {
            shown += "ask ";
        }
        MaterialFavoriteButton join = (MaterialFavoriteButton) row.findViewById(R.id.GroupFavoritButton);
        if (join.getVisibility() == View.VISIBLE) {
            shown += join.isFavorite() ? "join(on) " : "join(off) ";
        }
        return shown;
    }
}
