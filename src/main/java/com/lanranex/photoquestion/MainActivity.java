/*
 * Hosts a single content frame and picks the fragment that fills it from static fields (list type,
 * theme, sort key, group, user, search text) that fragments and rows read and change through
 * static accessors, while the live instance is kept in sMainActivity. Drawer choices, the add and
 * search buttons, the back key and activity results all end in Setfragment, which resets the
 * toolbar and swaps the fragment. While the activity lives, Firebase value listeners count answers
 * given since each question was last read and write the totals into two drawer titles; onDestroy
 * removes those listeners. A repeating inexact alarm hands a prebuilt notification to
 * TimeNotificationMain.
 */
package com.lanranex.photoquestion;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.lanranex.photoquestion.element.RoundImageView;
import com.lanranex.photoquestion.element.TimeNotificationMain;
import com.lanranex.photoquestion.fragments.FragmentAddPost;
import com.lanranex.photoquestion.fragments.FragmentBlockList;
import com.lanranex.photoquestion.fragments.FragmentGroupeList;
import com.lanranex.photoquestion.fragments.ItemListFragment;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.xinlan.imageeditlibrary.editimage.EditImageActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The start screen: a drawer with the lists, the groups and the block list, a toolbar that shows
 * the current theme, group or user, and the button that opens the add screen. The list state is
 * static, so the fragments and row holders read and change it through the static accessors.
 */
