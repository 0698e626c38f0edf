/*
 * Hosts a tabbed album screen: a ViewPager backed by AlbumPagerAdapter, with a TabLayout mirroring
 * its pages. The intent extra key_show_video moves the pager to page index 1. It is read at
 * creation and again when an existing instance receives a new intent. Back presses go to the
 * current page's fragment first. Glide's memory cache is cleared when the activity is destroyed.
 */
package com.galriro.hover;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.galriro.hover.view.AbstractBaseFragment;
import com.galriro.hover.view.impl.AlbumPagerAdapter;

public class AlbumActivity extends AppCompatActivity {
    private static final String TAG = AlbumActivity.class.getSimpleName();

    protected AlbumPagerAdapter adapter;
    protected ViewPager viewPager;

    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        viewPager = (ViewPager) findViewById(R.id.container);
        adapter = new AlbumPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // The extra defaults to false, so a plain launch stays on page 0. setCurrentItem runs
        // after setAdapter because ViewPager ignores page changes while it has no adapter.
        boolean show_video = getIntent().getBooleanExtra("key_show_video", false);
        if (show_video) {
            viewPager.setCurrentItem(1);
        }

        tabLayout = (TabLayout)findViewById(R.id.tabs);
        // setupWithViewPager builds the tabs from the adapter's page titles and keeps tab taps and
        // swipes in step.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabTextColors(Color.GRAY, Color.DKGRAY);
        tabLayout.setSelectedTabIndicatorColor(Color.DKGRAY);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Relies on viewPager from onCreate. Only a true extra changes the page; a missing or
        // false extra leaves the current page as it is.
        boolean show_video = intent.getBooleanExtra("key_show_video", false);
        if (show_video) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onBackPressed() {
        // A fragment's canGoBack returning false consumes the press. With no fragment at this
        // index the activity handles back normally.
        AbstractBaseFragment fragment = adapter.getFragment(viewPager.getCurrentItem());
        if (fragment != null) {
            if (fragment.canGoBack()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops every image held in Glide's shared in-memory cache once the album closes.
        Glide.get(this).clearMemory();
    }
}
