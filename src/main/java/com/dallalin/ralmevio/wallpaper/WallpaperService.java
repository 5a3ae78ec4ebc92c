/*
 * Runs a live wallpaper whose engine holds the state that Live2DRenderer reads: settings flags,
 * asset loader, background renderer, viewport, projection and view matrices, touch tracking and
 * drag target. Touches are mapped from screen pixels into view coordinates, first through the
 * projection and then through the inverse of the view matrix, and become the drag target that the
 * renderer applies each frame. A "wsChangeModel" broadcast stores a new model and background in
 * the settings and raises flags the renderer handles on its next frame. The static fields let
 * other code reach the latest engine and see whether the service is alive.
 */
package com.dallalin.ralmevio.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;

import common.util.DebugLog;

import com.ralmevio.live2d.BackgroundRenderer;
import com.dallalin.ralmevio.config.AppConfig;
import com.dallalin.ralmevio.config.BackgroundListLoader;
import com.dallalin.ralmevio.config.WsConfig;
import com.dallalin.ralmevio.util.AppStorage;
import com.dallalin.ralmevio.util.StreamOpener;
import com.dallalin.ralmevio.util.TouchHelper;
import com.dallalin.ralmevio.util.ViewportHelper;

import jp.live2d.Live2D;
import jp.live2d.framework.L2DMatrix44;
import jp.live2d.framework.L2DTargetPoint;
import jp.live2d.framework.L2DViewMatrix;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

/**
 * Live2D 壁纸
 */
public class WallpaperService extends GLWallpaperService {
    public static boolean running = false;

    /**
     * Only the most recently created engine; each onCreateEngine call replaces it.
     */
    public static LiveEngine engine;

    public WallpaperService(){
        super();
        DebugLog.log("WS Init");
    }

    /**
     * ***********************************************************
     * 壁纸引擎
     * ***********************************************************
     */
    @Override
    public Engine onCreateEngine() {
        engine = new LiveEngine();
        running = true;
        return engine;
    }

    @Override
    public void onDestroy() {
        engine = null;
        running = false;
        super.onDestroy();
    }

    /**
     * ***********************************************************
     * 壁纸引擎
     * ***********************************************************
     */
    public class LiveEngine extends GLEngine {
        Live2DRenderer renderer;
        WsConfig settings;
        BackgroundListLoader backgroundList;
        AppStorage config;
        StreamOpener assetLoader;
        BackgroundRenderer background;
        ViewportHelper viewport;
        L2DMatrix44 projection;
        L2DViewMatrix viewMatrix;
        TouchHelper touchTracker;
        L2DTargetPoint targetPoint;

        public LiveEngine() {
            super();
            DebugLog.log("WS Engine Init");
            Context context = getApplicationContext();
            setTouchEventsEnabled(true);

            // AppConfig holds the custom background's path, also when the app has not run.
            AppConfig.init(context);
            settings = new WsConfig(context);
            backgroundList = new BackgroundListLoader(context);
            config = new AppStorage(context);
            // Namespace for this engine's storage.
            config.namespace = "ws";

            // Runs before the renderer is built, so Live2D is initialised before
            // Live2DModelController is created.
            Live2D.init();
            assetLoader = new StreamOpener(context);
            background = new BackgroundRenderer(assetLoader);

            viewport = new ViewportHelper();
            renderer = new Live2DRenderer(context, this);
            setRenderer(renderer);

            projection = new L2DMatrix44();
            viewMatrix = new L2DViewMatrix();
            // Zoom is kept between 0.8 and 2.0 and the view within -2..2 on both axes.
            viewMatrix.setMaxScale(2.0f);
            viewMatrix.setMinScale(0.8f);
            viewMatrix.setMaxScreenRect(-2.0f, 2.0f, -2.0f, 2.0f);

            touchTracker = new TouchHelper();
            targetPoint = new L2DTargetPoint();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("wsChangeModel");
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            // Registered on the service context; release unregisters it.
            registerReceiver(receiver, intentFilter);
        }

        public L2DViewMatrix getViewMatrix(){
            return viewMatrix;
        }

