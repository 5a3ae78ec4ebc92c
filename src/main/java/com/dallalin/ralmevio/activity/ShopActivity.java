/*
 * Hosts the shop screen as a ViewPager with one page, ShopModelListFragment, kept in step with a
 * TabLayout, all inside BaseActivity's frame. initViews must follow setContentView because it
 * looks up views from act_shop.
 */
package com.dallalin.ralmevio.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.ralmevio.live2d.R;
import com.dallalin.ralmevio.fragment.ShopModelListFragment;

/**
 * 商店拥有的Activity
 *
 */
public class ShopActivity extends BaseActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;

    private ShopModelListFragment modelListFragment;
    private Boolean loaded = false;

    private void initViews(Bundle savedInstanceState){
        tabLayout = (TabLayout)findViewById(R.id.toolbar_tab);
        viewPager = (ViewPager)findViewById(R.id.view_pager);
        //保证fragment不会被clear掉
        viewPager.setOffscreenPageLimit(2);

        // Only a fresh start creates the fragment; after re-creation the field stays null, and
        // FragmentPagerAdapter finds the restored fragment in the FragmentManager by its tag
        // instead of calling getItem.
        if(savedInstanceState == null){
            modelListFragment = new ShopModelListFragment();
        }
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Swipes update the selected tab and tab taps switch the page; the two listeners together
        // make the link work both ways.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.act_shop_title);
        showBackButton(R.string.act_title_backward, true);
        showForwardButton(R.string.act_shop_title, false);

        setContentView(R.layout.act_shop);
        initViews(savedInstanceState);
    }

    /** ViewPager的PageAdapter*/
    public class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Only position 0 is ever requested, so the null return for other positions is not
            // reached.
            return 1;
        }

        @Override
        public Fragment getItem(int position) {
            if(position==0){
                return modelListFragment;
            }
            return null;
        }

    }
}
