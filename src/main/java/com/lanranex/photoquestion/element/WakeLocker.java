package com.lanranex.photoquestion.element;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the device (screen on) when a notification is posted.
 * Only one wake lock is kept: acquire releases the previous one first.
 */
public abstract class WakeLocker {

    private static final String TAG = "PhotoQuestion:WakeLock";

    /**
     * Callers never release the lock, so it times out on its own after this long instead of keeping
     * the screen on until the next notification.
     */
    private static final long WAKE_TIMEOUT = 10 * 1000L;

    private static PowerManager.WakeLock wakeLock;

    public static synchronized void acquire(Context context) {
        release();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            return;
        }
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE, TAG);
        // Not reference counted, so a release after the timeout has already freed it is harmless.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(WAKE_TIMEOUT);
    }

    public static synchronized void release() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }
}
