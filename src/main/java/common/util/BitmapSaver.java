package common.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves pictures as JPEG files in the pictures folder, under a folder named by the tag, and makes
 * them known to the gallery.
 */
public class BitmapSaver {
    private static Context context;
    private static String tag = "Pictures";

    public static void init(Activity activity) {
        context = activity.getApplicationContext();
    }

    public static void setTag(String name) {
        tag = name;
    }

    /** Returns the file written, or null when it could not be written. */
    public static File save(Bitmap bitmap, int quality) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), tag);
        dir.mkdirs();
        File file = new File(dir, tag + "_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
        return file;
    }
}
