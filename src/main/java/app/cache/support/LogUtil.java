/*
 * Debug-level logging that joins any number of values, each by its string form, into one message.
 */
package app.cache.support;

import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;

public class LogUtil {

    // Logs the values, separated by spaces, under the tag.
    public static void log(String tag, Object... values) {
        Log.d(tag, TextUtils.join(" ", Arrays.asList(values)));
    }
}
