/*
 * Robolectric tests for the settings screen and for the About screen's update check. Three tests
 * publish a release on the test server through serverVersion and then drive AboutActivity or
 * MainActivity. Because the check runs off the main thread, they poll for the offer with waitFor
 * and updateDialog, and they use settle before asserting that nothing appeared. They share the
 * server folder, the default and "config" shared preferences, and the static
 * DebugFlags.autoCheckUpdate switch.
 */
package com.dallalin.ralmevio.activity;

import static com.dallalin.ralmevio.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmevio.live2d.DebugFlags;
import com.ralmevio.live2d.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {

    /**
     * Publishes a release whose id is the given code. The apk body is plain text, so it can never
     * be a real package. With the app showing "1.0", the tests expect id "2" to be offered as
     * newer and id "1" to be treated as the same version.
     */
    private static void serverVersion(String code) throws Exception {
        Files.write(new File(serverFolder(), "update.apk").toPath(), "not an apk".getBytes("UTF-8"));
        Files.write(new File(serverFolder(), "update.json").toPath(),
                ("{\"id\":\"" + code + "\",\"file\":\"update.apk\"}").getBytes("UTF-8"));
    }

    /**
     * Returns the latest alert dialog only while it is showing and carries the update-offer title,
     * otherwise null. An older dismissed dialog therefore counts as no offer, which lets
     * assertNull check that none appeared.
     */
    private static AlertDialog updateDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && "软件版本更新".equals(shadowOf(d).getTitle().toString()) ? d : null;
    }

    /**
     * The 500 ms sleep gives background work, such as the server check or the download, time to
     * finish before idle() runs.
     */
    private static void settle() throws InterruptedException {
        Thread.sleep(500);
        idle();
    }

    @Test
    public void settingsShowThreeSwitchesAndStoreAChange() {
        // After recreate() the activity is built a second time, and the child count of 1 shows the
        // content layout still holds a single fragment afterwards.
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().recreate().get();
        assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.layout_content)).getChildCount());
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.layout_content);
        // Parallel arrays: defaults[i] is the expected checked state of keys[i].
        String[] keys = {"isAutoCheckUpdate", "isTimerModelRandomMotion", "isNewMsg"};
        boolean[] defaults = {true, false, false};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(defaults[i], ((SwitchPreference) fragment.findPreference(keys[i])).isChecked());
        }
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Position 2 is the third switch, isNewMsg, whose default is off. Clicking it flips it on,
        // and the assertion reads the stored value back from the default preferences.
        list.performItemClick(null, 2, 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isNewMsg", false));
    }

    @Test
    public void aNewerVersionOffersADownloadAndAForeignFileIsNotInstalled() throws Exception {
        serverVersion("2");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.about_check_update).performClick();
        waitFor(() -> updateDialog() != null);
        updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // progressBar and progressDialog are private to the checker, so they are read by
        // reflection through field.
        android.widget.ProgressBar bar = field(about.updateChecker, "progressBar");
        assertTrue(((android.app.Dialog) field(about.updateChecker, "progressDialog")).isShowing());
        // A progress above 0 shows that bytes of the served file actually arrived.
        waitFor(() -> bar.getProgress() > 0);
        settle();
        // The download folder under the external cache exists, but update.apk is not left in it
        // after the text-only file was fetched.
        assertTrue(new File(about.getExternalCacheDir() + "/download/").isDirectory());
        assertFalse(new File(about.getExternalCacheDir() + "/download/update.apk").exists());

        about.findViewById(R.id.button_backward).performClick();
        assertTrue(about.isFinishing());
        // No activity was started, so nothing was launched to install the file.
        assertNull(shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void theSameVersionIsRecordedAndTheNextCheckSaysSo() throws Exception {
        serverVersion("1");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.about_check_update).performClick();
        // The check records isupdate in the "config" preferences. waitFor polls that flag because
        // the check finishes on another thread.
        waitFor(() -> about.getSharedPreferences("config", 0).getBoolean("isupdate", false));
        assertNull(updateDialog());
        // The second click answers with a toast right away, as the assertion directly after the
        // click shows.
        about.findViewById(R.id.about_check_update).performClick();
        assertEquals("已经是最新版了", ShadowToast.getTextOfLatestToast());
        settle();
    }

    @Test
    public void theStartChecksOnceWhileTheSettingIsOn() throws Exception {
        serverVersion("2");
        // The static debug flag lets start-up checks run in the test, and the user setting written
        // below then decides whether they happen. commit() writes synchronously so that
        // MainActivity sees the value when it starts.
        DebugFlags.autoCheckUpdate = true;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isAutoCheckUpdate", false).commit();
        startMain(new Intent());
        settle();
        assertNull(updateDialog());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isAutoCheckUpdate", true).commit();
        // With the setting on, the first start shows the offer. After that offer is dismissed, a
        // further start shows none.
        startMain(new Intent());
        waitFor(() -> updateDialog() != null);
        updateDialog().dismiss();
        startMain(new Intent());
        settle();
        assertNull(updateDialog());
    }
}
