/*
 * Hosts the media picker screen. The static starters launch it with an "is_for_result" flag, and
 * onCreate passes that flag into the only page, an HCVideosFragment held by a ViewPager. Opening
 * uses a slide-up animation and every finish uses a slide-down exit. The close button just
 * finishes the activity.
 */
package com.galriro.hover.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriro.core.base.RxActivity;
import com.galriro.hover.R;

import java.util.ArrayList;
import java.util.List;

public class HCMediasSelectActivity extends RxActivity {
    private TextView titleView;
    private ImageView closeButton;

    /**
     * The context must be an Activity for the cast. With the flag false, a tap opens the scan
     * screen instead of returning a result.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, HCMediasSelectActivity.class);
        intent.putExtra("is_for_result",false);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_up, 0);
    }

    /**
     * Request code 100; the caller's onActivityResult receives the "selected_media" extra that
     * HCVideosFragment sets.
     */
    public static void startForResult(Context context) {
        Intent intent = new Intent(context, HCMediasSelectActivity.class);
        intent.putExtra("is_for_result",true);
        ((Activity) context).startActivityForResult(intent, 100);
        ((Activity) context).overridePendingTransition(R.anim.slide_up, 0);
    }

    /**
     * Going through fragment.startActivityForResult delivers the result to that fragment's
     * onActivityResult rather than only to its activity.
     */
    public static void startForResultFromFragment(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), HCMediasSelectActivity.class);
        intent.putExtra("is_for_result",true);
        fragment.startActivityForResult(intent, 100);
        fragment.getActivity().overridePendingTransition(R.anim.slide_up, 0);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hc_medias_select);
        initViews();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        closeButton.setOnClickListener(view -> finish());
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        List<Fragment> fragmentList = new ArrayList<>();
        // The flag defaults to false when the extra is absent.
        fragmentList.add(HCVideosFragment.newInstance(getIntent().getBooleanExtra("is_for_result",false)));
        viewPager.setAdapter(new FragmentListPagerAdapter(getSupportFragmentManager(), fragmentList));
    }

    @Override
    public void finish() {
        // Overriding finish applies the slide-down exit on every exit path, including the close
        // button and the result path in HCVideosFragment.
        super.finish();
        overridePendingTransition(0, R.anim.slide_down);
    }

    /**
     * Pages come from a fixed list copied once in the constructor, and getCount follows its size.
     */
    private static class FragmentListPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments = new ArrayList<>();

        public FragmentListPagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
            super(fm);
            fragments.addAll(fragmentList);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
