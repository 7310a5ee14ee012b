/*
 * Keeps one static, process-wide click total, adding one and logging the new value on each
 * recordClick call.
 */
package app.media;

import app.auth.AppLogger;

public class ClickCounter {

    public final static String TAG = ClickCounter.class.getSimpleName();
    public static long clickCount = 0;

    public static void recordClick() {
        clickCount += 1;
        AppLogger.debug(TAG, clickCount + " total clicks");
    }
}
