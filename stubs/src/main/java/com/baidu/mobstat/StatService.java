package com.baidu.mobstat;

import android.content.Context;

/**
 * Stand-in for Baidu's usage statistics (an analytics service, not rebuilt here): it records and
 * sends nothing.
 */
public class StatService {
    public static void setDebugOn(boolean on) {
    }

    public static void start(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
