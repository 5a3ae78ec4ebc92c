package com.ralmevio.live2d;

/**
 * Static switches read before verbose logging; logTouch and logAccel gate the view's logs.
 */
public class DebugFlags {
    public static boolean enabled = true;
    public static boolean logOther = false;

    public static boolean logAccel = false;
    public static boolean logTouch = false;

    /** True until the first automatic update check of the process. */
    public static boolean autoCheckUpdate = true;
}
