/*
 * Reads JSON files from the app's assets through a static AssetManager that init must set first;
 * before init, loadJson fails on the null manager.
 */
package com.dallalin.ralmevio.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetJsonLoader {
  public static Context appContext;
  public static AssetManager assets;

  public static JSONObject loadJson(String filename) {
    String json = "";
    try {
      InputStream is = assets.open(filename);
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      StringBuffer sb = new StringBuffer();
      String line;
      while ((line = reader.readLine()) != null) {
        // Lines are joined without their line breaks, which JSON parsing does not need.
        sb.append(line);
      }
      reader.close();
      json = sb.toString();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Read and parse failures print their stack trace, and a failed parse returns null, so callers
    // must check the result.
    JSONObject obj = null;
    try {
      obj = new JSONObject(json);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return obj;
  }

  public static void init(Context context) {
    appContext = context;
    assets = appContext.getResources().getAssets();
  }
}
