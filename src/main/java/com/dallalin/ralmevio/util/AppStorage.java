package com.dallalin.ralmevio.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preference files, for one owner (namespace) at a time.
 */
public class AppStorage {
    public String namespace = "app";
    private Context context;

    public AppStorage(Context context) {
        this.context = context;
    }

    public SharedPreferences getPrefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The saved "width_centerX_centerY" of a model, or null when none is saved. */
    public String getModelAdjust(String modelId) {
        return getPrefs("modelAdjust_" + modelId).getString("modelAdjustParam", null);
    }

    public void release() {
        context = null;
    }
}