public class MainActivity extends AppCompatActivity implements FragmentAddPost.OnFragmentInteractionListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * The builder and, on API 26 and later, the created channel use this same id; on those
     * versions a notification whose id matches no channel is not shown.
     */
    private static final String CHANNEL_ID = "new_questions";

    /**
     * Set in onCreate and cleared in onDestroy. The static view accessors below dereference it
     * without a null check, so they may only be called while the activity exists;
     * showCountNewReply is the one that checks.
     */
    private static MainActivity sMainActivity;

    /**
     * "List", "ListGroupQ", "MyList", "UserList", "MyFavoriteList" or "ListSearch": which query
     * ItemListFragment shows.
     */
    private static String sTypeList = "List";
    /**
     * The four-digit theme code set by chooseTheme (list position 3 becomes "0003"), or empty for
     * no theme; sTemeName is the toolbar title used with it.
     */
    private static String sTemeKey = "";
    private static String sTemeName = "";
    /**
     * Starts as "Time" to match nav_gallery, the item selected on first start.
     */
    private static String sSortKey = "Time";
    private static String sKeyTemeAdd = "";
    private static String sKeyGroupView = "";
    private static String sStringSearchGroup = "";
    private static String sUIDuser = "";
    private static String sUserNameList = "";
    private static String sUserAvatarList = "";
    /**
     * True while the add screen is shown; onBackPressed then returns to the main list instead of
     * leaving the activity.
     */
    private static boolean bCurrentSaveFragment = false;

    /**
     * Kept so the Stop methods can remove the listener from the same path it was added to.
     */
    private static ValueEventListener listenerNewReply;
    private static ValueEventListener listenerNewReplyFavorite;
    /**
     * One listener for each read favourite's ReplyList, keyed by its reference so it can be
     * removed there. countsFavoriteReply holds the latest new-answer count for each favourite's
     * question key, and the drawer shows their sum.
     */
    private static final Map<DatabaseReference, ValueEventListener> listenersFavoriteReply = new HashMap<>();
    private static final Map<String, Long> countsFavoriteReply = new HashMap<>();

    private NavigationView navigationView;
    private View settingsButton;
    private View searchButton;
    private RoundImageView userAvatar;

    public static String getsTypeList() {
        return sTypeList;
    }

    public static void setsTypeList(String s) {
        sTypeList = s;
    }

    public static String getsTemeKey() {
        return sTemeKey;
    }

    /**
     * Filters the main list by the theme code and shows the theme's name in the toolbar.
     */
    public static void setsTemeKey(String sCode, String sName, Context ctx) {
        // ctx must be an AppCompatActivity with a support action bar, or the cast or the setTitle
        // call fails.
        sTemeKey = sCode;
        sTemeName = sName;
        ((AppCompatActivity) ctx).getSupportActionBar().setTitle(sName);
    }

    /**
     * Leaves the toolbar title alone; the next Setfragment sets it to the app name.
     */
    public static void setsTemeKeyNull() {
        sTemeKey = "";
        sTemeName = "";
    }

    /**
     * "Time" for the newest questions, "Liked" for the most liked: the child of SortedList read.
     */
    public static String getsSortKey() {
        return sSortKey;
    }

    public static String getsKeyTemeAdd() {
        return sKeyTemeAdd;
    }

    /**
     * The group a new question is asked in; FragmentAddPost clears it when it closes.
     */
    public static void setsKeyTemeAdd(String s) {
        sKeyTemeAdd = s;
    }

    public static String getsKeyGroupView() {
        return sKeyGroupView;
    }

    public static void setsKeyGroupView(String s) {
        sKeyGroupView = s;
    }

    public static String getsStringSearchGroup() {
        return sStringSearchGroup;
    }

    public static void setsStringSearchGroup(String s) {
        sStringSearchGroup = s;
    }

    public static String getsUIDuser() {
        return sUIDuser;
    }

    public static void setsUIDuser(String s) {
        sUIDuser = s;
    }

    /**
     * The name shown above a user's or a group's list.
     */
    public static void setsUserNameList(String s) {
        sUserNameList = s;
    }

    public static void setsUserAvatarList(String s) {
        sUserAvatarList = s;
    }

    public static void setbCurrentSaveFragment(boolean b) {
        bCurrentSaveFragment = b;
    }

    public static NavigationView getNavigationView() {
        return sMainActivity.navigationView;
    }

    /**
     * The button that opens the add screen.
     */
    public static View getSettingsButton() {
        return sMainActivity.settingsButton;
    }

    /**
     * The group name search, offered on the all-groups tab.
     */
    public static void setSearchButtonVisible(boolean bVisible) {
        // Setfragment hides this button on every switch, so a fragment that wants it must call
        // this after being attached.
        sMainActivity.searchButton.setVisibility(bVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the group's name above its questions.
     */
    public static void setVisibleName() {
        sMainActivity.getSupportActionBar().setTitle(sUserNameList);
    }

    /**
     * Shows the user's name and avatar above their questions.
     */
    public static void setViewUserInfo() {
        sMainActivity.getSupportActionBar().setTitle(sUserNameList);
        sMainActivity.userAvatar.setVisibility(View.VISIBLE);
        // The default avatar goes in before the download, so a URL that cannot be read leaves that
        // default and not the previous user's picture.
        sMainActivity.userAvatar.setImageBitmap(BitmapFactory.decodeResource(sMainActivity.getResources(), R.mipmap.ic_avatar));
        sMainActivity.userAvatar.SetKeyPush("");
        new DownloadImageTask(sMainActivity.userAvatar).execute(sUserAvatarList);
    }

    /**
     * Counts on the My-questions item the answers to my questions given at or after each
     * question's last_read_time.
     */
    public static void SetCountNewReply() {
        // Removing the old listener first keeps repeated calls from stacking listeners on the same
        // path.
        StopCountNewReply();
        listenerNewReply = FirebaseDatabase.getInstance().getReference().child("queryList").child(ShoolRun.getUserUID()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Example: one question with answers at timestamps 100, 200 and 300 and last read
                // 200 adds 2. A question with no last_read_time reads as 0, so every timestamped
                // answer under it counts.
                long count = 0;
                for (DataSnapshot post : dataSnapshot.getChildren()) {
                    count += countNewReply(post.child("ReplyList"), getLastReadTime(post));
                }
                showCountNewReply(R.id.nav_my, R.string.nav_my, count);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * The same count on the My-favourites item, for the favourites that have been read.
     */
    public static void SetCountNewReplyFavorite() {
        // Same start as SetCountNewReply, but also drops every per-favourite listener and count.
        StopCountNewReplyFavorite();
        listenerNewReplyFavorite = FirebaseDatabase.getInstance().getReference().child("FavoriteList").child(ShoolRun.getUserUID()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each change under FavoriteList rebuilds all per-favourite listeners from
                // scratch, and the title goes back to plain until the new ones report.
                stopFavoriteReplyListeners();
                showCountNewReply(R.id.nav_favorite, R.string.nav_favorite, 0);
                for (final DataSnapshot favorite : dataSnapshot.getChildren()) {
                    // A favourite with no last_read_time gets no listener, so it adds nothing to
                    // the total.
                    if (favorite.child("last_read_time").child("timestamp").getValue() == null) {
                        continue;
                    }
                    final long lastRead = getLastReadTime(favorite);
                    // The favourite's key is the question key, and its UserUID child names the
                    // author whose queryList branch holds that question.
                    DatabaseReference refReply = FirebaseDatabase.getInstance().getReference().child("queryList")
                            .child(String.valueOf(favorite.child("UserUID").getValue())).child(favorite.getKey()).child("ReplyList");
                    // addValueEventListener returns the listener it was given, which is what the
                    // map keeps for later removal.
                    listenersFavoriteReply.put(refReply, refReply.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot replies) {
                            // Example: favourites A with 2 new answers and B with 1 show "+3";
                            // when A reports again with 0, its entry is replaced and the sum
                            // becomes 1.
                            countsFavoriteReply.put(favorite.getKey(), countNewReply(replies, lastRead));
                            long count = 0;
                            for (long n : countsFavoriteReply.values()) {
                                count += n;
                            }
                            showCountNewReply(R.id.nav_favorite, R.string.nav_favorite, count);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    }));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public static void StopCountNewReply() {
        if (listenerNewReply != null) {
            // The path is rebuilt from the current UID and must match the one used when the
            // listener was added.
            FirebaseDatabase.getInstance().getReference().child("queryList").child(ShoolRun.getUserUID()).removeEventListener(listenerNewReply);
            listenerNewReply = null;
        }
    }

    public static void StopCountNewReplyFavorite() {
        if (listenerNewReplyFavorite != null) {
            FirebaseDatabase.getInstance().getReference().child("FavoriteList").child(ShoolRun.getUserUID()).removeEventListener(listenerNewReplyFavorite);
            listenerNewReplyFavorite = null;
        }
        stopFavoriteReplyListeners();
    }

    /**
     * Called both when FavoriteList changes and when counting stops, so old counts never add to a
     * new total.
     */
    private static void stopFavoriteReplyListeners() {
        for (Map.Entry<DatabaseReference, ValueEventListener> entry : listenersFavoriteReply.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }
        listenersFavoriteReply.clear();
        countsFavoriteReply.clear();
    }

    private static long getLastReadTime(DataSnapshot post) {
        Object lastRead = post.child("last_read_time").child("timestamp").getValue();
        // Firebase returns whole numbers as Long. A missing or non-integer value gives 0, which
        // makes every timestamped answer count as new.
        return lastRead instanceof Long ? (Long) lastRead : 0;
    }

    /**
     * Answers are the ReplyList children with a timestamp; SortedList and StarList have none.
     */
    private static long countNewReply(DataSnapshot replyList, long lastRead) {
        long count = 0;
        for (DataSnapshot reply : replyList.getChildren()) {
            Object timestamp = reply.child("timestamp").getValue();
            // An answer whose timestamp equals the last read time still counts as new. Children
            // without a Long timestamp are skipped.
            if (timestamp instanceof Long && (Long) timestamp >= lastRead) {
                count++;
            }
        }
        return count;
    }

    private static void showCountNewReply(int itemId, int titleId, long count) {
        // Does nothing when no activity is live. Otherwise title T with count 3 becomes "T (+3)",
        // and a count of 0 restores plain T.
        if (sMainActivity != null) {
            String title = sMainActivity.getString(titleId);
            sMainActivity.navigationView.getMenu().findItem(itemId).setTitle(count > 0 ? title + " (+" + count + ")" : title);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything below that may reach the static accessors or showCountNewReply.
        sMainActivity = this;
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        userAvatar = (RoundImageView) findViewById(R.id.user_avatar);

        settingsButton = findViewById(R.id.add_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Setfragment("Add", true);
            }
        });

        searchButton = findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText input = new EditText(MainActivity.this);
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.search_group)
                        .setView(input)
                        .setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                setsStringSearchGroup(input.getText().toString().trim());
                                Setfragment("Groups", false);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });

        // Only on a fresh start; after recreation the fragment manager restores the previous
        // fragment, and selecting again would replace it.
        if (savedInstanceState == null) {
            navigationView.getMenu().performIdentifierAction(R.id.nav_gallery, 0);
        }
        // The user's LoginUser entry is written only when signed in, that is, when the stored UID
        // is not empty.
        if (!ShoolRun.getUserUID().equals("")) {
            // The chat rows read the author's name and avatar from LoginUser/<uid>.
            Map<String, Object> user = new HashMap<>();
            user.put("UserName", ShoolRun.getUserName());
            user.put("UserAvatar", ShoolRun.getAvatarUrl());
            FirebaseDatabase.getInstance().getReference().child("LoginUser").child(ShoolRun.getUserUID()).setValue(user);
        }
        SetCountNewReply();
        SetCountNewReplyFavorite();
        scheduleNotification();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer instance may already have replaced sMainActivity before this one is destroyed;
        // its listeners and reference must then stay.
        if (sMainActivity == this) {
            StopCountNewReply();
            StopCountNewReplyFavorite();
            sMainActivity = null;
        }
    }

    /**
     * Every fifteen minutes TimeNotificationMain is sent the notification that opens this screen.
     */
    private void scheduleNotification() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.notification_new), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The notification is built now and carried inside the broadcast intent, so its text is
        // fixed at scheduling time.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_avatar)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_new))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        Intent intent = new Intent(this, TimeNotificationMain.class);
        intent.putExtra(TimeNotificationMain.NOTIFICATION_MAIN, notification);
        intent.putExtra(TimeNotificationMain.NOTIFICATION_MAIN_ID, 1);
        // The request code and target stay the same on each call, and FLAG_UPDATE_CURRENT
        // refreshes the extras. AlarmManager replaces an alarm set with an equal PendingIntent, so
        // each onCreate reschedules one alarm rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    /**
     * "ListQ" and "ListGroupQ" show the list that sTypeList names, "Add" the add screen, "Groups"
     * the groups and "Block" the block list. bSaveFragment marks the add screen, which back leaves
     * for the main list.
     */
    public void Setfragment(String sName, boolean bSaveFragment) {
        bCurrentSaveFragment = bSaveFragment;
        searchButton.setVisibility(View.GONE);
        userAvatar.setVisibility(View.GONE);
        // The theme name shows only on the plain "List" with a theme chosen. Example: sTypeList
        // "MyList" with a leftover sTemeKey "0003" shows the app name.
        getSupportActionBar().setTitle(sTypeList.equals("List") && !sTemeKey.equals("") ? sTemeName : getString(R.string.app_name));
        Fragment fragment;
        if (sName.equals("Add")) {
            fragment = new FragmentAddPost();
        } else if (sName.equals("Groups")) {
            fragment = new FragmentGroupeList();
        } else if (sName.equals("Block")) {
            fragment = new FragmentBlockList();
        } else {
            fragment = new ItemListFragment();
        }
        // replace without addToBackStack keeps no history, so back never returns to the previous
        // fragment; onBackPressed handles the add screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    /**
     * Fills search/read/<uid> with the questions whose text holds the tag (#sea, not #seaside),
     * newest first, then shows them.
     */
    public void StartSearch(final String sTag, Context ctx) {
        // Reads the whole tree once, laid out as queryList/<author uid>/<question key>.
        FirebaseDatabase.getInstance().getReference().child("queryList").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Map<String, Object> found = new HashMap<>();
                for (DataSnapshot user : dataSnapshot.getChildren()) {
                    for (DataSnapshot post : user.getChildren()) {
                        Object text = post.child("sText").getValue();
                        Object timestamp = post.child("timestamp").getValue();
                        // Pattern.quote makes characters such as "+" or "." in the tag match
                        // literally. The lookahead rejects a following letter, digit or
                        // underscore, so "#sea." matches but "#sea_x" does not. Nothing is checked
                        // before the "#", so "ab#sea" also matches.
                        if (text != null && Pattern.compile("#" + Pattern.quote(sTag) + "(?![\\p{L}\\p{N}_])").matcher(text.toString()).find()) {
                            Map<String, Object> item = new HashMap<>();
                            item.put("UserUID", user.getKey());
                            // Negating the timestamp makes an ascending sort on Desc newest first:
                            // 1000 becomes -1000 and sorts before 500's -500. A missing timestamp
                            // gives 0.
                            item.put("Desc", timestamp instanceof Long ? -(Long) timestamp : 0);
                            found.put(post.getKey(), item);
                        }
                    }
                }
                // setValue replaces this user's earlier results as a whole. The list switches in
                // onComplete, which runs whether or not the write succeeded.
                FirebaseDatabase.getInstance().getReference().child("search").child("read").child(ShoolRun.getUserUID()).setValue(found, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        sTypeList = "ListSearch";
                        Setfragment("ListQ", false);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Any drawer choice leaves the group view.
        sKeyGroupView = "";
        if (id == R.id.nav_gallery || id == R.id.nav_liked) {
            sTypeList = "List";
            // "Liked" and "Time" name the SortedList child ItemListFragment reads; both items also
            // clear the theme.
            sSortKey = id == R.id.nav_liked ? "Liked" : "Time";
            setsTemeKeyNull();
            Setfragment("ListQ", false);
        } else if (id == R.id.nav_theme) {
            chooseTheme();
        } else if (id == R.id.nav_my) {
            sTypeList = "MyList";
            Setfragment("ListQ", false);
        } else if (id == R.id.nav_favorite) {
            sTypeList = "MyFavoriteList";
            Setfragment("ListQ", false);
        } else if (id == R.id.nav_groups) {
            Setfragment("Groups", false);
        } else if (id == R.id.nav_add) {
            // Runs the same click handler as the add button, so both paths open the add screen the
            // same way.
            settingsButton.performClick();
        } else if (id == R.id.nav_block) {
            Setfragment("Block", false);
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Lists the titles under Theme; the first one, like the add screen's first spinner item, stands
     * for no theme.
     */
    private void chooseTheme() {
        FirebaseDatabase.getInstance().getReference().child("Theme").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final List<String> names = new ArrayList<>();
                for (DataSnapshot theme : dataSnapshot.getChildren()) {
                    // One title per Theme child, in the order Firebase returns them; the field
                    // name comes from a string resource.
                    names.add(String.valueOf(theme.child(getString(R.string.field_Theme)).getValue()));
                }
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.nav_theme)
                        .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The code is the zero-padded list position, so the theme at
                                // position 12 gets "0012". This holds only while each theme sits
                                // at the position matching its code.
                                if (which > 0) {
                                    setsTemeKey(String.format("%04d", which), names.get(which), MainActivity.this);
                                } else {
                                    setsTemeKeyNull();
                                }
                                sTypeList = "List";
                                Setfragment("ListQ", false);
                            }
                        })
                        .show();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * "Search" comes back from the question screen; "Fhoto" from the camera, whose picture then goes
     * to the editor; the editor's picture becomes the add screen's preview.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        FragmentAddPost addPost = current instanceof FragmentAddPost ? (FragmentAddPost) current : null;
        // A result without data only hides the add screen's progress dialog, if that screen is
        // showing.
        if (data == null) {
            if (addPost != null) {
                addPost.hideProgressDialog();
            }
            return;
        }
        // "Search" is checked first, so a result carrying it is never treated as a camera or
        // editor result.
        if (data.getStringExtra("Search") != null) {
            StartSearch(data.getStringExtra("Search"), this);
        } else if ("add".equals(data.getStringExtra("Fhoto"))) {
            // The camera result's picture is read from pic.jpg in the app's external files
            // directory and the editor writes pic_edit.jpg there. The editor's request code sends
            // its result to the next branch.
            EditImageActivity.start(this, new File(getExternalFilesDir(null), "pic.jpg").getAbsolutePath(),
                    new File(getExternalFilesDir(null), "pic_edit.jpg").getAbsolutePath(), FragmentAddPost.ACTION_REQUEST_EDITIMAGE);
        } else if (requestCode == FragmentAddPost.ACTION_REQUEST_EDITIMAGE && resultCode == RESULT_OK
                && data.getBooleanExtra("image_is_edit", false) && addPost != null) {
            File edited = new File(getExternalFilesDir(null), "pic_edit.jpg");
            addPost.SetImagePreview(BitmapFactory.decodeFile(edited.getAbsolutePath()), edited, getWindowManager().getDefaultDisplay(), getExternalFilesDir(null));
            addPost.SetVisibleButtonPhoto(View.VISIBLE);
            addPost.hideProgressDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // Selecting nav_gallery goes through onNavigationItemSelected and Setfragment, which also
        // clears bCurrentSaveFragment and the theme.
        if (bCurrentSaveFragment) {
            sTypeList = "List";
            navigationView.getMenu().performIdentifierAction(R.id.nav_gallery, 0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
