/*
 * Static, load-once version of the background list: load reads json/bgs.json from assets into the
 * shared backgroundNames and backgrounds, and the loaded flag makes later calls return at once.
 */
package com.dallalin.ralmevio.config;

import android.content.Context;

import com.dallalin.ralmevio.util.AssetJsonLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//读取背景配置表
public class BackgroundRegistry {

    public static ArrayList<String> backgroundNames = new ArrayList();

    public static Map<String,BackgroundItem> backgrounds = new HashMap<>();

    public static  String bgsPath="json/bgs.json";

    public static boolean loaded = false;

    /**
     * 加载配置
     * @param context
     */
    public  static void load(Context context) {

        // Keeps repeated calls from appending the names again; resetting loaded to false would
        // re-read the file and duplicate them.
        if(loaded) return;

        AssetJsonLoader.init(context);
        JSONObject jsonObject = AssetJsonLoader.loadJson(bgsPath);
        Iterator<String> keys =  jsonObject.keys();

        while (keys.hasNext()){
            String name = keys.next();
            try {
                // A key whose value is not an object stays in backgroundNames without a map entry.
                backgroundNames.add(name);
                backgrounds.put(name,new BackgroundItem(jsonObject.getJSONObject(name)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Set even if some entries failed, so those are not retried.
        loaded = true;
    }
}
