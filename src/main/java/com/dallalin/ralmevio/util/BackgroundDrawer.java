package com.dallalin.ralmevio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A picture drawn as one textured quad, in view units.
 */
public class BackgroundDrawer {
    private final int texture;
    private FloatBuffer vertexBuffer;
    private FloatBuffer uvBuffer;

    public BackgroundDrawer(GL10 gl, InputStream in) throws IOException {
        texture = loadTexture(gl, in);
    }

    /** Uploads the picture in the stream as a GL texture and returns its name. */
    public static int loadTexture(GL10 gl, InputStream in) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        in.close();
        if (bitmap == null) {
            throw new IOException("not a picture");
        }
        int[] ids = new int[1];
        gl.glGenTextures(1, ids, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, ids[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getWidth() * bitmap.getHeight() * 4);
        bitmap.copyPixelsToBuffer(pixels);
        pixels.position(0);
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0,
                GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
        bitmap.recycle();
        return ids[0];
    }

    /**
     * The rectangle (left, right, bottom, top) that covers a screen 2 units wide and 2 x
     * screenRatio (height over width) high with a picture of imageRatio (width over height),
     * keeping its proportions, times scale.
     */
    public float[] computeRect(float screenRatio, float imageRatio, float scale) {
        float halfWidth = 1;
        float halfHeight = 1 / imageRatio;
        if (halfHeight < screenRatio) {
            halfHeight = screenRatio;
            halfWidth = screenRatio * imageRatio;
        }
        halfWidth *= scale;
        halfHeight *= scale;
        return new float[]{-halfWidth, halfWidth, -halfHeight, halfHeight};
    }

    public void setRect(float left, float right, float bottom, float top) {
        vertexBuffer = BufferUtil.fillFloatBuffer(vertexBuffer, new float[]{left, bottom, right, bottom, right, top, left, top});
    }

    /** Texture coordinates, v0 at the picture's top row. */
    public void setUv(float u0, float u1, float v0, float v1) {
        uvBuffer = BufferUtil.fillFloatBuffer(uvBuffer, new float[]{u0, v1, u1, v1, u1, v0, u0, v0});
    }

    public void draw(GL10 gl) {
        if (vertexBuffer == null || uvBuffer == null) {
            return;
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, uvBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
    }
}
