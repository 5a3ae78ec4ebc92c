/*
 * Opens input streams from three places through one context: the app's assets, its cache folder or
 * an absolute file path. The boolean variants pick the cache folder when fromCache is true, and
 * otherwise use assets or the path. deleteRecursively is static and needs no instance.
 */
package com.dallalin.ralmevio.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class StreamOpener {
  Context context;

  public StreamOpener(Context context) {
    this.context = context;
  }

  public static void deleteRecursively(File fileOrDirectory) {
    // Children are deleted depth first, because a directory can only be removed once it is empty.
    if (fileOrDirectory.isFile()) {
      fileOrDirectory.delete();
    } else if (fileOrDirectory.isDirectory()) {
      File[] files = fileOrDirectory.listFiles();
      if (files != null) {
        for (File child : files) {
          StreamOpener.deleteRecursively(child);
        }
        fileOrDirectory.delete();
      } else {
        fileOrDirectory.delete();
      }
    }
  }

  public Context getContext() {
    return context;
  }

  public InputStream openStream(String filename) throws IOException {
    return openStreamOrCache(filename, false);
  }

  public InputStream openStreamOrCache(String filename, boolean fromCache) throws IOException {
    return fromCache ? openCacheStream(filename) : openAssetStream(filename);
  }

  public InputStream openAssetStream(String filename) throws IOException {
    return context.getAssets().open(filename);
  }

  public InputStream openFileOrCacheStream(String filePath, boolean fromCache) throws FileNotFoundException {
    return fromCache ? openCacheStream(filePath) : openAbsoluteFileStream(filePath);
  }

  public InputStream openFileStream(String filePath) throws FileNotFoundException {
    return openFileOrCacheStream(filePath, false);
  }

  public InputStream openAbsoluteFileStream(String filePath) throws FileNotFoundException {
    // The file stream is wrapped for buffered reads, while the asset and cache streams are
    // returned as opened.
    FileInputStream fis = new FileInputStream(filePath);
    return new BufferedInputStream(fis);
  }

  public InputStream openCacheStream(String filename) throws FileNotFoundException {
    File file = new File(context.getCacheDir(), filename);
    return new FileInputStream(file);
  }
}
