package common.util;

import android.app.Activity;
import android.graphics.Point;

public class DisplayUtil {
    /** The display's size in pixels. */
    public static Point getSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /** The display's long side over its short side, e.g. 1920 / 1080 = 1.78. */
    public static float getScale(Activity activity) {
        Point size = getSize(activity);
        return (float) Math.max(size.x, size.y) / Math.min(size.x, size.y);
    }
}
