/*
 * Shows the About screen inside BaseActivity's frame. It displays the installed version name read
 * from PackageManager, and a table row runs an update check through AppUpdater when tapped.
 * StatService is told of each pause and resume.
 */
package com.dallalin.ralmevio.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import common.util.DebugLog;

import com.baidu.mobstat.StatService;
import com.ralmevio.live2d.R;
import com.dallalin.ralmevio.util.AppUpdater;

/**
 * 关于的Activity
 *
 */
public class AboutActivity extends BaseActivity {

    /**
     * Created once in onCreate and reused by every tap on the update row.
     */
    AppUpdater updateChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Title and buttons can be set before setContentView because BaseActivity.onCreate has
        // already inflated the header; setContentView only fills the content frame.
        setTitle(R.string.act_about_title);
        showBackButton(R.string.act_title_backward, true);
        showForwardButton(R.string.act_about_title, false);

        updateChecker = new AppUpdater(this);

        setContentView(R.layout.act_about);

        // Looked up only after setContentView, since this row belongs to act_about.
        TableRow checkUpdateButton = (TableRow)findViewById(R.id.about_check_update);
        checkUpdateButton.setOnClickListener(new UpdateClickListener());

        PackageManager pkManager = getPackageManager();
        // Stays null if this package cannot be found, and that null is what the TextView receives.
        String versionName = null;
        try{
            PackageInfo pinfo = pkManager.getPackageInfo(getPackageName(), 0);
            versionName = pinfo.versionName;
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        TextView versionText = (TextView)findViewById(R.id.about_version);
        versionText.setText(versionName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    class UpdateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            DebugLog.log("Check Update");
            updateChecker.checkForUpdate();
            // The toast saying the app is already up to date appears only when isUpdated() is true
            // right after the check call.
            if(updateChecker.isUpdated()){
                Toast.makeText(getApplicationContext(), "已经是最新版了", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
