/*
 * ViewPager adapter for a fixed four-page tutorial. Each position inflates its own layout, adds it
 * to the container and returns it as the page key, and destroyItem removes that same view. Page
 * identity is checked by reference.
 */
package com.galriro.hover.view.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.galriro.hover.R;

public class TutorialAdapterNew extends PagerAdapter {

    private Context context;

    public TutorialAdapterNew(Context context) {
        this.context = context;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;
        // getCount limits positions to 0 to 3, so every case inflates a layout.
        switch (position) {
            case 0:
                view = View.inflate(context, R.layout.layout_tutorial_page1, null);
                break;
            case 1:
                view = View.inflate(context, R.layout.layout_tutorial_page2, null);
                break;
            case 2:
                view = View.inflate(context, R.layout.layout_tutorial_page3, null);
                break;
            case 3:
                view = View.inflate(context, R.layout.layout_tutorial_page4, null);
                break;
        }

        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        // Works because instantiateItem returns the inflated view itself as the key.
        return v == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
