package jp.live2d;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Live2D engine's model (the engine is a renderer, not rebuilt here). It reads
 * the stand-in's moc file, a JSON text: "canvas" [width, height], "drawables" {id: [left, top,
 * right, bottom] in canvas units, y downward}. It answers the canvas size and where a drawable
 * lies, and draws each texture as one quad over the canvas through the matrix it is given;
 * parameters, which only move the engine's meshes, are not kept.
 */
public class Live2DModel {
    private float canvasWidth;
    private float canvasHeight;
    private final Map<String, float[]> drawables = new HashMap<>();
    private final Map<Integer, Integer> textures = new HashMap<>();
    private float[] matrix;

    public static Live2DModel loadModel(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        try {
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            Live2DModel model = new Live2DModel();
            JSONArray canvas = json.getJSONArray("canvas");
            model.canvasWidth = (float) canvas.getDouble(0);
            model.canvasHeight = (float) canvas.getDouble(1);
            JSONObject drawables = json.optJSONObject("drawables");
            for (Iterator<String> it = drawables == null ? null : drawables.keys(); it != null && it.hasNext(); ) {
                String id = it.next();
                JSONArray r = drawables.getJSONArray(id);
                model.drawables.put(id, new float[]{(float) r.getDouble(0), (float) r.getDouble(1),
                        (float) r.getDouble(2), (float) r.getDouble(3)});
            }
            return model;
        } catch (JSONException e) {
            throw new IOException("not a moc file", e);
        }
    }

    public float getCanvasWidth() {
        return canvasWidth;
    }

    public float getCanvasHeight() {
        return canvasHeight;
    }

    /** Left, top, right and bottom of a drawable in canvas units, or null when there is none. */
    public float[] getDrawableBounds(String id) {
        return drawables.get(id);
    }

    public void setParamFloat(String id, float value) {
    }

    public void setTexture(int no, int glTexture) {
        textures.put(no, glTexture);
    }

    public void setMatrix(float[] matrix) {
        this.matrix = matrix;
    }

    public void draw(GL10 gl) {
        float[] quad = {0, canvasHeight, canvasWidth, canvasHeight, canvasWidth, 0, 0, 0};
        float[] uv = {0, 1, 1, 1, 1, 0, 0, 0};
        gl.glPushMatrix();
        if (matrix != null) {
            gl.glMultMatrixf(matrix, 0);
        }
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, floats(quad));
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, floats(uv));
        for (int texture : textures.values()) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
            gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        }
        gl.glPopMatrix();
    }

    private static FloatBuffer floats(float[] values) {
        FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(values).position(0);
        return fb;
    }
}
