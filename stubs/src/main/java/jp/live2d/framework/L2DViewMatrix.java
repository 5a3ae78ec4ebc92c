/*
 * Stores a screen rectangle and zoom limits as plain fields; nothing here reads the limits, unlike
 * the framework's view matrix, which clamps zoom and panning to them.
 */
package jp.live2d.framework;

/**
 * Stand-in for the Live2D framework's view matrix: the screen rectangle in view units and the
 * zoom limits set on it.
 */
public class L2DViewMatrix extends L2DMatrix44 {
    private float screenLeft;
    private float screenRight;
    private float screenBottom;
    private float screenTop;
    private float maxLeft;
    private float maxRight;
    private float maxBottom;
    private float maxTop;
    private float maxScale;
    private float minScale;

    public void setScreenRect(float left, float right, float bottom, float top) {
        screenLeft = left;
        screenRight = right;
        screenBottom = bottom;
        screenTop = top;
    }

    public void setMaxScreenRect(float left, float right, float bottom, float top) {
        maxLeft = left;
        maxRight = right;
        maxBottom = bottom;
        maxTop = top;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public float getScreenLeft() {
        return screenLeft;
    }

    public float getScreenRight() {
        return screenRight;
    }

    public float getScreenBottom() {
        return screenBottom;
    }

    public float getScreenTop() {
        return screenTop;
    }
}
