/*
 * Reads a model definition JSON, builds the engine model from it, then drives that model frame by
 * frame. loadModel fills the motion file lists and hit areas and queues texture paths; update
 * plays a text motion by elapsed time and then adds drag and tilt to the head, eye and body
 * parameters; draw uploads the queued textures once the viewport has a width, then draws with the
 * model matrix. update and draw use the engine model without a null check, so loadModel must have
 * succeeded first.
 */
package com.ralmevio.live2d;

import com.dallalin.ralmevio.util.AppStorage;
import com.dallalin.ralmevio.util.StreamOpener;
import com.dallalin.ralmevio.util.ViewportHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import jp.live2d.Live2DModel;
import jp.live2d.framework.L2DModelMatrix;
import jp.live2d.util.UtSystem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One model on disk: its definition (a JSON file naming the moc file, the textures, the motion
 * groups and the hit areas), the engine's model, the motion that runs and where the model looks.
 */
public class Live2DModelController {
    private final StreamOpener opener;
    private final BackgroundRenderer resources;
    private final ViewportHelper viewport;
    private final Random random = new Random();

    private Live2DModel live2DModel;
    private L2DModelMatrix modelMatrix;
    private final Map<String, List<String>> motionFiles = new HashMap<>();
    private final Map<String, String> hitAreas = new HashMap<>();
    /**
     * Texture paths waiting for a GL context; draw loads them in list order, so entry i becomes
     * the model's texture i.
     */
    private final List<String> pendingTextures = new ArrayList<>();
    private String modelDir;
    private boolean initialized = false;
    /**
     * True only while loadModel runs; the finally block clears it even when loading fails.
     */
    private boolean updating = false;

    /**
     * Parameter id to its per-frame values for the running motion; null when none runs.
     */
    private Map<String, float[]> motion;
    private float motionFps;
    private long motionStart;
    private int motionPriority = 0;
    private String motionName;
    private float dragX;
    private float dragY;
    private float accelX;

    public Live2DModelController(StreamOpener opener, AppStorage storage, BackgroundRenderer resources, ViewportHelper viewport) {
        this.opener = opener;
        this.resources = resources;
        this.viewport = viewport;
    }

