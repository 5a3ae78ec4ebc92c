package com.dallalin.ralmevio.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

/**
 * ws 配置
 */
public class WsConfig {

    public String modelId = "";

    public String bgName = "";

    /** Set when the renderer is to load the model or the background; a new engine loads both. */
    public boolean modelChanged = true;

    public boolean bgChanged = true;

    public boolean soundEnabled = true;

    private String modelDir;

    public boolean notifyEnabled = true;

    public SharedPreferences prefs;

    /**
     * Shares the "config" prefs file with AppConfig but reads the "ws" keys, so it keeps its own
     * model and background; sound and notify always start true here.
     */
    public WsConfig(Context context) {
         prefs = context.getSharedPreferences("config",Context.MODE_PRIVATE);

        modelId = prefs.getString("wsModelID","8");
        bgName  = prefs.getString("wsBgName","default_bg");

        String rootPath = Environment.getExternalStorageDirectory()+"/Android/data/com.dallalin.ralmevio/";

        modelDir    = rootPath + "Model/";
    }

    public String getModelDir() {
        return modelDir;
    }
}
