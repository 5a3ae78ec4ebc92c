/*
 * Robolectric tests for the user screen's two pager pages. Page 0 lists installed models, which
 * can be loaded or deleted, and hides the delete button for the wallpaper's model while the
 * wallpaper service runs. Page 1 lists backgrounds: a built-in one or a picture chosen through the
 * system document picker. twoModels prepares model 8 by starting MainActivity and model 18 as
 * installed files plus a database record. The list helper switches pages and lays out that page's
 * RecyclerView. Intents started by UserActivity are fed into startMain to check that MainActivity
 * stores the chosen model or background in AppConfig.
 */
package com.dallalin.ralmevio.activity;

import static com.dallalin.ralmevio.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallalin.ralmevio.config.AppConfig;
import com.dallalin.ralmevio.config.model.ModelInfo;
import com.dallalin.ralmevio.database.ModelDbHelper;
import com.ralmevio.live2d.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    /** The default model 8, and model 18 recorded and unpacked as the shop does. */
    private static void twoModels() throws Exception {
        startMain(new Intent());
        installModel("18");
        ModelDbHelper db = new ModelDbHelper(RuntimeEnvironment.getApplication(), AppConfig.getDatabasePath(), null, 1);
        ModelInfo info = new ModelInfo();
        info.setModelId("18");
        info.setName("十八");
        info.setAuthor("作者18");
        info.setVersion("1");
        info.setIsVoice("0");
        // These flags make row 18 show the message icon and hide the voice icon, as asserted
        // below.
        info.setIsMessage("1");
        SQLiteDatabase w = db.getWritableDatabase();
        db.insertModel(w, info);
        w.close();
    }

    private static RecyclerView list(UserActivity activity, int page) {
        android.support.v4.view.ViewPager pager = activity.findViewById(R.id.view_pager);
        // Switches without smooth scrolling so the page changes at once. idle lets the pager
        // create that page's fragment.
        pager.setCurrentItem(page, false);
        idle();
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // fragments, which is how the page's fragment is found.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page);
        RecyclerView list = f.getView().findViewById(R.id.recyclerView);
        // The list is measured and laid out at 720 by 4000 so its rows exist for getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int background(View v) {
        // Returns the resource id of the drawable behind the view, such as btn_load or btn_using.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void myModelsListLoadAndDelete() throws Exception {
        twoModels();
        UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        Fragment models = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0");
        // Detaching and reattaching rebuilds the fragment's view, so the assertions below run
        // against a list built again.
        activity.getSupportFragmentManager().beginTransaction().detach(models).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(models).commitNow();
        RecyclerView list = list(activity, 0);
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 0 is model 18, the newer install, and row 1 is model 8, the active model. Only the
        // row of the non-active model shows a delete button.
        View newest = list.getChildAt(0);
        View active = list.getChildAt(1);
        assertEquals("十八", text(newest, R.id.userModelListItemName));
        assertEquals("来源：作者18", text(newest, R.id.userModelListItemAuthor));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.userModelListItemMsg).getVisibility());
        assertEquals(View.INVISIBLE, newest.findViewById(R.id.userModelListItemVoice).getVisibility());
        assertEquals(R.drawable.btn_load, background(newest.findViewById(R.id.userModelListItemBtnLoadModel)));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.userModelListItemDeleteModel).getVisibility());
        assertEquals(R.drawable.btn_using, background(active.findViewById(R.id.userModelListItemBtnLoadModel)));
        assertEquals(View.INVISIBLE, active.findViewById(R.id.userModelListItemDeleteModel).getVisibility());

        // Loading model 18 starts MainActivity with modelID "18". Passing that intent to startMain
        // makes 18 the current model, after which a fresh list shows model 8 as loadable.
        newest.findViewById(R.id.userModelListItemBtnLoadModel).performClick();
        Intent load = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), load.getComponent().getClassName());
        assertEquals("18", load.getStringExtra("modelID"));
        MainActivity main = startMain(load);
        assertEquals("18", AppConfig.getModelId());
        View other = list(Robolectric.buildActivity(UserActivity.class).setup().get(), 0).getChildAt(1);
        assertEquals(R.drawable.btn_load, background(other.findViewById(R.id.userModelListItemBtnLoadModel)));

        // newest still belongs to the first activity's list. Confirming the delete shrinks that
        // list to one row and removes 18's folder while keeping 8's.
        newest.findViewById(R.id.userModelListItemDeleteModel).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否删除模型", ((TextView) confirm.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(new File(AppConfig.getModelDir() + "18").exists());
        assertTrue(new File(AppConfig.getModelDir() + "8").exists());
    }

    @Test
    public void theWallpapersModelHasNoDeleteButton() throws Exception {
        twoModels();
        // Makes model 18 the wallpaper's model and has the shadow ActivityManager report
        // WallpaperService as running.
        AppConfig.putString("wsModelID", "18");
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName("com.dallalin.ralmevio", "com.dallalin.ralmevio.wallpaper.WallpaperService");
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        View row = list(activity, 0).getChildAt(0);
        // Row 18 is not the app's active model, since it shows btn_load, yet its delete button is
        // not visible. assertNotEquals accepts either INVISIBLE or GONE.
        assertEquals(R.drawable.btn_load, background(row.findViewById(R.id.userModelListItemBtnLoadModel)));
        assertNotEquals(View.VISIBLE, row.findViewById(R.id.userModelListItemDeleteModel).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.userModelListItemMsg).getVisibility());
    }

    @Test
    public void backgroundsListPickOneOrAPictureOfOnesOwn() throws Exception {
        startMain(new Intent());
        UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        RecyclerView list = list(activity, 1);
        // Three rows on the backgrounds page. Row 1 is the sky background, and row 2 opens the
        // picker for a picture of one's own.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("蓝天", text(list.getChildAt(1), R.id.userBgListItemName));
        assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.userBgListItemPreview)).getDrawable());

        list.getChildAt(1).performClick();
        // Picking a built-in background starts an activity with bgName "sky_bg". startMain then
        // stores it as the current background.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals("sky_bg", pick.getStringExtra("bgName"));
        MainActivity main = startMain(pick);
        assertEquals("sky_bg", AppConfig.getBgName());

        list.getChildAt(2).performClick();
        // The own-picture row starts the document picker for results, limited to images.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());

        // A real PNG is copied from the assets to a temp file so the renderer can later load it.
        final File picture = File.createTempFile("own", ".png");
        Files.write(picture.toPath(), assets("bg/sky_bg.png").readAllBytes());
        ContentProvider media = new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                if ("42".equals(args[0])) {
                    c.addRow(new Object[]{picture.getPath()});
                }
                return c;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        };
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        Fragment bgs = activity.getSupportFragmentManager().getFragments().get(1);
        // The document URI's id, "image:42" once %3A is decoded, must reach the media query as
        // "42" for the path to be found. Request code 1 is passed directly to the backgrounds
        // fragment.
        bgs.onActivityResult(1, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A42")));
        Intent custom = shadowOf(activity).getNextStartedActivity();
        assertEquals("custom", custom.getStringExtra("bgName"));
        // The result starts MainActivity with bgName "custom" and stores the path the provider
        // returned.
        assertEquals(picture.getPath(), AppConfig.getCustomBgPath());
        main = startMain(custom);
        // The renderer is reached through private fields. After onSurfaceCreated with the GL stub,
        // a non-null background shows the custom picture was loaded.
        android.opengl.GLSurfaceView.Renderer renderer = field(field(main, "live2DView"), "renderer");
        renderer.onSurfaceCreated(gl(), null);
        assertNotNull(field(renderer, "background"));

        // A downloads-document URI has no media row. The shadow resolver serves the registered
        // bytes, and the picture still becomes "custom", stored as a file whose bytes equal the
        // source byte for byte.
        Uri download = Uri.parse("content://com.android.providers.downloads.documents/document/msf%3A42");
        byte[] own = assets("bg/default_bg.png").readAllBytes();
        shadowOf(activity.getContentResolver()).registerInputStream(download, new java.io.ByteArrayInputStream(own));
        bgs.onActivityResult(1, android.app.Activity.RESULT_OK, new Intent().setData(download));
        assertEquals("custom", shadowOf(activity).getNextStartedActivity().getStringExtra("bgName"));
        assertArrayEquals(own, Files.readAllBytes(new File(AppConfig.getCustomBgPath()).toPath()));
    }
}
