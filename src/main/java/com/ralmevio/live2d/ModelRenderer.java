/*
 * Draws one frame for the Live2D view as a GL renderer: an optional background image first, then
 * every model held by the ModelManager under the shared view matrix, and, on request, copies the
 * finished frame into a Bitmap. onSurfaceCreated builds the background from the configured image,
 * onSurfaceChanged sets the orthographic projection from the view matrix's screen rectangle and
 * records the surface size, and onDrawFrame does the drawing. A capture asked for through
 * requestCapture is only flagged; the next onDrawFrame reads the pixels at the recorded size and
 * passes the Bitmap to the camera manager. setOffset and setBackgroundVisible set fields that the
 * next frame reads.
 */
package com.ralmevio.live2d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;

import com.dallalin.ralmevio.camera.CameraManager;
import com.dallalin.ralmevio.config.AppConfig;
import com.dallalin.ralmevio.config.BackgroundRegistry;
import com.dallalin.ralmevio.util.BackgroundDrawer;
import com.dallalin.ralmevio.util.ScreenUtil;
import com.dallalin.ralmevio.util.StreamOpener;
import com.dallalin.ralmevio.util.ViewportHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.live2d.framework.L2DViewMatrix;

public class ModelRenderer implements GLSurfaceView.Renderer {
    /**
     * Last captured frame; it becomes null if the pixel read threw a GLException.
     */
    Bitmap capturedPicture;
    private Context context;
    private ModelManager modelManager;

    private BackgroundDrawer background;
    private float offsetX = 0f;
    private float offsetY = 0f;
    private boolean backgroundVisible = true;
    /**
     * Set by requestCapture and cleared by onDrawFrame once the frame has been read, so each
     * request yields one capture.
     */
    private boolean capturePending = false;
    private int viewWidth = 0;
    private int viewHeight = 0;

    private ViewportHelper viewport;
    private StreamOpener assetLoader;

    public ModelRenderer(Context context, ModelManager modelManager, StreamOpener assetLoader,
                         ViewportHelper viewport) {
        this.context = context;
        this.modelManager = modelManager;
        this.assetLoader = assetLoader;
        this.viewport = viewport;
    }

