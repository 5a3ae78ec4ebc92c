package jp.live2d.util;

import android.os.SystemClock;

/**
 * Stand-in for the Live2D engine's clock: the time since boot in milliseconds.
 */
public class UtSystem {
    public static long getUserTimeMSec() {
        return SystemClock.uptimeMillis();
    }
}
