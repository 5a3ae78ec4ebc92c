package com.dallalin.ralmevio.util;

import javax.microedition.khronos.opengles.GL10;

/**
 * The GL viewport of a surface; its width tells whoever draws into it that the surface has a size.
 */
public class ViewportHelper {
    private int width;

    /** Sets the viewport to width x height, starting x pixels from the left. */
    public void apply(GL10 gl, int width, int height, int x) {
        this.width = width;
        gl.glViewport(x, 0, width, height);
    }

    public int getWidth() {
        return width;
    }
}
