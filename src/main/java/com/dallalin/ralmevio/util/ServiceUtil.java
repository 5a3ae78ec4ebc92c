/*
 * Tells whether a service whose class name is given appears among the running services the
 * activity manager reports.
 */
package com.dallalin.ralmevio.util;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtil {
    /** Whether a service of this class name runs. */
    public static boolean isServiceRunning(String className, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry; the class name must match exactly, package
        // included.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
