/*
 * Renders the live wallpaper with OpenGL ES 1: each frame applies any model or background change
 * flagged in engine.settings, updates the drag target, then draws the background and the Live2D
 * model under the engine's view matrix. Loading a model also restores that model's saved size and
 * position and starts a timer for random motions. An observer on the SMS content URI and a gesture
 * listener for confirmed taps start further motions. The engine's broadcast receiver raises the
 * change flags and this class clears them once handled. release unregisters the observer, stops
 * the timer and releases the engine.
 */
package com.dallalin.ralmevio.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;

import common.util.DebugLog;

import com.ralmevio.live2d.Live2DModelController;
import com.dallalin.ralmevio.config.AppConfig;
import com.dallalin.ralmevio.util.BackgroundDrawer;
import com.dallalin.ralmevio.util.ScreenUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.live2d.framework.L2DViewMatrix;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class Live2DRenderer implements GLWallpaperService.Renderer {
    Context context;
    public Live2DModelController modelController; // Live2D控制器
    /**
     * Its TimerTask runs on the Timer's own thread, not the GL thread.
     */
    private Timer motionTimer; // 动作循环
    private String modelName = ""; // 模型名称
    BackgroundDrawer bgSprite;

    private WallpaperService.LiveEngine engine;
    GestureDetector gestureDetector;

    private Uri smsUri = Uri.parse("content://sms/");
    private SmsObserver observer;
    /**
     * Empty Handler bound to the constructing thread's Looper; SmsObserver callbacks are delivered
     * there.
     */
    public Handler handler = new Handler() {};
    PowerManager powerManager;

    public Live2DRenderer(Context context, WallpaperService.LiveEngine engine){
        super();
        DebugLog.log("WS Renderer Init");

        this.context = context;
        this.engine = engine;
        // The controller shares the engine's asset loader, storage, background renderer and
        // viewport.
        this.modelController = new Live2DModelController(
                engine.assetLoader, engine.config, engine.background, engine.viewport
        );
        this.gestureDetector = new GestureDetector(this.context, gestureListener);
        this.observer = new SmsObserver(context, handler);
        context.getContentResolver().registerContentObserver(smsUri, true, observer);
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        ScreenUtil.init(context);
    }

    /**
     * Also calls the engine's release, which unregisters its receiver and releases its storage.
     */
    public void release(){
        context.getContentResolver().unregisterContentObserver(observer);
        if(motionTimer != null) {
            motionTimer.cancel();
        }
        this.engine.release();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

        // 背景也在下一帧更换
        if(engine.settings.bgChanged) {
            onSurfaceCreated(gl, null);
        }

        // 推拽更新
        engine.updateDrag();

        engine.background.draw(gl);

        // 根据预设更改模型
        if(engine.settings.modelChanged) {
            modelName = engine.settings.modelId;
            // Example: modelId "haru" gives getModelDir() + "haru/haru.json".
            String path = engine.settings.getModelDir() + modelName + "/" + modelName + ".json";

            try {
                DebugLog.logValue(path, "WS Load Model JSON");
                modelController.loadModel(path);
                modelController.startMotion("start", 2);

                // 模型调节
                String adjustName = "modelAdjust_" + modelName;
                SharedPreferences prefs = context.getSharedPreferences(adjustName, Context.MODE_PRIVATE);
                // Stored as "width_centerX_centerY"; for example "2.0_0.1_-0.2" sets width 2.0 and
                // centre (0.1, -0.2). A malformed value throws into the catch below.
                String param = prefs.getString("modelAdjustParam", "null");
                if(param != "null") {
                    String paramStrs[] = param.split("_");
                    float paramf[] = new float[3];
                    for (int j = 0; j < 3; j++) {
                        paramf[j] = Float.parseFloat(paramStrs[j]);
                    }
                    modelController.getModelMatrix().setWidth(paramf[0]);
                    modelController.getModelMatrix().centerX(paramf[1]);
                    modelController.getModelMatrix().centerY(paramf[2]);
                }

                // 换模型时停掉上一个定时器
                if(motionTimer != null) {
                    motionTimer.cancel();
                }
                motionTimer = new Timer(); // 启动“随机动作”
                // First run after 10 seconds, then every 45 seconds at a fixed rate.
                motionTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        boolean isScreenOn = powerManager.isScreenOn();

                        // 屏幕锁屏时不执行随机动作
                        if(isScreenOn) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            // Read on every tick, so toggling the preference takes effect without
                            // reloading the model.
                            if (prefs.getBoolean("isTimerModelRandomMotion", false)) {
                                modelController.startMotion("random", 2);
                            }
                        }
                    }
                }, 10000L, 45000L);
            } catch (Exception err) {
                DebugLog.log("WS Load Model Failed");
                err.printStackTrace();
            }
            // Cleared even when loading failed, so a broken model is not retried on every frame.
            engine.settings.modelChanged = false;
        }

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glEnable(GL10.GL_BLEND);

        // 纹理
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        gl.glColor4f(1, 1, 1, 1);

        gl.glPushMatrix();
        // Background sprite and model share this view matrix, so both follow the same scale and
        // translation.
        gl.glMultMatrixf(engine.getViewMatrix().getArray(), 0);

        if(bgSprite != null) {
            gl.glPushMatrix();
            bgSprite.draw(gl);
            gl.glPopMatrix();
        }

        // 绘制模型
        if(modelController.isInitialized() && !modelController.isUpdating()) {
            modelController.update();
            modelController.draw(gl);
        }
        gl.glPopMatrix();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Runs first so the view matrix's screen rectangle is set before glOrthof reads it; for
        // 1080x1920 the ortho box is x -1..1 and y about -1.78..1.78.
        engine.updateProjection(width, height);

        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        L2DViewMatrix matrix = engine.getViewMatrix();
        gl.glOrthof(
                matrix.getScreenLeft(),
                matrix.getScreenRight(),
                matrix.getScreenBottom(),
                matrix.getScreenTop(),
                0.5f,
                -0.5f
        );
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // Transparent black clear colour.
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        engine.viewport.apply(gl, width, height, 0);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        DebugLog.log("WS Surface Created");

        InputStream inputStream = null;

        try {
            // Does nothing unless a background change is pending.
            if(this.engine.settings.bgChanged) { // 背景
                String bgName = engine.settings.bgName;

                float deviceRatio = ScreenUtil.getAspectRatio(); // 屏幕比例
                float imgRatio = 0.f; // 图像宽高比
                Bitmap bgImg;
                InputStream imgStream;

                // The name "custom" loads the user's image from AppConfig's path; any other name
                // is looked up in the background list and read from assets.
                if(!bgName.equals("custom")) {
                    String bgPath = engine.backgroundList.backgrounds.get(bgName).imagePath;
                    // The image is opened twice: this stream feeds the BackgroundDrawer texture,
                    // while imgStream is decoded only for its dimensions.
                    inputStream = this.engine.assetLoader.openStream(bgPath);
                    imgStream = context.getAssets().open(bgPath);
                } else {
                    String customImgPath = AppConfig.getCustomBgPath();
                    inputStream = this.engine.assetLoader.openFileStream(customImgPath);
                    imgStream = new FileInputStream(customImgPath);
                }
                bgImg = BitmapFactory.decodeStream(imgStream);
                imgStream.close();

                bgSprite = new BackgroundDrawer(gl, inputStream);
                // Example: a 1080x1920 image gives 1080 / 1920 = 0.5625.
                imgRatio = (float) bgImg.getWidth() / bgImg.getHeight();

                float tmpRect[] = bgSprite.computeRect(deviceRatio, imgRatio, 1.0f);
                bgSprite.setRect(tmpRect[0], tmpRect[1], tmpRect[2], tmpRect[3]);
                bgSprite.setUv(0.f, 1.0f, 0.f, 1.f);

                // Cleared only on success; after an IOException the flag stays set and onDrawFrame
                // tries again on the next frame.
                this.engine.settings.bgChanged = false; // 恢复状态
            }
        } catch(IOException ex) {
            ex.printStackTrace();
        }
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown keeps the detector tracking the gesture so it can report
            // taps.
            super.onDown(e);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e){
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            float modelX, modelY;
            try {
                // Uses the last position recorded by the engine's touch tracker rather than the
                // event, mapped into model coordinates.
                modelX = engine.toViewX(engine.touchTracker.getX());
                modelY = engine.toViewY(engine.touchTracker.getY());

                // 点击模型
                Map<String, String> tapTargets = AppConfig.getTapTargets();
                Set<Map.Entry<String, String>> entrySet = tapTargets.entrySet();
                // Every hit area that contains the point starts its motion, so overlapping areas
                // start several motions in map order.
                for (Map.Entry<String, String> entry : entrySet) {
                    String hitName = entry.getKey();
                    String motionName = entry.getValue();
                    if (modelController.isHit(hitName, modelX, modelY)) {
                        modelController.startMotion(motionName, 2);
                    }
                }
            } catch (Exception err){
            }
            // Always true, whatever the superclass returns.
            return true | super.onSingleTapUp(e);
        }

        // 点击两下
        @Override
        public boolean onDoubleTap(MotionEvent e){
            return super.onDoubleTap(e);
        }
    };

    // 短信
    class SmsObserver extends ContentObserver {
        public SmsObserver(Context context, Handler handler){
            // The context argument is unused; onChange reads the outer renderer's context.
            super(handler);
        }

        @Override
        public void onChange(boolean changeObj){
            super.onChange(changeObj);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean isNewMsg = prefs.getBoolean("isNewMsg", false);
            // The "isNewMsg" preference gates whether an SMS change plays the "new_msg" motion.
            if(isNewMsg){
                modelController.startMotion("new_msg", 0, 2);
            }
        }
    }
}
