/*
 * Sends debug-level messages to Android's log under a shared tag, with helpers that first format a
 * name and value or an event.
 */
package common.util;

import android.util.Log;

/**
 * Logs under one tag while enabled.
 */
public class DebugLog {
    /**
     * Public and static: clearing it silences every helper, since all go through log(String).
     */
    public static boolean enabled = true;
    private static String tag = "DebugLog";

    public static void setTag(String newTag) {
        tag = newTag;
    }

    public static void log(String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    /**
     * Takes the value first and the name second, printed as "name: value".
     */
    public static void log(String value, String name) {
        log(name + ": " + value);
    }

    public static void logEvent(String event) {
        log("Event: " + event);
    }

    public static void logValue(Object value, String name) {
        log(name + " = " + value);
    }
}
