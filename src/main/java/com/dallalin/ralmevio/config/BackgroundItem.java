/*
 * Holds one background entry read from JSON; if a key is missing, earlier fields keep their read
 * values and the rest stay empty.
 */
package com.dallalin.ralmevio.config;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundItem {

    public String nameCn = "";
    public String imagePath = "";
    public String preview = "";

    public BackgroundItem(JSONObject json) {
        try {
            nameCn      = json.getString("name_cn");
            imagePath   = json.getString("image_path");
            preview     = json.getString("preview");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
