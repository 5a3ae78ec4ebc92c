/*
 * Robolectric tests of MainActivity: the permission round trip, first-start setup of the default
 * model 8, drawing with a stored adjustment, model and background extras, touch and shake motions,
 * the right-side menu, two-finger resizing and the adjust panel. frame() drives the renderer's
 * three callbacks by hand with a do-nothing GL10 and returns the first loaded model, or null when
 * none is loaded. Most tests start through TestSupport.startMain with permissions granted; the
 * first two build the activity without them to reach the permission screen. Adjustments are stored
 * per model in the preferences file modelAdjust_<id> as size_x_y.
 */
package com.dallalin.ralmevio.activity;

import static com.dallalin.ralmevio.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallalin.ralmevio.config.AppConfig;
import com.dallalin.ralmevio.util.TiltSensor;
import com.ralmevio.live2d.Live2DModelController;
import com.ralmevio.live2d.ModelManager;
import com.ralmevio.live2d.ModelView;
import com.ralmevio.live2d.R;

import java.io.File;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.live2d.framework.L2DModelMatrix;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A fresh do-nothing GL10 for each test instance.
     */
    private final GL10 gl = gl();

    /** Drives the renderer as the GL thread would: surface, size, then one frame. */
    private static Live2DModelController frame(MainActivity activity, GL10 gl) {
        ModelView view = field(activity, "live2DView");
        android.opengl.GLSurfaceView.Renderer renderer = field(view, "renderer");
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 1080, 1920);
        renderer.onDrawFrame(gl);
        // The model is read from the activity's ModelManager after the frame; a manager holding no
        // models gives null.
        ModelManager manager = field(activity, "modelManager");
        return manager.getModelNum() == 0 ? null : manager.getModel(0);
    }

    private static void touch(ModelView view, int action, float x, float y) {
        // Down time and meta state are 0; only the action and position matter to the view.
        view.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Lets the running motion end. */
    private static void afterMotion() {
        // Advances the main looper through two seconds of fake time, running the tasks due in that
        // span.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void permissionScreenGrantsThenInitRuns() {
        // No permissions are granted here, so setup starts PermissionsActivity and modelManager
        // stays null until a result comes back.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent asked = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), asked.getComponent().getClassName());
        assertNull(field(main.get(), "modelManager"));

        ActivityController<PermissionsActivity> screen = Robolectric.buildActivity(PermissionsActivity.class, asked).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions());
        // A new int array is all 0, which is PERMISSION_GRANTED for every permission.
        int[] granted = new int[permissions().length];
        screen.get().onRequestPermissionsResult(0, permissions(), granted);
        assertTrue(screen.get().isFinishing());
        // The screen finishes with RESULT_CANCELED even when everything is granted; the next lines
        // show MainActivity treating that code as permission to initialise.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());

        shadowOf(main.get()).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertNotNull(field(main.get(), "modelManager"));
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void deniedPermissionAsksForSettingsAndDecliningEndsTheApp() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent asked = shadowOf(main.get()).getNextStartedActivity();
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class, asked).setup().get();
        int[] results = new int[permissions().length];
        // Denying only the permission at index 2 is enough to bring up the settings dialog.
        results[2] = PackageManager.PERMISSION_DENIED;
        screen.onRequestPermissionsResult(0, permissions(), results);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Declining the dialog ends the screen with EXE_FAILED, and MainActivity finishes on
        // receiving that code.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(PermissionsActivity.EXE_FAILED, shadowOf(screen).getResultCode());

        shadowOf(main.get()).receiveResult(asked, PermissionsActivity.EXE_FAILED, null);
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void firstStartRecordsAndUnpacksTheDefaultModelOnce() {
        startMain(new Intent());
        // At least one of AppConfig.isFirstStart() and the stored isFirstStart flag (read with a
        // default of true) must be false after the first start.
        assertFalse(AppConfig.isFirstStart() && RuntimeEnvironment.getApplication()
                .getSharedPreferences("config", 0).getBoolean("isFirstStart", true));
        assertTrue(new File(AppConfig.getModelDir() + "8/8.json").isFile());
        // A second start must not insert the default model again: the model table holds exactly
        // one row, with modelID 8.
        startMain(new Intent());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppConfig.getDatabasePath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT modelID FROM model", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(8, c.getInt(0));
        db.close();
    }

    @Test
    public void aDefaultModelThatCannotBeUnpackedIsReported() throws Exception {
        // A plain file is created where the model folder goes, so the default model cannot be
        // unpacked and the failure toast is expected.
        File models = new File(android.os.Environment.getExternalStorageDirectory(), "Android/data/com.dallalin.ralmevio/Model");
        models.getParentFile().mkdirs();
        assertTrue(models.createNewFile());
        startMain(new Intent());
        // Runs the posted toast before checking for it.
        idle();
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("模型解压失败"));
    }

    @Test
    public void showsTheModelWithItsAdjustmentOverTheBackground() {
        MainActivity activity = startMain(new Intent());
        // Written after start but before the first frame, so frame() loads the model with width
        // 1.5 and centre (0.2, -0.4).
        RuntimeEnvironment.getApplication().getSharedPreferences("modelAdjust_8", 0).edit()
                .putString("modelAdjustParam", "1.5_0.2_-0.4").commit();
        Live2DModelController model = frame(activity, gl);
        ModelView view = field(activity, "live2DView");
        assertNotNull(field(field(view, "renderer"), "background"));
        assertTrue(model.isInitialized());
        // The model's first motion is the one named start.
        assertEquals("start", model.getMotionName());
        L2DModelMatrix m = model.getModelMatrix();
        assertEquals(1.5f, m.modelWidth, 1e-6);
        assertEquals(0.2f, m.modelCenterX, 1e-6);
        assertEquals(-0.4f, m.modelCenterY, 1e-6);
    }

    @Test
    public void extrasSwitchModelAndBackground() throws Exception {
        startMain(new Intent());
        // The first start sets up the app; model 12 is then installed from the renamed default
        // package before the second start passes it as an extra.
        installModel("12");
        MainActivity activity = startMain(new Intent().putExtra("modelID", "12").putExtra("bgName", "sky_bg"));
        assertEquals("sky_bg", AppConfig.getBgName());
        Live2DModelController model = frame(activity, gl);
        ModelManager manager = field(activity, "modelManager");
        assertEquals("12", manager.getCurrentModelName());
        assertTrue(model.isInitialized());
        // The model chosen through the extra is kept as appModelID in the config preferences.
        assertEquals("12", RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).getString("appModelID", ""));
    }

    @Test
    public void tapFlickAndShakePlayTheirMotions() {
        MainActivity activity = startMain(new Intent());
        Live2DModelController model = frame(activity, gl);
        ModelView view = field(activity, "live2DView");
        // Lets the start motion end; the extra frame then clears its name, so the motion name is
        // null.
        afterMotion();

        android.opengl.GLSurfaceView.Renderer renderer = field(view, "renderer");
        renderer.onDrawFrame(gl);
        assertNull(model.getMotionName());

        // (540, 1850) near the bottom is outside every hit area, so no motion starts within 500
        // ms.
        touch(view, MotionEvent.ACTION_DOWN, 540, 1850);
        touch(view, MotionEvent.ACTION_UP, 540, 1850);
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull(model.getMotionName());

        // (540, 474) is in the head: canvas (500, 300) at width 2 on a 1080 x 1920 screen.
        touch(view, MotionEvent.ACTION_DOWN, 540, 474);
        touch(view, MotionEvent.ACTION_UP, 540, 474);
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("tap_head", model.getMotionName());
        afterMotion();

        touch(view, MotionEvent.ACTION_DOWN, 540, 474);
        // Moving 160 px to the right while the finger is still down plays flick_head before the
        // finger is lifted.
        touch(view, MotionEvent.ACTION_MOVE, 700, 474);
        assertEquals("flick_head", model.getMotionName());
        touch(view, MotionEvent.ACTION_UP, 700, 474);
        afterMotion();

        // An acceleration of (2, 2, 2) followed by one view update plays the shake motion.
        new TiltSensor(activity).updateAcceleration(2, 2, 2);
        view.update();
        assertEquals("shake", model.getMotionName());
    }

    /** The drawer slides as it is drawn, which Robolectric does not do: step it until it rests. */
    private static void settle(android.view.View drawer) {
        // 40 rounds of 20 ms give 800 ms of fake time, each round followed by computeScroll to
        // advance the drawer's scroller.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    @Test
    public void sideMenuOpensFromTheRightAndRowsOpenTheirScreens() {
        MainActivity activity = startMain(new Intent());
        activity.findViewById(R.id.btnSideMenu).performClick();
        android.support.v4.widget.DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        ListView menu = activity.findViewById(R.id.side_menu);
        assertEquals(11, menu.getAdapter().getCount());
        for (int i = 0; i < 11; i++) {
            // Rows 2, 6 and 9 are disabled, and every other row is enabled.
            assertEquals(i == 2 || i == 6 || i == 9, !menu.getAdapter().isEnabled(i));
        }
        Class<?>[] opened = {UserActivity.class, ShopActivity.class, PreferenceActivity.class, AboutActivity.class};
        // Rows 0, 1, 7 and 8 open the user, shop, preference and about screens in that order; each
        // check takes the next started intent.
        int[] rows = {0, 1, 7, 8};
        for (int i = 0; i < rows.length; i++) {
            menu.performItemClick(null, rows[i], 0);
            assertEquals(opened[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // After the rows open their screens, the drawer has closed.
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
    }

    private static void menuRow(MainActivity activity, int row) {
        ListView menu = activity.findViewById(R.id.side_menu);
        // Measuring and laying out the list at 720 x 2000 creates its row views, so
        // getChildAt(row) returns the clicked row's view.
        menu.measure(0, 0);
        menu.layout(0, 0, 720, 2000);
        menu.performItemClick(menu.getChildAt(row), row, 0);
    }

    @Test
    public void twoFingerModeResizesTheModelAndSavesWhenTurnedOff() {
        MainActivity activity = startMain(new Intent());
        Live2DModelController model = frame(activity, gl);
        ModelView view = field(activity, "live2DView");
        menuRow(activity, 4);
        // Row 4 switches two-finger mode on; the same row switches it off below.
        assertTrue(AppConfig.isTwoFingerMode());
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        p[1].id = 1;
        // The second finger comes down 100 from the centre, then both move out to 200.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 440, 960, 0));
        for (float spread : new float[]{100, 200}) {
            MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            c[0].x = 540 - spread;
            c[0].y = 960;
            c[1].x = 540 + spread;
            c[1].y = 960;
            // The first round sends a pointer-down for index 1 with the fingers 200 apart; the
            // second moves them to 400 apart. Doubling the spread doubles the default width of 2.0
            // to 4.0.
            int action = spread == 100 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            view.onTouchEvent(MotionEvent.obtain(0, 0, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        assertEquals(4.0f, model.getModelMatrix().modelWidth, 1e-4);
        menuRow(activity, 4);
        assertFalse(AppConfig.isTwoFingerMode());
        // Switching the mode off saves width 4.0 and centre 0.0, 0.0 in the model's adjustment
        // preferences.
        assertEquals("4.0_0.0_0.0", RuntimeEnvironment.getApplication().getSharedPreferences("modelAdjust_8", 0)
                .getString("modelAdjustParam", null));
        // Lets the list refresh so row 4's title is read after the mode change.
        idle();
        assertEquals("双指缩放", ((TextView) ((ListView) activity.findViewById(R.id.side_menu)).getChildAt(4)
                .findViewById(R.id.side_menu_title)).getText().toString());
    }

    @Test
    public void adjustPanelMovesTheModelAndSetSavesResetRestores() {
        MainActivity activity = startMain(new Intent());
        Live2DModelController model = frame(activity, gl);
        // Row 5 opens the adjust popup with its three bars.
        menuRow(activity, 5);
        SeekBar size = field(activity, "seekBarSize");
        SeekBar x = field(activity, "seekBarX");
        SeekBar y = field(activity, "seekBarY");
        // The defaults 400, 500 and 750 match width 2.0 and centre (0, 0). The test's values fit
        // width = progress / 200, x = (progress - 500) / 250 and y = (progress - 750) / 187.5, so
        // 300, 750 and 1125 give 1.5, 1.0 and 2.0.
        assertArrayEquals(new int[]{400, 500, 750}, new int[]{size.getProgress(), x.getProgress(), y.getProgress()});
        size.setProgress(300);
        x.setProgress(750);
        y.setProgress(1125);
        L2DModelMatrix m = model.getModelMatrix();
        assertEquals(1.5f, m.modelWidth, 1e-6);
        assertEquals(1.0f, m.modelCenterX, 1e-6);
        assertEquals(2.0f, m.modelCenterY, 1e-6);
        android.widget.PopupWindow popup = field(activity, "adjustPopup");
        popup.getContentView().findViewById(R.id.btnSetModelAdjust).performClick();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("modelAdjust_8", 0);
        assertEquals("1.5_1.0_2.0", prefs.getString("modelAdjustParam", null));
        // Reset moves the size bar back to 400 and the width back to 2.0.
        popup.getContentView().findViewById(R.id.btnResetModelAdjust).performClick();
        assertEquals(400, size.getProgress());
        assertEquals(2.0f, m.modelWidth, 1e-6);
    }
}
