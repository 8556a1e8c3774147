/*
 * Decides on each broadcast whether to post the notification carried in the intent, based on how
 * many tasks are running and on a per-user read time kept in Firebase. With more than one running
 * task it only moves Notification/<uid>/last_time_read to the server time. With fewer than two,
 * and new-message notifications on, it reads that time and asks queryList/<uid> for an entry
 * stamped at or after it. If one exists it shows the notification with optional vibration and
 * sound, and then the read time is moved forward.
 */
package com.lanranex.photoquestion.element;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeNotificationMain extends BroadcastReceiver {

    public static String NOTIFICATION_MAIN = "notification-main";
    public static String NOTIFICATION_MAIN_ID = "notification-main-id";
    /**
     * Read time last fetched from Firebase, in server milliseconds; shared by every instance of
     * the receiver and overwritten on each fetch.
     */
    private static long lLastTime;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        final SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(context);

        ActivityManager am = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
        // The task count picks the branch: above one takes the first block, zero or one the
        // second, so at most one of the two runs per broadcast.
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(Integer.MAX_VALUE);

        // The USER_UID test compares references, so it is false when getString hands back the
        // default "NULL" literal, as it does when no id is stored.
        if(taskList.size() > 1 && prefs.getString("USER_UID", "NULL") != "NULL") {
            DatabaseReference mDBNotification = FirebaseDatabase.getInstance().getReference().child("Notification").child(prefs.getString("USER_UID", "NULL"));
            Map<String, Object> mtimeMap = new HashMap<>();
            mtimeMap.put("last_time_read", ServerValue.TIMESTAMP);

            // setValue replaces the whole Notification/<uid> node with this one field; the server
            // fills in ServerValue.TIMESTAMP as milliseconds since the epoch.
            mDBNotification.setValue(mtimeMap);
        }

        if(prefs.getBoolean("notifications_new_message", true) && taskList.size() < 2 && prefs.getString("USER_UID", "NULL") != "NULL" ) {
            FirebaseDatabase.getInstance().getReference().child("Notification").child(prefs.getString("USER_UID", "NULL")).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.hasChild("last_time_read")) {
                        // Numbers come back from a snapshot as Long, so the stored server
                        // timestamp casts directly.
                        lLastTime = (Long) dataSnapshot.child("last_time_read").getValue();

                        // startAt is inclusive and limitToFirst(1) keeps only the oldest match, so
                        // the answer is non-null exactly when some entry is stamped at or after
                        // lLastTime; e.g. read time 1000 with entries at 900 and 1000 gives one
                        // match.
                        FirebaseDatabase.getInstance().getReference().child("queryList").child(prefs.getString("USER_UID", "NULL")).orderByChild("timestamp").startAt(lLastTime).limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.getValue() != null) {

                                    WakeLocker.acquire(context);

                                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                                    // The notification and its id come ready-made from the
                                    // broadcast's sender; a missing id falls back to 0, and
                                    // posting again under the same id replaces the earlier
                                    // notification.
                                    Notification notification = intent.getParcelableExtra(NOTIFICATION_MAIN);
                                    int id = intent.getIntExtra(NOTIFICATION_MAIN_ID, 0);

                                    notificationManager.notify(id, notification);
                                    boolean bNewMessage_Vibrate = prefs.getBoolean("notifications_new_message_vibrate", true);

                                    if(bNewMessage_Vibrate) {
                                        Vibrator v = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
                                        // Vibrate for 500 milliseconds
                                        v.vibrate(500);
                                    }

                                    boolean bNewMessageSound = prefs.getBoolean("notifications_sound_onoff", false);
                                    if(bNewMessageSound) {
                                        // Without a stored choice the system default ringtone URI
                                        // is used.
                                        Uri ringtone = Uri.parse(prefs.getString("notifications_new_message_ringtone", Settings.System.DEFAULT_RINGTONE_URI.toString()));

                                        Ringtone r = RingtoneManager.getRingtone(context, ringtone);
                                        r.play();
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                        // This runs as soon as the query above is registered, not when it answers.
                        // The query already holds lLastTime, so moving last_time_read forward here cannot
                        // change what it compares against.
                        SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(context);
                        DatabaseReference mDBNotification = FirebaseDatabase.getInstance().getReference().child("Notification").child(prefs.getString("USER_UID", "NULL"));
                        Map<String, Object> mtimeMap = new HashMap<>();
                        mtimeMap.put("last_time_read", ServerValue.TIMESTAMP);

                        mDBNotification.setValue(mtimeMap);

                    }
                    else{
                        // No read time is stored yet, so this pass only sets one; nothing is shown
                        // until a later broadcast finds entries stamped after it.
                        SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(context);
                        DatabaseReference mDBNotification = FirebaseDatabase.getInstance().getReference().child("Notification").child(prefs.getString("USER_UID", "NULL"));
                        Map<String, Object> mtimeMap = new HashMap<>();
                        mtimeMap.put("last_time_read", ServerValue.TIMESTAMP);

                        mDBNotification.setValue(mtimeMap);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }
}
