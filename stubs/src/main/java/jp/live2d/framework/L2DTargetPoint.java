package jp.live2d.framework;

/**
 * Stand-in for the Live2D framework's drag target: each update() moves the point a fifth of the
 * way toward the target set last.
 */
public class L2DTargetPoint {
    private static final float EASE = 0.2f;
    private float targetX;
    private float targetY;
    private float x;
    private float y;

    public void set(float x, float y) {
        targetX = x;
        targetY = y;
    }

    public void update() {
        x += (targetX - x) * EASE;
        y += (targetY - y) * EASE;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
