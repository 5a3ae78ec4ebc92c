/*
 * Robolectric tests of MainActivity's camera mode on a 360 x 640 dp xxhdpi screen, 1080 x 1920
 * pixels, with native graphics so that bitmaps hold real pixels. Before each test the camera
 * manager singleton is cleared and two shadow cameras are registered, back id 0 and front id 1,
 * both offering the same preview and picture sizes. shoot() presses the shutter, draws one frame
 * through a GL stub that reads back opaque white, hands a fixed photo to the manager's picture
 * callback and decodes the newest file in the pictures folder. The tests cover preview start, size
 * choice, the saved composite, rotation per camera, camera switching and release on pause.
 */
package com.dallalin.ralmevio.activity;

import static com.dallalin.ralmevio.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Environment;

import com.dallalin.ralmevio.camera.CameraHelper;
import com.dallalin.ralmevio.camera.CameraManager;
import com.dallalin.ralmevio.camera.CameraView;
import com.dallalin.ralmevio.config.AppConfig;
import com.ralmevio.live2d.ModelView;
import com.ralmevio.live2d.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CameraModeTest {
    private static final int BACK = 0;
    private static final int FRONT = 1;

    /**
     * Clearing CameraManager's static instance gives each test a new manager, and clearing the
     * shadow camera info empties the id table before both cameras are added again.
     */
    @Before
    public void cameras() {
        setField(CameraManager.class, "instance", null);
        ShadowCamera.clearCameraInfo();
        for (int id : new int[]{BACK, FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == BACK ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id);
            Camera.Parameters p = camera.getParameters();
            // Sizes are set through the raw parameter keys so the supported size lists read back
            // as these values; neither list is sorted, so the choice cannot depend on order alone.
            p.set("preview-size-values", "640x480,1920x1080,1280x720");
            p.set("picture-size-values", "1920x1080,640x480,1280x720,2560x1440");
            camera.setParameters(p);
            camera.release();
        }
    }

    /**
     * Reads the manager's private camera field, which is null while no camera is open.
     */
    private static Camera camera(MainActivity activity) {
        return field(CameraManager.getInstance(activity), "camera");
    }

    private static void waitForPreview(MainActivity activity) {
        // Waits, up to waitFor's ten seconds, for a camera to be open and for its shadow to report
        // the preview running.
        waitFor(() -> camera(activity) != null && shadowOf(camera(activity)).isPreviewing());
    }

    /** A 640 x 480 photo, as the camera takes it: red top left, the rest blue. */
    private static byte[] photo() {
        // The red rectangle covers 160 x 120, a quarter of each side; the rotation tests follow
        // where this corner ends up, and quality 100 keeps the colours close to pure.
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(b).drawRect(0, 0, 160, 120, red);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** A GL10 whose frame reads back opaque white: the model covering the whole view. */
    private static GL10 whiteGl() {
        // glReadPixels receives its pixel IntBuffer as the seventh argument, index 6; it is filled
        // to its limit with opaque white. Every other call returns 0, false or null as in
        // TestSupport.gl.
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, m, args) -> {
            if (m.getName().equals("glReadPixels")) {
                IntBuffer buf = (IntBuffer) args[6];
                while (buf.hasRemaining()) {
                    buf.put(0xFFFFFFFF);
                }
            }
            return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
        });
    }

    private static File[] pictures() {
        // Saved photos go to Live2DMoePet under the public Pictures folder; listFiles returns null
        // when that folder does not exist yet, which becomes an empty array.
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Live2DMoePet").listFiles();
        return files == null ? new File[0] : files;
    }

    private static Bitmap shoot(MainActivity activity) throws Exception {
        // Counting files before and after proves that exactly one new picture is saved per shot.
        int before = pictures().length;
        activity.findViewById(R.id.btn_shutter).performClick();
        ModelView view = field(activity, "live2DView");
        GLSurfaceView.Renderer renderer = field(view, "renderer");
        GL10 gl = whiteGl();
        // The frame is sized to the 1080 x 1920 screen and drawn once after the shutter press, so
        // the white read-back exists before the photo reaches the callback.
        renderer.onSurfaceChanged(gl, 1080, 1920);
        renderer.onDrawFrame(gl);
        // The picture callback is taken from the manager's field and called directly with the
        // fixed JPEG, standing in for the shadow camera's delivery.
        Camera.PictureCallback callback = field(CameraManager.getInstance(activity), "pictureCallback");
        callback.onPictureTaken(photo(), camera(activity));
        // Lets the save and the toast posted to the main looper run before the files are counted.
        idle();
        assertEquals(before + 1, pictures().length);
        assertEquals(activity.getString(R.string.camera_save), ShadowToast.getTextOfLatestToast());
        // The newest file by modification time is the one just saved.
        File newest = Arrays.stream(pictures()).max((a, b) -> Long.compare(a.lastModified(), b.lastModified())).get();
        return BitmapFactory.decodeFile(newest.getPath());
    }

    private static boolean isRed(int pixel) {
        // Tolerant thresholds, because JPEG compression shifts colours a little.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    @Test
    public void cameraModeShowsThePreviewAndSavesTheModelOverThePhoto() throws Exception {
        MainActivity activity = startMain(new Intent());
        activity.findViewById(R.id.btnCamera).performClick();
        // 0 is View.VISIBLE: camera mode shows the shutter and the front-camera button.
        assertEquals(0, activity.findViewById(R.id.btn_shutter).getVisibility());
        assertEquals(0, activity.findViewById(R.id.btnCameraFront).getVisibility());
        ModelView view = field(activity, "live2DView");
        // The renderer's background is hidden in camera mode, so the preview shows behind the
        // model.
        assertFalse(field(field(view, "renderer"), "backgroundVisible"));
        waitForPreview(activity);
        Camera camera = camera(activity);
        CameraView cameraView = field(activity, "cameraView");
        assertSame(cameraView.getSurfaceHolder(), shadowOf(camera).getPreviewDisplay());
        // Out of 640x480, 1920x1080 and 1280x720, the 1280 wide size is chosen for both preview
        // and picture, a 16:9 match for the 1080 x 1920 screen.
        assertEquals(1280, camera.getParameters().getPreviewSize().width);
        assertEquals(1280, camera.getParameters().getPictureSize().width);
        assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());
        // Calling onCameraOpened again while the preview runs leaves it running.
        activity.onCameraOpened();
        assertTrue(shadowOf(camera).isPreviewing());

        Bitmap picture = shoot(activity);
        // The turned photo is 480 x 640; the 1080 x 1920 frame scales to 360 x 640, centred.
        assertEquals(480, picture.getWidth());
        assertEquals(640, picture.getHeight());
        // The centre pixel is white, because the model frame read back as white covers the middle
        // of the picture.
        assertTrue(Color.red(picture.getPixel(240, 320)) > 200 && Color.blue(picture.getPixel(240, 320)) > 200
                && Color.green(picture.getPixel(240, 320)) > 200);
        // At x 20 the blue photo shows: the 360 wide model strip is centred in 480, so it spans x
        // 60 to 420.
        assertTrue(Color.blue(picture.getPixel(20, 320)) > 200);

        activity.findViewById(R.id.btnCamera).performClick();
        // Pressing the camera button again releases the camera, brings the background back and
        // hides the shutter (4 is View.INVISIBLE).
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(field(field(view, "renderer"), "backgroundVisible"));
        assertEquals(4, activity.findViewById(R.id.btn_shutter).getVisibility());
    }

    @Test
    public void theFrontCameraIsStoredAndPauseReleasesIt() {
        MainActivity activity = startMain(new Intent());
        activity.findViewById(R.id.btnCamera).performClick();
        waitForPreview(activity);
        Camera back = camera(activity);
        activity.findViewById(R.id.btnCameraFront).performClick();
        // The front choice is stored in AppConfig, and the back camera is released before the
        // front one opens.
        assertTrue(AppConfig.isFrontCamera());
        assertTrue(shadowOf(back).isReleased());
        // The switch is finished when a different camera object, opened by id 1, is previewing.
        waitFor(() -> camera(activity) != null && camera(activity) != back
                && ShadowCamera.getLastOpenedCameraId() == FRONT && shadowOf(camera(activity)).isPreviewing());

        Camera front = camera(activity);
        // Pausing releases the front camera; resuming opens a new camera object, which must then
        // reach previewing.
        activity.onPause();
        assertTrue(shadowOf(front).isReleased());
        activity.onResume();
        waitFor(() -> camera(activity) != null && camera(activity) != front && shadowOf(camera(activity)).isPreviewing());
    }

    @Test
    public void backPhotosTurnRightAndFrontPhotosTurnLeftMirrored() throws Exception {
        MainActivity activity = startMain(new Intent());
        activity.findViewById(R.id.btnCamera).performClick();
        waitForPreview(activity);
        Bitmap back = shoot(activity);
        // The back photo is turned clockwise: a point (x, y) of the 640 x 480 photo moves to (479
        // - y, x), so the red corner lands at x 359 to 479, y 0 to 159, and (470, 10) is red while
        // (10, 10) is not.
        assertTrue(isRed(back.getPixel(470, 10)));
        assertFalse(isRed(back.getPixel(10, 10)));

        activity.findViewById(R.id.btnCameraFront).performClick();
        waitFor(() -> ShadowCamera.getLastOpenedCameraId() == FRONT && camera(activity) != null
                && shadowOf(camera(activity)).isPreviewing());
        Bitmap front = shoot(activity);
        // The front photo is turned the other way and mirrored, which puts the red corner at the
        // bottom right of the 480 x 640 result.
        assertTrue(isRed(front.getPixel(470, 630)));
        assertFalse(isRed(front.getPixel(10, 630)));
    }

    @Test
    public void sizeChoiceMatchesTheRatioOrFallsBackToTheNarrowest() {
        // Reads back the picture sizes set in cameras(): 1920x1080, 640x480, 1280x720 and
        // 2560x1440.
        Camera camera = Camera.open(BACK);
        List<Camera.Size> sizes = new ArrayList<>(camera.getParameters().getSupportedPictureSizes());
        CameraHelper helper = CameraHelper.getInstance();
        // Among the 16:9 sizes, minimum 800 gives 1280 and minimum 1500 gives 1920. For 4:3 only
        // 640x480 matches, so it is chosen although it is below 800. No size has ratio 1.5, so the
        // preview choice falls back to the narrowest, 640.
        assertEquals(1280, helper.findPictureSize(sizes, 16f / 9, 800).width);
        assertEquals(1920, helper.findPictureSize(sizes, 16f / 9, 1500).width);
        assertEquals(640, helper.findPictureSize(sizes, 4f / 3, 800).width);
        assertEquals(640, helper.findPreviewSize(sizes, 1.5f, 800).width);
        camera.release();
    }
}
