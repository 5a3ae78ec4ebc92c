/*
 * Holds the view, the shared viewport and the list of model controllers, and forwards input to
 * them. loadModel only records an id and raises a flag; update on the GL thread then replaces the
 * list with one freshly loaded model, applies any saved size and position, and starts its "start"
 * motion. createView must run before update, pause, resume, onSurfaceChanged or getViewMatrix,
 * which use the view without a null check. Drag, tilt, tap, flick and shake go to each model in
 * the list.
 */
package com.ralmevio.live2d;

import android.app.Activity;

import com.dallalin.ralmevio.config.AppConfig;
import com.dallalin.ralmevio.util.AppStorage;
import com.dallalin.ralmevio.util.StreamOpener;
import com.dallalin.ralmevio.util.ViewportHelper;

import java.util.ArrayList;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import common.util.DebugLog;
import jp.live2d.framework.L2DModelMatrix;
import jp.live2d.framework.L2DViewMatrix;

/**
 * The models the app shows and their view. A model named by loadModel is read on the GL thread,
 * in the next update.
 */
public class ModelManager {
    /**
     * Every motion started here uses 2, so while one runs, the others started here are refused
     * until it ends.
     */
    static final int PRIORITY_NORMAL = 2;

    private final StreamOpener fileHelper;
    private final AppStorage appStorage;
    private final BackgroundRenderer modelResources;
    /**
     * One viewport shared by the view and each controller; its width decides whether a controller
     * draws.
     */
    private final ViewportHelper viewport = new ViewportHelper();
    private final ArrayList<Live2DModelController> models = new ArrayList<>();
    private ModelView view;
    private String modelName;
    private boolean reloadFlag = false;

    public ModelManager(StreamOpener fileHelper, AppStorage appStorage, BackgroundRenderer modelResources) {
        this.fileHelper = fileHelper;
        this.appStorage = appStorage;
        this.modelResources = modelResources;
    }

    public void loadModel(String id) {
        modelName = id;
        // Two calls before the next update load only the last id.
        reloadFlag = true;
    }

    public String getCurrentModelName() {
        return modelName;
    }

    public Live2DModelController getModel(int i) {
        // Throws when no model is loaded, e.g. before the first update or after a failed load; the
        // adjust setters below rely on model 0.
        return models.get(i);
    }

    public int getModelNum() {
        return models.size();
    }

    public ModelView createView(Activity activity) {
        view = new ModelView(activity);
        view.initialize(this, fileHelper, viewport);
        view.startSensors(activity);
        return view;
    }

    public L2DViewMatrix getViewMatrix() {
        return view.getViewMatrix();
    }

    public void pause() {
        view.onPause();
    }

    public void resume() {
        view.onResume();
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        view.resize(width, height);
    }

    /** Runs each frame on the GL thread: the view's input, then a model load that waits. */
    public void update(GL10 gl) {
        view.update();
        if (!reloadFlag) {
            return;
        }
        reloadFlag = false;
        // The list is emptied before loading, so a failed load leaves no model shown.
        models.clear();
        Live2DModelController model = new Live2DModelController(fileHelper, appStorage, modelResources, viewport);
        try {
            // E.g. id "haru" reads haru/haru.json under the model folder.
            model.loadModel(AppConfig.getModelDir() + modelName + "/" + modelName + ".json");
        } catch (Exception e) {
            DebugLog.log("Load Model Failed: " + modelName);
            e.printStackTrace();
            return;
        }
        // The saved text is "width_centerX_centerY", e.g. "2.0_0.0_0.5" gives width 2 and centre
        // (0, 0.5); fewer than three parts or a non-number throws out of update.
        String param = appStorage.getModelAdjust(modelName);
        if (param != null) {
            String[] values = param.split("_");
            L2DModelMatrix matrix = model.getModelMatrix();
            matrix.setWidth(Float.parseFloat(values[0]));
            matrix.centerX(Float.parseFloat(values[1]));
            matrix.centerY(Float.parseFloat(values[2]));
        }
        models.add(model);
        // Does nothing when the model has no "start" group.
        model.startMotion("start", PRIORITY_NORMAL);
    }

    public void setDrag(float x, float y) {
        for (Live2DModelController model : models) {
            model.setDrag(x, y);
        }
    }

    public void setAccel(float x, float y, float z) {
        for (Live2DModelController model : models) {
            model.setAccel(x, y, z);
        }
    }

    /** Plays the motion of each tap target hit at (x, y), in view units; says whether one was. */
    public boolean tapEvent(float x, float y) {
        boolean hit = false;
        for (Live2DModelController model : models) {
            // Each tap target maps a hit area name to a motion group; when several are hit, only
            // the first one reached starts, since the rest meet the same priority, yet hit is
            // still true.
            for (Map.Entry<String, String> target : AppConfig.getTapTargets().entrySet()) {
                if (model.isHit(target.getKey(), x, y)) {
                    model.startMotion(target.getValue(), PRIORITY_NORMAL);
                    hit = true;
                }
            }
        }
        return hit;
    }

    public void flickEvent(float x, float y) {
        for (Live2DModelController model : models) {
            // Only the "head" area reacts, with the "flick_head" group.
            if (model.isHit("head", x, y)) {
                model.startMotion("flick_head", PRIORITY_NORMAL);
            }
        }
    }

    public void shakeEvent() {
        for (Live2DModelController model : models) {
            model.startMotion("shake", PRIORITY_NORMAL);
        }
    }

    /** The adjust panel's bars: size = p / 200, X = (p / 500 - 1) x 2, Y = (p / 750 - 1) x 4. */
    public void setModelSize(int progress) {
        // E.g. progress 400 gives width 2.
        getModel(0).getModelMatrix().setWidth(progress / 200.0f);
    }

    public void setModelX(int progress) {
        // Progress 0, 500 and 1000 give -2, 0 and 2.
        getModel(0).getModelMatrix().centerX((progress / 500.0f - 1.0f) * 2.0f);
    }

    public void setModelY(int progress) {
        // Progress 0, 750 and 1500 give -4, 0 and 4.
        getModel(0).getModelMatrix().centerY((progress / 750.0f - 1.0f) * 4.0f);
    }
}
