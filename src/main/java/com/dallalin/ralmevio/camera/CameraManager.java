/*
 * Keeps one shared Camera and drives it in order. open picks the back camera or the first front
 * one and calls back. startPreview sets sizes, orientation and focus and starts preview on a
 * surface. takePicture shoots while previewing, and release frees the device. The JPEG callback
 * rotates the photo, draws the caller's bitmap over it, saves the result, shows a toast and
 * restarts preview.
 */
package com.dallalin.ralmevio.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.view.SurfaceHolder;

import common.util.BitmapSaver;
import common.util.BitmapUtil;
import common.util.DebugLog;

import com.ralmevio.live2d.R;
import com.dallalin.ralmevio.util.ToastUtil;

import java.io.IOException;
import java.util.List;

/**
 * 相机管理
 *
 */
public class CameraManager {
    /**
     * Created by the first getInstance call; appContext is stored only then, so contexts passed
     * later are ignored.
     */
    private static CameraManager instance;
    private static Context appContext;

    private Camera camera;
    private boolean frontCamera;
    private boolean previewing = false;
    private float previewRatio = -1f;
    private Camera.Parameters parameters;
    /**
     * Overlay set by takePicture just before shooting; the picture callback needs it to be
     * non-null.
     */
    private Bitmap live2dBitmap;

    /** 快门回调*/
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };

    /** 图片回调*/
    Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

        }
    };

    /** 图片回调*/
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Bitmap bitmap = null;
            if(data != null){
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Preview is stopped once the JPEG is decoded and started again at the end of this
                // method, even when no data came.
                CameraManager.this.camera.stopPreview();
                previewing = false;
            }
            if(bitmap != null){
                if(!frontCamera){
                    //旋转90度
                    bitmap = BitmapUtil.rotate(bitmap, 90);
                }else{
                    //这个得特殊处理
                    bitmap = BitmapUtil.rotate(bitmap, -90);
                    // The front photo is turned the other way and flipped horizontally, unlike the
                    // back camera's single 90-degree turn.
                    bitmap = BitmapUtil.flip(bitmap, "h");
                }
                // Gives the overlay width that keeps its aspect ratio at the photo's height: a
                // 1080x1920 photo and a 720x1280 overlay give 1920/1280 = 1.5, times 720 = 1080.
                float scale = ((float) bitmap.getHeight()) / live2dBitmap.getHeight();
                scale *= live2dBitmap.getWidth();

                //这里我们需要将bitmap裁减以适应当前的高宽
                Bitmap cropBitmap = BitmapUtil.scale(live2dBitmap, scale, bitmap.getHeight());
                DebugLog.logValue(cropBitmap.getWidth(), "live2dBitmap.getWidth()");
                DebugLog.logValue(cropBitmap.getHeight(), "live2dBitmap.getHeight()");

                // Centers the overlay horizontally at the top edge; a 1200-wide photo and a
                // 1080-wide overlay give an offset of 60.
                int offset_x = (bitmap.getWidth() - cropBitmap.getWidth()) / 2;
                int offset_y = 0;

                bitmap = BitmapUtil.overlay(bitmap, cropBitmap, offset_x, offset_y);

                BitmapSaver.save(bitmap, 100);
                ToastUtil.show(appContext, appContext.getString(R.string.camera_save));

            }
            CameraManager.this.camera.startPreview();
            previewing = true;
        }
    };

    private CameraManager(){}

    public static synchronized CameraManager getInstance(Context context){
        if(instance == null){
            appContext = context;
            instance = new CameraManager();
        }
        return instance;
    }

    /** 析构，释放资源*/
    public void release(){
        if(camera != null){
            // Nulling camera after release makes takePicture and startPreview skip until open is
            // called again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
            previewRatio = -1f;
            camera.release();
            camera = null;
        }
    }

    /** 开始照相*/
    public void takePicture(Bitmap bitmap){
        // Ignored unless preview is running, which Camera.takePicture needs; the raw callback is
        // passed as null.
        if(previewing && camera != null){
            live2dBitmap = bitmap;
            camera.takePicture(shutterCallback, null, pictureCallback);
        }
    }

    public void startPreview(SurfaceHolder surfaceHolder, float ratio){
        // A running preview is stopped and started again with the new surface and ratio.
        if(previewing){
            camera.stopPreview();
            previewing = false;
        }
        if(camera != null){
            // 设置参数
            parameters = camera.getParameters();
            // 设置相片格式
            parameters.setPictureFormat(ImageFormat.JPEG);

            // 设置照片的大小、预览照片的大小
            CameraHelper.getInstance().printPictureSizes(parameters);
            CameraHelper.getInstance().printPreviewSizes(parameters);

            // Picks the narrowest size at least 800 wide whose width/height is within 0.03 of
            // ratio, else the narrowest size; for ratio 16/9 and sizes 640x480, 1280x720 and
            // 1920x1080 the result is 1280x720.
            Size size = CameraHelper.getInstance().findPictureSize(parameters
                    .getSupportedPictureSizes(), ratio, 800);
            parameters.setPictureSize(size.width, size.height);
            size = CameraHelper.getInstance().findPreviewSize(parameters
                    .getSupportedPreviewSizes(), ratio, 800);
            parameters.setPreviewSize(size.width, size.height);

            // Rotates only the on-screen preview; the JPEG data is unaffected, which is why the
            // picture callback rotates the photo itself.
            camera.setDisplayOrientation(90);

            CameraHelper.getInstance().printFocusModes(parameters);
            List<String> fs = parameters.getSupportedFocusModes();
            // Continuous video focus is preferred, then continuous picture; if neither is
            // supported, the camera keeps its current focus mode.
            if (fs.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (fs.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            //修改预览的大小
            camera.setParameters(parameters);

            try {
                // If setting the display throws, preview is not started and previewing stays
                // false, though previewRatio is still recorded.
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                previewing = true;
            } catch(IOException ex){
                ex.printStackTrace();
            }
            previewRatio = ratio;
            parameters = camera.getParameters();
        }
    }

    public void open(CameraCallback callback, boolean front){
        frontCamera = front;
        // Opening does not release a camera already held, so release should be called before
        // switching cameras.
        if(!frontCamera){
            camera = Camera.open();
            callback.onCameraOpened();
        }else{
            CameraInfo cameraInfo = new CameraInfo();
            int cameraCount = Camera.getNumberOfCameras();
            // A front camera that throws on open is skipped, and the loop tries the next id.
            for (int id = 0; id < cameraCount; id++) {
                Camera.getCameraInfo(id, cameraInfo);
                if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                    try{
                        camera = Camera.open(id);
                        // Runs for the first front camera that opens. If none exists or all fail,
                        // the callback is never called.
                        callback.onCameraOpened();
                        break;
                    }catch(RuntimeException e){
                        e.printStackTrace();
                    }
                }
            }// end for
        }
    }

    public interface CameraCallback {
        void onCameraOpened();
    }
}
