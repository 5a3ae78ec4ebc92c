package jp.live2d.framework;

/**
 * Stand-in for the Live2D framework's 4x4 matrix (column-major, as GL takes it), for the 2D math
 * its callers use. Each mult* call applies its step after the steps already in the matrix.
 */
public class L2DMatrix44 {
    protected float[] tr = new float[16];

    public L2DMatrix44() {
        identity();
    }

    public void identity() {
        for (int i = 0; i < 16; i++) {
            tr[i] = (i % 5 == 0) ? 1 : 0;
        }
    }

    public float[] getArray() {
        return tr;
    }

    public float getScaleX() {
        return tr[0];
    }

    public float getScaleY() {
        return tr[5];
    }

    public float transformX(float x) {
        return tr[0] * x + tr[12];
    }

    public float transformY(float y) {
        return tr[5] * y + tr[13];
    }

    public float invertTransformX(float x) {
        return (x - tr[12]) / tr[0];
    }

    public float invertTransformY(float y) {
        return (y - tr[13]) / tr[5];
    }

    public void multTranslate(float x, float y) {
        tr[12] += x;
        tr[13] += y;
    }

    public void multScale(float x, float y) {
        tr[0] *= x;
        tr[12] *= x;
        tr[5] *= y;
        tr[13] *= y;
    }
}