    /**
     * Copies a block of the current framebuffer into an ARGB_8888 Bitmap and returns null if
     * glReadPixels throws. The row flip is needed because GL's first row is the bottom of the
     * image while Bitmap's first row is the top; with height 4, source row 0 lands in row 3.
     */
    private Bitmap readPixels(int x, int y, int width, int height, GL10 gl) {
        int[] pixelsBuffer = new int[width * height];
        int[] bitmapBuffer = new int[width * height];
        IntBuffer ib = IntBuffer.wrap(pixelsBuffer);
        ib.position(0);
        Bitmap bitmap = null;
        try {
            gl.glReadPixels(x, y, width, height, GL10.GL_RGBA,
                    GL10.GL_UNSIGNED_BYTE, ib);
            // swap red and blue and flip the rows vertically
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    int pix = pixelsBuffer[i * width + j];
                    // The two shifts exchange bits 16–23 with bits 0–7 and leave alpha and green
                    // in place, so 0xFF112233 becomes 0xFF332211.
                    int pb = (pix >> 16) & 0xff;
                    int pr = (pix << 16) & 0x00ff0000;
                    int pix1 = (pix & 0xff00ff00) | pr | pb;
                    bitmapBuffer[(height - i - 1) * width + j] = pix1;
                }
            }
        } catch (GLException e) {
            return bitmap;
        }
        bitmap = Bitmap.createBitmap(bitmapBuffer, width, height,
                Bitmap.Config.ARGB_8888);
        return bitmap;
    }

    public void requestCapture() {
        capturePending = true;
    }

    /**
     * Only x and y are kept, and the dz argument is ignored.
     */
    public void setOffset(float dx, float dy, float dz) {
        offsetX = dx;
        offsetY = dy;
    }

    public void setBackgroundVisible(boolean visible) {
        backgroundVisible = visible;
    }

    public Bitmap getPicture() {
        return capturedPicture;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        // Lets the manager update its models before any GL state for this frame is set.
        modelManager.update(gl);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glEnable(GL10.GL_BLEND);
        // GL_ONE for the source factor means the drawn colors are expected to be already
        // multiplied by their alpha.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glEnable(GL10.GL_TEXTURE_2D);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        gl.glColor4f(1, 1, 1, 1);
        if (backgroundVisible && background != null) {
            gl.glPushMatrix();
            // Moves the background against the tilt at one tenth of its size, so offsetX 2 shifts
            // it by -0.2 in x, while y follows the tilt in the same direction.
            gl.glTranslatef(-0.1f * offsetX, offsetY * 0.1f, 0);
            background.draw(gl);
            gl.glPopMatrix();
        }

        gl.glPushMatrix();
        // The view matrix is pushed only for the models, so zooming or panning it never moves the
        // background.
        gl.glMultMatrixf(modelManager.getViewMatrix().getArray(), 0);

        for (int i = 0; i < modelManager.getModelNum(); i++) {
            Live2DModelController model = modelManager.getModel(i);
            // Models that are not yet initialized or are still updating are skipped for this frame
            // rather than waited for.
            if (model.isInitialized() && !model.isUpdating()) {
                model.update();
                model.draw(gl);
            }
        }
        gl.glPopMatrix();
        // The read comes after the models are drawn, so the picture holds both background and
        // models at the size recorded in onSurfaceChanged.
        if (capturePending) {
            capturedPicture = readPixels(0, 0, viewWidth, viewHeight, gl);
            capturePending = false;
            CameraManager cam = CameraManager.getInstance(context);
            cam.takePicture(capturedPicture);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        modelManager.onSurfaceChanged(gl, width, height);
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();

        L2DViewMatrix viewMatrix = modelManager.getViewMatrix();
        // Maps the view matrix's screen rectangle onto the viewport, so the projection follows
        // whatever rectangle the manager's view matrix holds after its own onSurfaceChanged.
        gl.glOrthof(viewMatrix.getScreenLeft(), viewMatrix.getScreenRight(),
                viewMatrix.getScreenBottom(), viewMatrix.getScreenTop(),
                0.5F, -0.5F);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glClearColor(0, 0, 0, 0);
        viewport.apply(gl, width, height, 0);

        // Kept for readPixels, which has no other source for the surface size.
        viewWidth = width;
        viewHeight = height;

    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The background is built only if it is visible when the surface is created; turning it on
        // later leaves background null and nothing is drawn.
        if (backgroundVisible) {
            try {
                String backgroundName = AppConfig.getBgName();
                float ratioScreen = ScreenUtil.getAspectRatio();
                float ratioBackground;
                InputStream is;
                Bitmap bitmap;

                // Two streams are opened on the same image: is feeds the drawer's texture and
                // decoded is decoded once just to measure the width-to-height ratio.
                InputStream decoded;
                if (backgroundName.equals("custom")) {
                    String file = AppConfig.getCustomBgPath();
                    is = assetLoader.openFileStream(file);
                    decoded = new FileInputStream(file);
                } else {
                    String file = BackgroundRegistry.backgrounds.get(backgroundName).imagePath;
                    is = assetLoader.openAssetStream(file);
                    decoded = context.getAssets().open(file);
                }
                bitmap = BitmapFactory.decodeStream(decoded);
                decoded.close();

                background = new BackgroundDrawer(gl, is);

                // A 1080×1920 image gives 0.5625.
                ratioBackground = (float) bitmap.getWidth() / (float) bitmap.getHeight();

                float[] posi = background.computeRect(ratioScreen, ratioBackground, 1.05f);

                background.setRect(posi[0], posi[1], posi[2], posi[3]);

                background.setUv(0, 1, 0, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        gl.glClearColor(0, 0, 0, 0);
    }

}
