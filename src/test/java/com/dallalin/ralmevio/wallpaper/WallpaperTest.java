/*
 * Robolectric tests of the live wallpaper. They cover setting it from the side menu, LiveEngine
 * drawing the configured model and background and following wsChangeModel broadcasts, and touch
 * taps and drags. They also cover random and new-message motions gated by settings, and pausing
 * while the app's own view is resumed. engine() creates the service and an engine, then runs its
 * renderer through surface creation, a 1080 by 1920 size and one frame on a GL stub. running()
 * fakes the list of running services, which decides whether the menu opens the system chooser or
 * broadcasts to the running wallpaper.
 */
package com.dallalin.ralmevio.wallpaper;

import static com.dallalin.ralmevio.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;

import com.dallalin.ralmevio.activity.MainActivity;
import com.dallalin.ralmevio.config.AppConfig;
import com.dallalin.ralmevio.config.BackgroundRegistry;
import com.ralmevio.live2d.R;

import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    /**
     * One GL stub shared by every renderer call in a test instance.
     */
    private final GL10 gl = gl();
    private static final String SERVICE = "com.dallalin.ralmevio.wallpaper.WallpaperService";

    /**
     * Row 3 of the side menu is the set-wallpaper entry in these tests.
     */
    private static void menuRow(MainActivity activity, int row) {
        ListView menu = activity.findViewById(R.id.side_menu);
        menu.performItemClick(null, row, 0);
    }

    /**
     * Reports WallpaperService as running, or reports no services, through the shadow
     * ActivityManager.
     */
    private static void running(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName("com.dallalin.ralmevio", SERVICE);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    /** An engine of the service, its renderer driven through one frame. */
    private WallpaperService.LiveEngine engine() {
        WallpaperService service = Robolectric.buildService(WallpaperService.class).create().get();
        WallpaperService.LiveEngine engine = (WallpaperService.LiveEngine) service.onCreateEngine();
        engine.renderer.onSurfaceCreated(gl, null);
        engine.renderer.onSurfaceChanged(gl, 1080, 1920);
        engine.renderer.onDrawFrame(gl);
        return engine;
    }

    /**
     * Advances the main looper by two seconds so delayed work runs, then draws a frame so the
     * renderer applies it.
     */
    private void afterMotion(WallpaperService.LiveEngine engine) {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        engine.renderer.onDrawFrame(gl);
    }

    private static void touch(WallpaperService.LiveEngine engine, int action, float x, float y) {
        // Down time 0, event time now and meta state 0. The engine only needs the action and the
        // coordinates.
        engine.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void menuSetsTheWallpaperThroughTheChooserOrTellsTheRunningService() {
        MainActivity activity = startMain(new Intent());
        running(false);
        // With the service not running, the menu stores the model and background in the "config"
        // preferences. It then opens the live-wallpaper chooser aimed at this service.
        menuRow(activity, 3);
        assertEquals("8", activity.getSharedPreferences("config", 0).getString("wsModelID", null));
        assertEquals("default_bg", activity.getSharedPreferences("config", 0).getString("wsBgName", null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", chooser.getAction());
        assertEquals(new ComponentName("com.dallalin.ralmevio", SERVICE),
                chooser.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));

        running(true);
        menuRow(activity, 3);
        // With the service running, the menu broadcasts wsChangeModel with the model and
        // background instead, and shows a toast. Index 0 works because the earlier branch sent no
        // broadcast.
        Intent told = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("wsChangeModel", told.getAction());
        assertEquals("8", told.getStringExtra("modelID"));
        assertEquals("default_bg", told.getStringExtra("bgName"));
        assertEquals("更新壁纸成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTheChosenModelAndBackgroundAndFollowsTheApp() throws Exception {
        startMain(new Intent());
        installModel("12");
        AppConfig.putString("wsModelID", "12");
        AppConfig.putString("wsBgName", "sky_bg");
        // The adjust string is read for model 12. Its first value, 1.2, becomes modelWidth, as
        // asserted below.
        RuntimeEnvironment.getApplication().getSharedPreferences("modelAdjust_12", 0).edit()
                .putString("modelAdjustParam", "1.2_0.1_0.3").commit();
        // Clears AppConfig's cached preferences and BackgroundRegistry's cache so the engine reads
        // the values just written instead of state from earlier activity.
        setField(AppConfig.class, "prefs", null);
        setField(BackgroundRegistry.class, "loaded", false);
        BackgroundRegistry.backgrounds.clear();
        BackgroundRegistry.backgroundNames.clear();

        WallpaperService.LiveEngine engine = engine();
        assertNotNull(engine.renderer.bgSprite);
        assertTrue(engine.renderer.modelController.isInitialized());
        assertEquals("start", engine.renderer.modelController.getMotionName());
        assertEquals(1.2f, engine.renderer.modelController.getModelMatrix().modelWidth, 1e-6);

        Object sprite = engine.renderer.bgSprite;
        // The broadcast switches the engine to model 8 and default_bg. After a frame, the
        // background sprite is a new object, model 8's width is 2.0, and the start motion plays
        // again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("wsChangeModel").putExtra("modelID", "8").putExtra("bgName", "default_bg"));
        idle();
        engine.renderer.onDrawFrame(gl);
        assertNotSame(sprite, engine.renderer.bgSprite);
        assertEquals(2.0f, engine.renderer.modelController.getModelMatrix().modelWidth, 1e-6);
        assertEquals("start", engine.renderer.modelController.getMotionName());

        Timer timer = field(engine.renderer, "motionTimer");
        // Destroying the engine unregisters the broadcast receiver and the SMS observer. It also
        // cancels the motion timer, and java.util.Timer throws IllegalStateException when a
        // cancelled timer is given a task.
        engine.onDestroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("wsChangeModel")));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getContentObservers(Uri.parse("content://sms/")).isEmpty());
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override public void run() { }
        }, 1000));
    }

    @Test
    public void tapsPlayTheirMotionAndDragsSetTheTarget() {
        startMain(new Intent());
        WallpaperService.LiveEngine engine = engine();
        // The window flags read by reflection lack FLAG_NOT_TOUCHABLE, so the engine receives
        // touches.
        assertEquals(0, (int) field(engine, "mWindowFlags") & android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        afterMotion(engine);
        // A tap at 540,474 on the 1080 by 1920 surface plays tap_head once 500 ms of looper time
        // have passed.
        touch(engine, MotionEvent.ACTION_DOWN, 540, 474);
        touch(engine, MotionEvent.ACTION_UP, 540, 474);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("tap_head", engine.renderer.modelController.getMotionName());

        // A press at x 1000, right of the 540 centre, gives a positive target x after one
        // updateDrag. After release, 100 updateDrag calls bring it back to 0 within 1e-3.
        touch(engine, MotionEvent.ACTION_DOWN, 1000, 960);
        engine.updateDrag();
        assertTrue(engine.targetPoint.getX() > 0);
        touch(engine, MotionEvent.ACTION_UP, 1000, 960);
        for (int i = 0; i < 100; i++) {
            engine.updateDrag();
        }
        assertEquals(0, engine.targetPoint.getX(), 1e-3);
    }

    @Test
    public void randomMotionsOnlyWhenSetAndTheScreenIsOn() throws Exception {
        startMain(new Intent());
        WallpaperService.LiveEngine engine = engine();
        afterMotion(engine);
        Timer timer = field(engine.renderer, "motionTimer");
        // The timer's tasks are read from its private queue array, and tasks[1] is taken as the
        // random-motion task so it can be run by hand.
        TimerTask[] tasks = field(field(timer, "queue"), "queue");
        TimerTask random = tasks[1];
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);

        // With the setting off there is no motion, and with it on but the screen off there is
        // still none. Only with both on does "random" play. Cancelling the timer at the end stops
        // its thread firing after the test.
        random.run();
        assertNull(engine.renderer.modelController.getMotionName());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isTimerModelRandomMotion", true).commit();
        shadowOf(power).setIsInteractive(false);
        random.run();
        assertNull(engine.renderer.modelController.getMotionName());
        shadowOf(power).setIsInteractive(true);
        random.run();
        assertEquals("random", engine.renderer.modelController.getMotionName());
        timer.cancel();
    }

    @Test
    public void aNewMessagePlaysOnlyWhenSet() {
        startMain(new Intent());
        WallpaperService.LiveEngine engine = engine();
        afterMotion(engine);
        Uri sms = Uri.parse("content://sms/inbox");
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(sms, null);
        idle();
        assertNull(engine.renderer.modelController.getMotionName());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isNewMsg", true).commit();
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(sms, null);
        idle();
        assertEquals("new_msg", engine.renderer.modelController.getMotionName());
    }

    @Test
    public void theAppsModelViewResumingPausesTheEngine() {
        // The engine starts unpaused, and resuming MainActivity pauses it.
        WallpaperService.LiveEngine engine = engine();
        assertFalse(engine.isPaused());
        startMain(new Intent());
        assertTrue(engine.isPaused());
    }
}
