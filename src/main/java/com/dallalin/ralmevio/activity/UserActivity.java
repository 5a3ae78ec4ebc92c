/*
 * Hosts the user screen as a two-page ViewPager, owned models on page 0 and backgrounds on page 1,
 * tied to a TabLayout inside BaseActivity's frame. initViews runs after setContentView so that the
 * pager and tabs from act_user exist.
 */
package com.dallalin.ralmevio.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.ralmevio.live2d.R;
import com.dallalin.ralmevio.fragment.UserBgListFragment;
import com.dallalin.ralmevio.fragment.UserModelListFragment;

/**
 * 用户拥有的Activity
 *
 */
public class UserActivity extends BaseActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;

    private UserModelListFragment modelListFragment;
    private UserBgListFragment backgroundListFragment;

    private void initViews(Bundle savedInstanceState){
        tabLayout = (TabLayout)findViewById(R.id.toolbar_tab);
        viewPager = (ViewPager)findViewById(R.id.view_pager);
        //保证fragment不会被clear掉
        viewPager.setOffscreenPageLimit(2);

        // Fragments are made only on a fresh start; on re-creation the fields stay null and
        // FragmentPagerAdapter reuses the restored fragments, found by tag, without calling
        // getItem.
        if(savedInstanceState == null){
            modelListFragment = new UserModelListFragment();
            backgroundListFragment = new UserBgListFragment();
        }
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // Links swipes to tab selection and tab taps to page changes.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.act_user_title);
        showBackButton(R.string.act_title_backward, true);
        showForwardButton(R.string.act_user_title, false);

        setContentView(R.layout.act_user);
        initViews(savedInstanceState);
    }

    /** ViewPager的PageAdapter*/
    public class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the branches in getItem; with two pages and an offscreen limit of 2, both
            // fragments stay alive while the screen shows.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            if(position==0){
                return modelListFragment;
            }else if(position==1){
                return backgroundListFragment;
            }
            return null;
        }

    }
}