    public void loadModel(String path) throws IOException {
        updating = true;
        try {
            JSONObject json = new JSONObject(readText(opener.openFileStream(path)));
            // Every file name in the definition is resolved against the definition's folder, e.g.
            // models/a/a.json gives models/a/; a bare file name has no parent and gives the text
            // null/.
            modelDir = new File(path).getParent() + "/";
            live2DModel = Live2DModel.loadModel(opener.openFileStream(modelDir + json.getString("model")));
            modelMatrix = new L2DModelMatrix(live2DModel.getCanvasWidth(), live2DModel.getCanvasHeight());
            // Cleared before refilling so a reload does not keep the previous model's paths.
            pendingTextures.clear();
            JSONArray textures = json.getJSONArray("textures");
            for (int i = 0; i < textures.length(); i++) {
                pendingTextures.add(modelDir + textures.getString(i));
            }
            motionFiles.clear();
            JSONObject motions = json.optJSONObject("motions");
            // The motions object is optional; without it the iterator is null and no groups exist.
            for (Iterator<String> it = motions == null ? null : motions.keys(); it != null && it.hasNext(); ) {
                String group = it.next();
                JSONArray list = motions.getJSONArray(group);
                List<String> files = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    // Each motion entry is an object whose "file" names the motion file.
                    files.add(modelDir + list.getJSONObject(i).getString("file"));
                }
                motionFiles.put(group, files);
            }
            hitAreas.clear();
            JSONArray areas = json.optJSONArray("hit_areas");
            // hit_areas is optional; each entry maps a name to a drawable id, and a repeated name
            // keeps the last id.
            for (int i = 0; areas != null && i < areas.length(); i++) {
                hitAreas.put(areas.getJSONObject(i).getString("name"), areas.getJSONObject(i).getString("id"));
            }
            // Any running motion is dropped so the new model starts idle.
            motion = null;
            motionPriority = 0;
            // Reached only when every part parsed; a failing load leaves the flag as it was.
            initialized = true;
        } catch (JSONException e) {
            // JSON errors are wrapped as IOException, so callers handle one exception type; I/O
            // errors from opening files pass through unwrapped.
            throw new IOException("bad model definition " + path, e);
        } finally {
            updating = false;
        }
    }

    /**
     * Reads the whole stream as UTF-8 lines joined with newlines, then closes it.
     */
    private static String readText(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append('\n');
        }
        reader.close();
        return sb.toString();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isUpdating() {
        return updating;
    }

    public L2DModelMatrix getModelMatrix() {
        return modelMatrix;
    }

    /** The group of the motion that runs, or null. */
    public String getMotionName() {
        // motionName keeps its value after a motion ends, so the null check decides; a motion only
        // ends inside stepMotion, so one past its last frame still counts until the next step.
        return motion == null ? null : motionName;
    }

    public void setDrag(float x, float y) {
        dragX = x;
        dragY = y;
    }

    public void setAccel(float x, float y, float z) {
        // Only the x tilt is kept; y and z are dropped.
        accelX = x;
    }

    /** Starts a random motion of the group. */
    public void startMotion(String group, int priority) {
        List<String> files = motionFiles.get(group);
        if (files != null && !files.isEmpty()) {
            // Picks uniformly among the group's files; an unknown or empty group does nothing.
            startMotion(group, random.nextInt(files.size()), priority);
        }
    }

    /** Starts that motion of the group, unless one of higher or equal priority still runs. */
    public void startMotion(String group, int index, int priority) {
        List<String> files = motionFiles.get(group);
        if (files == null || index < 0 || index >= files.size()) {
            return;
        }
        // Stepping first ends a motion already past its last frame, so it cannot block the new
        // one.
        stepMotion();
        // Equal priority does not interrupt, e.g. a running priority 2 motion rejects another 2
        // but accepts a 3.
        if (motion != null && priority <= motionPriority) {
            return;
        }
        try {
            Map<String, float[]> values = new HashMap<>();
            float fps = 30;
            BufferedReader reader = new BufferedReader(new InputStreamReader(opener.openFileStream(files.get(index)), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // The file holds "$fps=N", "#" comments and "id=v0,v1,..." lines, one value per
                // frame; other lines without "=" are skipped and a repeated id keeps its last
                // line.
                if (line.startsWith("$fps=")) {
                    fps = Float.parseFloat(line.substring(5));
                } else if (!line.isEmpty() && !line.startsWith("#") && line.contains("=")) {
                    String[] frames = line.substring(line.indexOf('=') + 1).split(",");
                    float[] v = new float[frames.length];
                    for (int i = 0; i < frames.length; i++) {
                        v[i] = Float.parseFloat(frames[i].trim());
                    }
                    values.put(line.substring(0, line.indexOf('=')).trim(), v);
                }
            }
            reader.close();
            // Assigned only after the whole file parsed, so a read or number error leaves the
            // running motion untouched.
            motion = values;
            motionFps = fps;
            motionStart = UtSystem.getUserTimeMSec();
            motionPriority = priority;
            motionName = group;
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /** Sets the parameters of the motion's current frame; ends the motion after its last frame. */
    private void stepMotion() {
        if (motion == null) {
            return;
        }
        // Frame index from elapsed time, e.g. 500 ms at 30 fps gives frame 15.
        int frame = (int) ((UtSystem.getUserTimeMSec() - motionStart) * motionFps / 1000);
        boolean running = false;
        for (Map.Entry<String, float[]> e : motion.entrySet()) {
            float[] v = e.getValue();
            // Tracks shorter than the current frame hold their last value.
            live2DModel.setParamFloat(e.getKey(), v[Math.min(frame, v.length - 1)]);
            // The motion runs while any track has frames left, e.g. with 10- and 20-frame tracks
            // frame 15 still runs; a motion with no tracks ends on its first step.
            running |= frame < v.length;
        }
        if (!running) {
            motion = null;
            motionPriority = 0;
        }
    }

    public void update() {
        stepMotion();
        // Set after the motion step, so these five parameters are overwritten by drag and tilt
        // each frame, e.g. dragX 0.5 and accelX 0.2 give ANGLE_X 15 and BODY_ANGLE_X 7.
        live2DModel.setParamFloat("PARAM_ANGLE_X", dragX * 30);
        live2DModel.setParamFloat("PARAM_ANGLE_Y", dragY * 30);
        live2DModel.setParamFloat("PARAM_EYE_BALL_X", dragX);
        live2DModel.setParamFloat("PARAM_EYE_BALL_Y", dragY);
        live2DModel.setParamFloat("PARAM_BODY_ANGLE_X", dragX * 10 + accelX * 10);
    }

    /** Nothing is drawn until the surface has a size; the textures load on the first draw. */
    public void draw(GL10 gl) {
        // The width stays 0 until the viewport is first applied.
        if (viewport.getWidth() == 0) {
            return;
        }
        for (int i = 0; i < pendingTextures.size(); i++) {
            try {
                live2DModel.setTexture(i, resources.loadTexture(gl, pendingTextures.get(i)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        pendingTextures.clear();
        live2DModel.setMatrix(modelMatrix.getArray());
        live2DModel.draw(gl);
    }

    /** Whether (x, y), in view units, falls inside the area's drawable, edges included. */
    public boolean isHit(String area, float x, float y) {
        String id = hitAreas.get(area);
        // Unknown area names and a model not yet loaded both end as no hit.
        float[] bounds = id == null || live2DModel == null ? null : live2DModel.getDrawableBounds(id);
        if (bounds == null) {
            return false;
        }
        // Bounds come as x at indices 0 and 2 and y at 1 and 3, moved into view units by the model
        // matrix.
        float left = modelMatrix.transformX(bounds[0]);
        float right = modelMatrix.transformX(bounds[2]);
        float top = modelMatrix.transformY(bounds[1]);
        float bottom = modelMatrix.transformY(bounds[3]);
        // Min and max make the test hold whichever way the transform orders the edges.
        return Math.min(left, right) <= x && x <= Math.max(left, right)
                && Math.min(top, bottom) <= y && y <= Math.max(top, bottom);
    }
}
