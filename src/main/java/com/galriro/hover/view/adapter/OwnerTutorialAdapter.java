/*
 * ViewPager adapter for the owner tutorial, showing either the before-flight or the after-flight
 * pages. The two constructor flags decide both how many pages there are and which layout each
 * position inflates. Next buttons on some pages call back through OwnerTutorialCallback with a
 * boolean flag, and the view a page inflates is also its key for isViewFromObject.
 */
package com.galriro.hover.view.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.galriro.hover.R;

public class OwnerTutorialAdapter extends PagerAdapter implements View.OnClickListener {

    private Context context;

    private OwnerTutorialCallback callback;

    private boolean beforeFlight;
    private boolean hasSecondPage;

    public OwnerTutorialAdapter(Context context, boolean beforeFlight, boolean hasSecondPage, OwnerTutorialCallback callback) {
        this.context = context;
        this.beforeFlight = beforeFlight;
        this.hasSecondPage = hasSecondPage;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        // Worked cases: before flight with a second page gives 1 page (before_page2 alone). Before
        // flight without it gives 2 pages (before_page1, then before_page2). After flight gives 2
        // pages (after_page1, then after_page2).
        return beforeFlight && hasSecondPage ? 1 : 2;
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        return v == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;
        switch (position) {
            case 0:
                // When the pager has only one page, position 0 shows the second before-flight
                // layout instead of the first.
                if (beforeFlight) {
                    if (hasSecondPage) {
                        view = View.inflate(context, R.layout.fragment_owner_tutorial_before_page2, null);
                        view.findViewById(R.id.btn_next_owner_tutorial_before_page2).setOnClickListener(this);
                    } else {
                        view = View.inflate(context, R.layout.fragment_owner_tutorial_before_page1, null);
                        view.findViewById(R.id.btn_next_owner_tutorial_before_page1).setOnClickListener(this);
                    }
                } else {
                    // This page wires no next button, so onClick never receives a tap from it.
                    view = View.inflate(context, R.layout.fragment_owner_tutorial_after_page1, null);
                }
                break;
            case 1:
                if (beforeFlight) {
                    view = View.inflate(context, R.layout.fragment_owner_tutorial_before_page2, null);
                    view.findViewById(R.id.btn_next_owner_tutorial_before_page2).setOnClickListener(this);
                } else {
                    view = View.inflate(context, R.layout.fragment_owner_tutorial_after_page2, null);
                    view.findViewById(R.id.btn_next_owner_tutorial_after_page2).setOnClickListener(this);
                }
                break;
        }

        // The inflated view is both added to the container and returned as the page key.
        // isViewFromObject relies on this by comparing identity.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void onClick(View v) {
        // The first before-flight page's button passes true. The buttons on the second
        // before-flight page and the second after-flight page pass false. Any other id is ignored.
        switch (v.getId()) {
            case R.id.btn_next_owner_tutorial_before_page1:
                callback.onNextPressed(true);
                break;
            case R.id.btn_next_owner_tutorial_before_page2:
            case R.id.btn_next_owner_tutorial_after_page2:
                callback.onNextPressed(false);
                break;
        }
    }

    public interface OwnerTutorialCallback {
        void onNextPressed(boolean buyNow);
    }
}
