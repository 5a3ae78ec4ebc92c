/*
 * Robolectric tests for the model shop: listing served models, downloading and unpacking one,
 * detecting a newer version, refusing an id that is a path, and coping with an unreachable server.
 * Before each test, catalog clears the server's models folder and serves models 8 and 12. It then
 * starts MainActivity, after which model 8 has a local record, and sets that record's version to
 * "9" to match the served one. The helpers wait for the asynchronously loaded list and lay it out
 * so rows exist. They also read which drawable a row's button was inflated from, and the title of
 * the latest appcompat dialog.
 */
package com.dallalin.ralmevio.activity;

import static com.dallalin.ralmevio.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dallalin.ralmevio.config.AppConfig;
import com.dallalin.ralmevio.config.model.ModelInfo;
import com.dallalin.ralmevio.database.ModelDbHelper;
import com.dallalin.ralmevio.network.ApiClient;
import com.ralmevio.live2d.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import petserver.PetServer;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

    @Before
    public void catalog() throws Exception {
        File models = new File(serverFolder(), "models");
        // Deletes what earlier tests left so that only the models served here are listed.
        // listFiles gives null when the folder is missing, hence the guard.
        File[] old = models.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        // serveModel takes an id, a name and a version; the version is "9" here and "10" in the
        // update test.
        serveModel("8", "缇米", "9");
        serveModel("12", "十二", "1");
        startMain(new Intent());
        ModelDbHelper db = new ModelDbHelper(RuntimeEnvironment.getApplication(), AppConfig.getDatabasePath(), null, 1);
        SQLiteDatabase w = db.getWritableDatabase();
        // queryModel finds model 8 because startMain has already recorded it. Giving it local
        // version 9, equal to the served 9, makes its row show as already downloaded.
        ModelInfo eight = db.queryModel(w, "8");
        eight.setVersion("9");
        db.updateModel(w, eight);
        w.close();
    }

    /**
     * Waits until the adapter has items, then measures and lays out the list at 720 by 4000 so
     * every row is created and getChildAt can reach it.
     */
    private static RecyclerView list(ShopActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list;
    }

    /**
     * Returns the resource id the button's background came from. btn_down, btn_downover and
     * btn_downnew tell the states apart.
     */
    private static int button(View row) {
        return shadowOf(row.findViewById(R.id.shopModelListItemBtnDownloadModel).getBackground()).getCreatedFromResId();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String dialogTitle() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void downloadsUnpacksRecordsAndOffersTheModel() throws Exception {
        ShopActivity activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
        RecyclerView list = list(activity);
        // Row 0 is model 12, which is not installed, and row 1 is model 8, whose versions match.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(R.drawable.btn_downover, button(list.getChildAt(1)));
        View row = list.getChildAt(0);
        assertEquals("十二", text(row, R.id.shopModelListItemName));
        assertEquals("来源：作者12", text(row, R.id.shopModelAuthor));
        assertEquals("大小：1.5MB", text(row, R.id.shopModelMb));
        assertEquals(View.VISIBLE, row.findViewById(R.id.shopModelListItemVoice).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.shopModelListItemMsg).getVisibility());
        assertEquals(R.drawable.btn_down, button(row));

        row.findViewById(R.id.shopModelListItemBtnDownloadModel).performClick();
        // The enable-now dialog appears only after the download has been fetched, unpacked and
        // recorded, so the assertions that follow see the finished state.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && "是否立即启用".equals(dialogTitle()));
        // progress is a private field of the progress bar, read by reflection, and it reaches 100.
        float progress = field(row.findViewById(R.id.shopModelListItemProgressBar), "progress");
        assertEquals(100f, progress, 0.01f);
        assertTrue(new File(AppConfig.getModelDir() + "12/12.json").isFile());
        // The model is unpacked into its own folder and the zip is removed from the download
        // folder.
        assertFalse(new File(AppConfig.getDownloadDir() + "12.zip").exists());
        assertEquals(R.drawable.btn_downover, button(row));
        ModelDbHelper db = new ModelDbHelper(activity, AppConfig.getDatabasePath(), null, 1);
        assertTrue(db.queryModelIds(db.getReadableDatabase()).contains("12"));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the enable-now dialog starts UserActivity.
        assertEquals(UserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // In a fresh shop, model 12 is now installed. Its click asks whether to continue
        // downloading, and accepting leads to the enable dialog again.
        row = list(Robolectric.buildActivity(ShopActivity.class).setup().get()).getChildAt(0);
        row.findViewById(R.id.shopModelListItemBtnDownloadModel).performClick();
        assertEquals("是否继续下载", dialogTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitFor(() -> "是否立即启用".equals(dialogTitle()));
        // A frequency of 1 means the second download did not add a duplicate record for "12".
        assertEquals(1, java.util.Collections.frequency(db.queryModelIds(db.getReadableDatabase()), "12"));
    }

    @Test
    public void aNewerVersionAsksToUpdateComparedAsNumbers() throws Exception {
        // The server now offers version "10" against local "9". Compared as strings, "10" sorts
        // before "9" because '1' < '9', but as numbers 10 > 9, so the row must show the update
        // button.
        serveModel("8", "缇米", "10");
        ShopActivity activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
        View row = list(activity).getChildAt(1);
        assertEquals(R.drawable.btn_downnew, button(row));
        row.findViewById(R.id.shopModelListItemBtnDownloadModel).performClick();
        // Clicking an updatable row opens the update dialog.
        assertEquals("更新", dialogTitle());
    }

    @Test
    public void anIdThatIsNoPlainNameDownloadsNothing() throws Exception {
        File models = new File(serverFolder(), "models");
        // A third model whose id "../x" contains a parent-directory step, with a real zip served
        // for it. It becomes row 2.
        Files.write(new File(models, "x.json").toPath(), ("{\"modelID\":\"../x\",\"name\":\"x\",\"author\":\"x\","
                + "\"version\":\"1\",\"isVoice\":\"0\",\"isMessage\":\"0\",\"mb\":\"1\"}").getBytes("UTF-8"));
        Files.write(new File(models, "x.zip").toPath(), modelZip("x"));
        ShopActivity activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
        View row = list(activity).getChildAt(2);
        row.findViewById(R.id.shopModelListItemBtnDownloadModel).performClick();
        // The sleep and idle give a download time to start. The button staying btn_down shows none
        // ran.
        Thread.sleep(300);
        idle();
        assertEquals(R.drawable.btn_down, button(row));
        assertFalse(new File(AppConfig.getModelDir() + "x").exists());
        // "../x" resolved against the download folder would land at x.zip in its parent, and no
        // file appears there.
        assertFalse(new File(AppConfig.getDownloadDir()).getParentFile().toPath().resolve("x.zip").toFile().exists());
    }

    @Test
    public void withTheServerDownTheListStaysEmpty() throws Exception {
        // Takes the base address of a server and stops it at once, leaving an address where
        // nothing answers.
        PetServer gone = new PetServer(serverFolder(), 0);
        String base = gone.getBase();
        gone.stop();
        String api = System.getProperty("ralmevio.api");
        System.setProperty("ralmevio.api", base + "pet/api/");
        // ApiClient caches a singleton. Clearing it makes the next client read the changed
        // ralmevio.api property.
        setField(ApiClient.class, "instance", null);
        try {
            ShopActivity activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
            Thread.sleep(500);
            idle();
            assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
            // With the server unreachable, the list stays empty and the activity stays open.
            assertFalse(activity.isFinishing());

            System.setProperty("ralmevio.api", api);
            setField(ApiClient.class, "instance", null);
            // mListener is the SwipeRefreshLayout's private listener. Calling onRefresh directly
            // acts as a pull-to-refresh against the restored address, and the list then fills with
            // both models.
            android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener pull = field(activity.findViewById(R.id.swipeLayout), "mListener");
            pull.onRefresh();
            assertEquals(2, list(activity).getAdapter().getItemCount());
        } finally {
            System.setProperty("ralmevio.api", api);
            setField(ApiClient.class, "instance", null);
        }
    }
}
