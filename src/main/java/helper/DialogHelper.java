/*
 * Shows one alert dialog at a time, kept in a static field so the next show can close the last,
 * and fetches bitmaps over HTTP.
 */
package helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DialogHelper {
    private static Dialog dialog;

    /** Fetches a picture over HTTP; null when it cannot be had. */
    public static Bitmap loadBitmap(String url) {
        // The request runs on the calling thread; on Android that must not be the main thread.
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = conn.getInputStream()) {
                // decodeStream also gives null for data that is not a picture, so null does not
                // always mean an I/O error.
                return BitmapFactory.decodeStream(in);
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void showMessage(Activity activity, String message) {
        // A null title gives a dialog without a title.
        show(activity, null, message);
    }

    public static void showError(Activity activity, String message, String title) {
        // Note the order: message before title here, title before message in show.
        show(activity, title, message);
    }

    private static void show(Activity activity, String title, String message) {
        // Any dialog shown before is closed first.
        dismiss();
        dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared whether or not it was showing, so a later dismiss does nothing.
        dialog = null;
    }
}
