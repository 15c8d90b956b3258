/*
 * Forwards to Log.isLoggable with the arguments swapped into tag, then level, order.
 */
package app.util;

import android.util.Log;

public abstract class LogGate {
    public static boolean isLoggable(int level, String tag) {
        return Log.isLoggable(tag, level);
    }
}
