/*
 * Supplies a transparent SurfaceView whose SurfaceHolder is handed out by getSurfaceHolder for a
 * camera preview. It registers itself for surface callbacks but leaves them empty.
 */
package com.dallalin.ralmevio.camera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 相机拍摄时需要传入SurfaceHolder
 *
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback{

    Context context;
    SurfaceHolder holder;

    public CameraView(Context context) {
        super(context);
        this.context = context;
        holder = getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Push-buffer surfaces are needed for camera preview before Honeycomb; later versions
            // set this type automatically.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        holder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int form, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    public SurfaceHolder getSurfaceHolder(){
        return holder;
    }
}
