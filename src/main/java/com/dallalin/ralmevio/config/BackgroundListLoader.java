/*
 * Reads json/bgs.json from assets on construction and keeps, for each top-level key, the key in
 * names and a BackgroundItem in backgrounds. Each instance loads its own copy.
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

public class BackgroundListLoader {

    private Context context;

    public  String bgsPath="json/bgs.json";

    public ArrayList<String> names = new ArrayList();

    public Map<String,BackgroundItem> backgrounds = new HashMap<>();

    public BackgroundListLoader(Context context) {
        this.context = context;
        load();
    }

    /**
     * 加载配置
     */
    public void load() {
        // Calling load again appends every key to names a second time, while the map simply
        // overwrites its entries.
        AssetJsonLoader.init(context);
        JSONObject jsonObject = AssetJsonLoader.loadJson(bgsPath);
        Iterator<String> keys =  jsonObject.keys();

        while (keys.hasNext()){
            String name = keys.next();
            try {
                // Added before the object is fetched, so a key whose value is not an object stays
                // in names with no map entry.
                names.add(name);
                backgrounds.put(name,new BackgroundItem(jsonObject.getJSONObject(name)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
