/*
 * Robolectric tests that deliver the app's scheduled alarm and check what follows. A question
 * stamped at or after the stored last-read time posts one notification, holds a wake lock, and
 * vibrates or plays a sound as the preferences say. The first run, no newer question, or two
 * running tasks only move the stored time forward. The last test checks the navigation menu's
 * new-answer counts and that they stay frozen while a question screen is open. Data must be put
 * before fireAlarm or startMain, and main is created once and then reused by every later fireAlarm
 * in a test.
 */
package com.lanranex.photoquestion;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.lanranex.photoquestion.fragments.ItemListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11: the new-question notification (TimeNotificationMain) and the menu's new-answer counters. */
public class NotifyTest extends AppTest {
    /**
     * Fixed base time. Questions and read times are placed at T, T+1 or T-1 so each lands on a
     * chosen side of the stored time.
     */
    private static final long T = 1500000000000L;
    /**
     * Store path of the last-read time, kept per user by including ME.
     */
    private static final String TIME = "Notification/" + ME + "/last_time_read";

    /**
     * Collects every MediaPlayer created once the listener is set, so the sound test can count
     * them and check that they play.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Null until the first fireAlarm, so a second call sends the alarm to the same running app.
     */
    private MainActivity main;

    /** Starts the app and delivers the broadcast of the alarm it scheduled, as the system would. */
    private void fireAlarm() throws Exception {
        // The listener and media info go in before the app starts, so any player it makes is
        // caught and has a duration.
        if (main == null) {
            ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
                @Override
                public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                    players.add(player);
                }
            });
            // The device's ringtone: any sound the ringtone asks for plays for ten minutes.
            ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
                @Override
                public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                    // The second argument is a zero preparation delay.
                    return new ShadowMediaPlayer.MediaInfo(600000, 0);
                }
            });
            main = startMain();
        }
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // peek leaves the alarm scheduled, so a repeated fireAlarm sends the same PendingIntent
        // again; idle then lets its work finish before the asserts.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        idle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private List<Notification> posted() {
        return notifications().getAllNotifications();
    }

    /**
     * Length of the last vibration; zero means the device never vibrated.
     */
    private long vibrated() {
        return shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    /**
     * commit writes at once, so the setting is in place before the alarm fires.
     */
    private static void setting(String key, boolean on) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, on).commit();
    }

    @Test
    public void aNewQuestionSinceTheLastReadPostsTheNotification() throws Exception {
        // The question is stamped exactly at the stored time T, and it still counts as new.
        put(TIME, T);
        question(ME, "q1", "Me Myself", "Mine", T);
        fireAlarm();
        assertEquals(1, posted().size());
        // Notification id 1; getSavedIntent recovers the Intent wrapped in its PendingIntent.
        Intent opens = shadowOf(notifications().getNotification(1).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(500, vibrated());
        assertTrue("no sound by default", players.isEmpty());
        assertTrue((Long) read(TIME) > T);
    }

    @Test
    public void theFirstRunAndOlderQuestionsOnlyStoreTheTime() throws Exception {
        question(ME, "q1", "Me Myself", "Mine", T);
        fireAlarm();
        // With no stored time, the first alarm only writes the time and does not notify, even
        // though q1 exists.
        long first = (Long) read(TIME);
        assertTrue(first > T);
        // A second alarm finds nothing newer than first, so it again posts nothing and never
        // vibrates.
        fireAlarm();
        assertTrue((Long) read(TIME) >= first);
        assertTrue(posted().isEmpty());
        assertEquals(0, vibrated());
    }

    @Test
    public void theVibrateAndSoundSettingsAreFollowed() throws Exception {
        setting("notifications_new_message_vibrate", false);
        setting("notifications_sound_onoff", true);
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        put(TIME, T);
        question(ME, "q1", "Me Myself", "Mine", T + 1);
        fireAlarm();
        assertEquals(1, posted().size());
        assertEquals(0, vibrated());
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void withMoreThanOneTaskOnlyTheTimeIsStored() throws Exception {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // Two running tasks take the path that only stores the time, even though q1 at T+1 is
        // newer than T.
        shadowOf(am).setTasks(Arrays.asList(new ActivityManager.RunningTaskInfo(), new ActivityManager.RunningTaskInfo()));
        put(TIME, T);
        question(ME, "q1", "Me Myself", "Mine", T + 1);
        fireAlarm();
        assertTrue((Long) read(TIME) > T);
        assertTrue(posted().isEmpty());
    }

    private static String title(int id) {
        // Reads the item's current text from MainActivity's static navigation view.
        return MainActivity.getNavigationView().getMenu().findItem(id).getTitle().toString();
    }

    private static void reply(String post, String key, long time) {
        // Writes one reply by OTHER under post, with Desc set to the negated timestamp.
        put(post + "/ReplyList/" + key, map("UserUID", OTHER, "UserName", "Ann", "timestamp", time, "Desc", -time));
    }

    @Test
    public void theMenuCountsNewAnswersAndPausesWhileAQuestionIsOpen() {
        // Far enough ahead that replies stamped later are newer than any read time written on
        // closing the question.
        long later = System.currentTimeMillis() + 100000000L;
        question(ME, "q1", "Me Myself", "Mine", T);
        put("queryList/" + ME + "/q1/last_read_time", map("UserUID", ME, "timestamp", T));
        // r1 at T equals q1's read time and counts, r2 at T-1 does not: "My questions (+1)".
        reply("queryList/" + ME + "/q1", "r1", T);
        reply("queryList/" + ME + "/q1", "r2", T - 1);
        // This sorted Liked entry lies under ReplyList but does not add to the count, which stays
        // +1.
        put("queryList/" + ME + "/q1/ReplyList/SortedList/Liked/r1", map("UserUID", OTHER, "Desc", -T, "Top", 0));
        // q2 was read at T, so r3 (T+5) and r4 (T+6) give +2. q3 has no last_read_time and r5 adds
        // nothing.
        put("FavoriteList/" + ME + "/q2", map("UserUID", OTHER, "UserName", "Me Myself", "last_read_time", map("UserUID", OTHER, "timestamp", T)));
        put("FavoriteList/" + ME + "/q3", map("UserUID", OTHER, "UserName", "Me Myself"));
        reply("queryList/" + OTHER + "/q2", "r3", T + 5);
        reply("queryList/" + OTHER + "/q2", "r4", T + 6);
        reply("queryList/" + OTHER + "/q3", "r5", T + 5);
        MainActivity main = startMain();
        assertEquals("My questions (+1)", title(R.id.nav_my));
        assertEquals("My favourites (+2)", title(R.id.nav_favorite));

        // Row 0 is q1; the tap starts the question screen for a result.
        ItemListFragment.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageViewFotoSmall).performClick();
        idle();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        // Replies added while q1 is open leave both titles unchanged.
        reply("queryList/" + ME + "/q1", "r6", later);
        reply("queryList/" + ME + "/q1", "r7", later);
        reply("queryList/" + OTHER + "/q2", "r8", later);
        assertEquals("My questions (+1)", title(R.id.nav_my));
        assertEquals("My favourites (+2)", title(R.id.nav_favorite));

        // Builds the screen from the captured intent, because the started activity is only
        // recorded and not run.
        EditItemActivity question = Robolectric.buildActivity(EditItemActivity.class, open.intent).setup().get();
        idle();
        question.onBackPressed();
        idle();
        assertTrue(question.isFinishing());
        // Closing writes q1's read time as now: r6 and r7 (later) count and r1 no longer does,
        // giving +2. Favourites add r8 to r3 and r4, giving +3.
        assertEquals("My questions (+2)", title(R.id.nav_my));
        assertEquals("My favourites (+3)", title(R.id.nav_favorite));
    }
}
