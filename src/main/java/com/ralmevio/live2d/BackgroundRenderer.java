package com.ralmevio.live2d;

import com.dallalin.ralmevio.util.BackgroundDrawer;
import com.dallalin.ralmevio.util.StreamOpener;

import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

/**
 * Loads the pictures that models draw with, as GL textures, and clears a frame to the empty
 * background before anything is drawn over it.
 */
public class BackgroundRenderer {
    private final StreamOpener opener;

    public BackgroundRenderer(StreamOpener opener) {
        this.opener = opener;
    }

    /** Loads the picture file at path as a texture and returns its GL name. */
    public int loadTexture(GL10 gl, String path) throws IOException {
        return BackgroundDrawer.loadTexture(gl, opener.openFileStream(path));
    }

    public void draw(GL10 gl) {
        gl.glClearColor(0, 0, 0, 0);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    }
}
