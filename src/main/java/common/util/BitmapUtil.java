/*
 * Derives bitmaps from a source by rotating, mirroring, scaling or drawing one over another,
 * through a Matrix, scaled creation or a Canvas; the source bitmaps are left to the caller.
 */
package common.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

public class BitmapUtil {
    public static Bitmap rotate(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The filter flag smooths the result; for angles that are not multiples of 90 the output
        // grows to hold the rotated corners.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** "h" mirrors left to right, anything else top to bottom. */
    public static Bitmap flip(Bitmap bitmap, String direction) {
        Matrix matrix = new Matrix();
        if ("h".equals(direction)) {
            matrix.postScale(-1, 1);
        } else {
            matrix.postScale(1, -1);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap scale(Bitmap bitmap, float width, float height) {
        // Sizes are rounded to whole pixels, e.g. 99.5 becomes 100; a size that rounds to 0 makes
        // createScaledBitmap throw.
        return Bitmap.createScaledBitmap(bitmap, Math.round(width), Math.round(height), true);
    }

    /** A copy of base with top drawn over it, top's corner at (x, y). */
    public static Bitmap overlay(Bitmap base, Bitmap top, int x, int y) {
        // The result has base's size and ARGB_8888; parts of top beyond its edges are cut off.
        Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(base, 0, 0, null);
        canvas.drawBitmap(top, x, y, null);
        return result;
    }
}
