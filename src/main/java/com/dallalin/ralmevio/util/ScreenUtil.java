/*
 * Measures the default display once in init and keeps height divided by width, for example 1920 /
 * 1080 ≈ 1.78 in portrait; getAspectRatio returns 0 until init runs.
 */
package com.dallalin.ralmevio.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtil {
  private static float aspectRatio;
  private static DisplayMetrics metrics;

  public static float getAspectRatio() {
    return aspectRatio;
  }

  public static void init(Context appContext) {
    metrics = new DisplayMetrics();
    WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
    windowManager.getDefaultDisplay().getMetrics(metrics);
    aspectRatio = (metrics.heightPixels / (float) metrics.widthPixels);
  }
}
