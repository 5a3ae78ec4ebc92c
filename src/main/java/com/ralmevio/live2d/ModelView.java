/*
 * Hosts the Live2D scene in a translucent GLSurfaceView drawn by ModelRenderer and turns touch and
 * tilt input into model events. Touch positions pass through the projection matrix built in resize
 * and then the inverse of the view matrix, landing in model space, where they set the target
 * point, trigger flicks and taps, or in two-finger mode scale and center the first model.
 * initialize must run before any touch, resize or update call because it creates the renderer,
 * both matrices, the touch helper and the target point; startSensors must run before update, which
 * reads the tilt sensor on every call. update hands the target point and orientation to the
 * manager and the renderer.
 */
package com.ralmevio.live2d;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import common.util.DebugLog;

import com.dallalin.ralmevio.config.AppConfig;
import com.dallalin.ralmevio.util.StreamOpener;
import com.dallalin.ralmevio.util.TiltSensor;
import com.dallalin.ralmevio.util.ToastUtil;
import com.dallalin.ralmevio.util.TouchHelper;
import com.dallalin.ralmevio.util.ViewportHelper;
import com.dallalin.ralmevio.wallpaper.WallpaperService;

import jp.live2d.framework.L2DMatrix44;
import jp.live2d.framework.L2DModelMatrix;
import jp.live2d.framework.L2DTargetPoint;
import jp.live2d.framework.L2DViewMatrix;

public class ModelView extends GLSurfaceView {

    private ModelRenderer renderer;
    private ModelManager modelManager;
    Context context;
    GestureDetector gestureDetector;
    private L2DViewMatrix viewMatrix;
    /**
     * Maps screen pixels into the normalized space whose x runs from -1 to 1 across the view
     * width.
     */
    private L2DMatrix44 projectionMatrix;
    private TiltSensor accelerometerHelper;
    private TouchHelper touchState;
    private L2DTargetPoint targetPoint;