        /**
         * Example with width 1080: the projection maps x 1080 to (1080 - 540) * 2 / 1080 = 1.0,
         * and the view matrix's inverse then turns that into model space.
         */
        public float toViewX(float x){
            float cx = projection.transformX(x);
            return viewMatrix.invertTransformX(cx);
        }

        public float toViewY(float y){
            float cy = projection.transformY(y);
            return  viewMatrix.invertTransformY(cy);
        }

        public void updateDrag(){
            targetPoint.update();
            renderer.modelController.setDrag(targetPoint.getX(), targetPoint.getY());
        }

        public void updateProjection(int width, int height){
            // Height-to-width ratio; 1080x1920 gives about 1.78, so y spans -1.78..1.78 while x
            // spans -1..1.
            float r = (float)height / width;
            viewMatrix.setScreenRect(-1.0f, 1.0f, -r, r);

            float left = -1.0f;
            float right = 1.0f;
            float screenH = Math.abs(left - right);
            projection.identity();
            projection.multTranslate(-width * 0.5f, -height * 0.5f);
            // Both axes scale by width so pixels stay square; the negative y scale flips
            // screen-down into view-down.
            projection.multScale(screenH / width, -screenH / width);
        }

        // 重置推拽目标
        public void resetTarget(){
            // Called on finger up so the drag target returns to the centre.
            targetPoint.set(0, 0);
        }

        // 有手指按下
        public void touchDown(float x, float y){
            touchTracker.touchBegan(x, y);

            float modelX = toViewX(touchTracker.getX());
            float modelY = toViewY(touchTracker.getY());

            targetPoint.set(modelX, modelY);
        }

        // 手指移动
        public void touchMove(float x, float y){
            touchTracker.touchMoved(x, y);

            float modelX = toViewX(touchTracker.getX());
            float modelY = toViewY(touchTracker.getY());

            targetPoint.set(modelX, modelY);

            // Once a single finger travels more than 100 units, flick is disabled for this touch.
            if (touchTracker.isSingleTouch() && touchTracker.isFlickAvailable() && touchTracker.getFlickDistance() > 100.0f){
                touchTracker.disableFlick();
            }
        }

        private BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("wsChangeModel")){
                    DebugLog.log("WS onReceive -> Change Model & Bg");
                    String modelId = intent.getStringExtra("modelID").toString();
                    settings.modelId = modelId;
                    // Both model and background are replaced together, so the broadcast must carry
                    // both "modelID" and "bgName" extras.
                    settings.modelChanged = true;
                    String bg = intent.getStringExtra("bgName").toString();
                    settings.bgName = bg;
                    settings.bgChanged = true;
                } else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
                    DebugLog.log("WS Screen On -> Start Motion");
                } else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)){
                    DebugLog.log("WS User Present -> Start Motion");
                }
            }
        };

        // 释放资源
        public void release(){
            DebugLog.log("WS Clear");
            unregisterReceiver(receiver);
            config.release();
        }

        @Override
        public void onDestroy(){
            // The renderer's release already calls this engine's release, so exactly one of these
            // branches releases the engine.
            if(renderer != null){
                renderer.release();
            } else {
                release();
            }
            renderer = null;
            super.onDestroy();
        }

        @Override
        public void onPause(){
            DebugLog.log("WS onPause");
            super.onPause();
        }

        @Override
        public void onResume(){
            DebugLog.log("WS onResume");
            super.onResume();
        }

        // 触摸处理
        @Override
        public void onTouchEvent(MotionEvent event){
            // getAction is compared unmasked, so multi-pointer actions such as ACTION_POINTER_DOWN
            // fall through to default.
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    if(event.getPointerCount() == 1){
                        float x = event.getX();
                        float y = event.getY();
                        touchDown(x, y);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    int n = event.getPointerCount();
                    if(n == 1){
                        float x = event.getX();
                        float y = event.getY();
                        touchMove(x, y);
                    } else if(n == 2){
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    resetTarget();
                    break;

                default:
                    break;
            }
            // Every event also reaches the gesture detector, which is how taps get to
            // onSingleTapConfirmed.
            renderer.gestureDetector.onTouchEvent(event);
        }
    }
}
