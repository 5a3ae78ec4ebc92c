package com.dallalin.ralmevio.util;

import javax.microedition.khronos.opengles.GL10;

/**
 * The GL viewport of a surface: its size, kept for whoever draws into it.
 */
public class ViewportHelper {
    private int width;
    private int height;

    /** Sets the viewport to width x height, starting x pixels from the left. */
    public void apply(GL10 gl, int width, int height, int x) {
        this.width = width;
        this.height = height;
        gl.glViewport(x, 0, width, height);
    }

    public void onSurfaceChanged(GL10 gl, int width, int height, int x) {
        apply(gl, width, height, x);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