    /**
     * Asks for an 8-bit RGBA surface with a 16-bit depth buffer, a translucent holder and a place
     * on top, so transparent pixels show whatever lies behind the view.
     */
    public ModelView(Context context) {
        super(context);
        setFocusable(true);
        this.context = context;
        setPreserveEGLContextOnPause(true);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);
        setZOrderMediaOverlay(true);
    }

    /**
     * Pixel x to normalized x by the projection, then undoes the view matrix's zoom and pan to
     * reach model space.
     */
    private float screenToModelX(float x) {
        return viewMatrix.invertTransformX(projectionMatrix.transformX(x));
    }

    private float screenToModelY(float y) {
        return viewMatrix.invertTransformY(projectionMatrix.transformY(y));
    }

    public void requestCapture() {
        renderer.requestCapture();
    }

    public void onTouchBegan(float x, float y) {
        if (DebugFlags.logTouch) {
            Log.v("LAppView", "touchesBegan x:" + x + " y:" + y);
        }
        touchState.touchBegan(x, y);

        float modelX = screenToModelX(touchState.getX());
        float modelY = screenToModelY(touchState.getY());

        targetPoint.set(modelX, modelY);
    }

    public void onTwoTouchBegan(float pressedX1, float pressedY1, float pressedX2, float pressedY2) {
        if (DebugFlags.logTouch) {
            Log.v("LAppView", "touchesBegan x1:" + pressedX1 + " y1:" + pressedY1 + " x2:" + pressedX2 + " y2:" + pressedY2);
        }
        touchState.twoTouchBegan(pressedX1, pressedY1, pressedX2, pressedY2);

        float modelX = screenToModelX(touchState.getX());
        float modelY = screenToModelY(touchState.getY());

        targetPoint.set(modelX, modelY);
    }

    /**
     * For 1080×1920 the ratio is about 1.778, so the screen rectangle spans -1..1 in x and
     * -1.778..1.778 in y; the projection subtracts 540 and 960 and scales by 2/1080 with y
     * negated, so pixel (0, 0) maps to (-1, 1.778) and the center maps to (0, 0).
     */
    public void resize(int width, int height) {
        float ratio = (float) height / width;
        float left = -1;
        float right = 1;
        float bottom = -ratio;
        float top = ratio;
        viewMatrix.setScreenRect(left, right, bottom, top);
        float xScale = Math.abs(left - right);
        projectionMatrix.identity();
        projectionMatrix.multTranslate(-width / 2.0f, -height / 2.0f);
        // 幅に合わせるように拡縮
        float w = xScale / width;
        projectionMatrix.multScale(w, -w);
    }

    /**
     * Must precede the first update call, which dereferences the helper without a null check.
     */
    public void startSensors(Activity activity) {
        accelerometerHelper = new TiltSensor(activity);
    }

    /**
     * setRenderer may be called only once on a GLSurfaceView, so this method must run once per
     * view.
     */
    public void initialize(ModelManager modelManager, StreamOpener assetLoader, ViewportHelper viewport) {
        this.modelManager = modelManager;
        renderer = new ModelRenderer(context, modelManager, assetLoader, viewport);

        setRenderer(renderer);
        gestureDetector = new GestureDetector(getContext(), gestureListener);

        projectionMatrix = new L2DMatrix44();
        viewMatrix = new L2DViewMatrix();
        // Zoom is clamped between 0.8 and 2 and panning to a -2..2 square.
        viewMatrix.setMaxScale(2);
        viewMatrix.setMinScale(0.8f);
        viewMatrix.setMaxScreenRect(-2, 2, -2, 2);
        touchState = new TouchHelper();
        targetPoint = new L2DTargetPoint();
    }

    public void setBackgroundVisible(boolean visible) {
        renderer.setBackgroundVisible(visible);
    }

    /**
     * Called per frame by its owner; steps the target point and passes its position to the manager
     * as the drag input.
     */
    public void update() {
        targetPoint.update();
        modelManager.setDrag(targetPoint.getX(), targetPoint.getY());

        accelerometerHelper.updateOrientation();
        float acc = accelerometerHelper.getTilt();
        // Above a tilt of 1.5 a shake fires and the tilt is reset, so the same motion does not
        // fire again on the next call.
        if (acc > 1.5f) {
            if (DebugFlags.logAccel) {
                Log.d("LAppView", "shake event");
            }
            modelManager.shakeEvent();
            accelerometerHelper.resetTilt();
        }
        modelManager.setAccel(accelerometerHelper.getOrientationX(),
                accelerometerHelper.getOrientationY(),
                accelerometerHelper.getOrientationZ());
        // The same orientation drives the background parallax; the renderer drops the z value.
        renderer.setOffset(accelerometerHelper.getOrientationX(),
                accelerometerHelper.getOrientationY(),
                accelerometerHelper.getOrientationZ());
    }

    public void onTouchMoved(float x, float y) {
        if (DebugFlags.logTouch) {
            Log.v("LAppView", "touchesMovedx:" + x + " y:" + y);
        }
        touchState.touchMoved(x, y);
        float modelX = screenToModelX(touchState.getX());
        float modelY = screenToModelY(touchState.getY());

        targetPoint.set(modelX, modelY);

        // A flick fires only for a single finger and at most once per gesture, because
        // disableFlick runs right after it; it reports the start point, not the current one.
        if (touchState.isSingleTouch() && touchState.isFlickAvailable()) {
            float distance = touchState.getFlickDistance();

            if (distance > 100) {
                float xTap = screenToModelX(touchState.getStartX());
                float yTap = screenToModelY(touchState.getStartY());

                modelManager.flickEvent(xTap, yTap);
                touchState.disableFlick();
            }
        }
    }

    public void onTwoTouchMoved(float x1, float y1, float x2, float y2) {
        touchState.twoTouchMoved(x1, y1, x2, y2);

        // dx and dy are only logged; the scaling below uses the center and scale alone.
        float dx = touchState.getDeltaX() * projectionMatrix.getScaleX();
        float dy = touchState.getDeltaY() * projectionMatrix.getScaleY();
        float cx = projectionMatrix.transformX(touchState.getCenterX()) * touchState.getScale();
        float cy = projectionMatrix.transformY(touchState.getCenterY()) * touchState.getScale();
        float scale = touchState.getScale();

        DebugLog.logValue(Float.toString(dx), "dx");
        DebugLog.logValue(Float.toString(dy), "dy");
        DebugLog.logValue(Float.toString(cx), "cx");
        DebugLog.logValue(Float.toString(cy), "cy");
        DebugLog.logValue(Float.toString(scale), "scale");

        // Two-finger scaling always changes model 0: its width becomes its base width times the
        // gesture scale, and it is centered on the scaled finger midpoint.
        L2DModelMatrix modelMatrix = modelManager.getModel(0).getModelMatrix();
        modelMatrix.setWidth(modelMatrix.modelWidth * scale);
        modelMatrix.centerX(cx);
        modelMatrix.centerY(cy);
        float modelX = screenToModelX(touchState.getX());
        float modelY = screenToModelY(touchState.getY());

        targetPoint.set(modelX, modelY);
    }

    /**
     * Resetting the target to (0, 0) releases the drag so the model turns back to its neutral
     * pose; in two-finger mode a hint toast is shown.
     */
    public void onTouchEnded() {
        targetPoint.set(0, 0);
        if (AppConfig.isTwoFingerMode()) {
            ToastUtil.show(context, "在侧边菜单中保存，并退出双指模式");
        }
    }

    public Bitmap getPicture() {
        return renderer.getPicture();
    }

    public L2DViewMatrix getViewMatrix() {
        return viewMatrix;
    }

    @Override
    public void onPause() {
        // Sensors are unregistered while paused; the helper is null if startSensors was never
        // called.
        super.onPause();
        DebugLog.log("AppView onPause");

        if (accelerometerHelper != null) {
            if (DebugFlags.logAccel) {
                Log.d("LAppView", "stop accelHelper");

            }
            accelerometerHelper.unregisterSensors();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.log("AppView onResume");

        if (accelerometerHelper != null) {
            if (DebugFlags.logAccel) {
                Log.d("LAppView", "start accelHelper");

            }
            accelerometerHelper.registerSensors();
        }

        // While this view is resumed, the running live wallpaper engine is paused.
        if (WallpaperService.running) {
            WallpaperService.engine.onPause();
        }
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            super.onDown(e);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Uses the touch helper's last stored position instead of the event's coordinates; the
            // non-short-circuit | still runs the base handler.
            float modelX = screenToModelX(touchState.getX());
            float modelY = screenToModelY(touchState.getY());
            return modelManager.tapEvent(modelX, modelY) | super.onSingleTapUp(e);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean needRefresh = false;
        // The action is masked, so a second finger's down starts the two-finger gesture. Secondary-
        // pointer up events match no case and reach only the gesture detector.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                needRefresh = true;
                final int fc = event.getPointerCount();
                // Pointer counts other than 1 or 2 are ignored, and two pointers act only in
                // two-finger mode.
                if (fc == 1) {
                    onTouchBegan(event.getX(), event.getY());
                } else if (fc == 2) {
                    if (AppConfig.isTwoFingerMode()) {
                        onTwoTouchBegan(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                final int c = event.getPointerCount();
                if (c == 1) {
                    onTouchMoved(event.getX(), event.getY());
                } else if (c == 2) {
                    if (AppConfig.isTwoFingerMode()) {
                        onTwoTouchMoved(event.getX(0), event.getY(0),
                                event.getX(1), event.getY(1));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                onTouchEnded();
                break;
        }
        // The non-short-circuit | always passes the event to the gesture detector, even when
        // needRefresh is already true, so taps and double taps are still detected.
        return needRefresh | gestureDetector.onTouchEvent(event);
    }

}
