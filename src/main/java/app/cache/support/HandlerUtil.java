/*
 * Schedules a Runnable on the given Handler's thread after delayMillis.
 */
package app.cache.support;

import android.os.Handler;

public class HandlerUtil {

    public static void postDelayed(Handler handler, Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }
}
