/*
 * Tracks a gesture across touch events. One-finger calls keep the start point and the last point;
 * two-finger calls keep the midpoint, how far it moved since the previous move and the ratio of
 * the fingers' spread between moves. Switching between one and two fingers restarts the state, so
 * the first move after a switch reports no movement. The flick flag is raised at a one-finger
 * start and lowered by two fingers or by the caller.
 */
package com.dallalin.ralmevio.util;

/**
 * The state of a touch: one finger (where it began, where it is, how far it went, a flick counted
 * once) or two (their centre, how far it moved and the scale between the fingers' distances).
 */
public class TouchHelper {
    private float startX;
    private float startY;
    private float lastX;
    private float lastY;
    /**
     * -1 means no two-finger distance yet; twoTouchMoved treats any value up to 0 as missing and
     * restarts.
     */
    private float lastTouchDistance = -1;
    private float deltaX;
    private float deltaY;
    private float scale = 1;
    private boolean singleTouch;
    private boolean flickAvailable;

    public void touchBegan(float x, float y) {
        startX = lastX = x;
        startY = lastY = y;
        // Dropping the distance makes the next two-finger move start over instead of comparing
        // against an old spread.
        lastTouchDistance = -1;
        singleTouch = true;
        flickAvailable = true;
    }

    public void touchMoved(float x, float y) {
        // A one-finger move after two fingers restarts here, so start and last are the same point
        // and the flick distance is 0.
        if (!singleTouch) {
            touchBegan(x, y);
        }
        lastX = x;
        lastY = y;
    }

    public void twoTouchBegan(float x1, float y1, float x2, float y2) {
        lastX = (x1 + x2) / 2;
        lastY = (y1 + y2) / 2;
        lastTouchDistance = distance(x1, y1, x2, y2);
        deltaX = deltaY = 0;
        scale = 1;
        singleTouch = false;
        flickAvailable = false;
    }

    public void twoTouchMoved(float x1, float y1, float x2, float y2) {
        // After a restart, last centre and distance equal the current ones, so delta is 0 and
        // scale is 1.
        if (singleTouch || lastTouchDistance <= 0) {
            twoTouchBegan(x1, y1, x2, y2);
        }
        float centerX = (x1 + x2) / 2;
        float centerY = (y1 + y2) / 2;
        float dist = distance(x1, y1, x2, y2);
        deltaX = centerX - lastX;
        deltaY = centerY - lastY;
        // Ratio of spreads since the last move, e.g. fingers going from 200 to 300 px apart give
        // 1.5; right after a restart with both fingers on one point, 0/0 gives NaN.
        scale = dist / lastTouchDistance;
        lastX = centerX;
        lastY = centerY;
        lastTouchDistance = dist;
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    public float getX() {
        return lastX;
    }

    public float getY() {
        return lastY;
    }

    public float getStartX() {
        return startX;
    }

    public float getStartY() {
        return startY;
    }

    /**
     * Same field as getX; while two fingers are down it holds their midpoint.
     */
    public float getCenterX() {
        return lastX;
    }

    public float getCenterY() {
        return lastY;
    }

    public float getDeltaX() {
        return deltaX;
    }

    public float getDeltaY() {
        return deltaY;
    }

    public float getScale() {
        return scale;
    }

    public boolean isSingleTouch() {
        return singleTouch;
    }

    public boolean isFlickAvailable() {
        return flickAvailable;
    }

    /**
     * Only touchBegan raises the flag again, also when reached from touchMoved after two fingers.
     */
    public void disableFlick() {
        flickAvailable = false;
    }

    /** How far the finger went from where it began. */
    public float getFlickDistance() {
        // Straight-line distance, e.g. from (0, 0) to (30, 40) gives 50.
        return distance(startX, startY, lastX, lastY);
    }
}
