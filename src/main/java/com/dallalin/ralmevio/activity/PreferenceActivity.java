/*
 * Shows the preferences from R.xml.app_config in a PreferenceFragment placed in BaseActivity's
 * content frame, under the shared title and back button. Pause and resume are reported to
 * StatService.
 */
package com.dallalin.ralmevio.activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.baidu.mobstat.StatService;
import com.ralmevio.live2d.R;

/**
 * 首选项的文件
 *
 */
public class PreferenceActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.act_preference_title);
        showBackButton(R.string.act_title_backward, true);
        showForwardButton(R.string.act_preference_title, false);

        // The fragment goes into BaseActivity's content frame instead of being set with
        // setContentView. After a configuration change the restored fragment is already there.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.layout_content, new MyPreferenceFragment()).commit();
        }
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

    /**
     * Static and public so the framework can re-create it from its class when the activity is
     * restored.
     */
    public static class MyPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // The preference items are built from the XML resource each time the fragment is
            // created.
            addPreferencesFromResource(R.xml.app_config);
        }
    }
}
