package com.lanranex.photoquestion.element;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the device (screen on) when a notification is posted.
 */
public abstract class WakeLocker {

    private static PowerManager.WakeLock wakeLock;

    /**
     * Nothing releases the lock, so it ends on its own after ten seconds; a new call replaces the
     * previous lock.
     */
    public static void acquire(Context context) {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "PhotoQuestion:WakeLock");
        wakeLock.acquire(10 * 1000L);
    }
}
