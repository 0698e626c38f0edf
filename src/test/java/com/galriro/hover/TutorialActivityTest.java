/*
 * Checks the tutorial's four-slide pager. On the third slide the bottom button shows and the enjoy
 * button is gone; on the fourth slide they swap, and clicking enjoy finishes the activity.
 */
package com.galriro.hover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void theSlidesEndOnTheButtonThatCloses() {
        TutorialActivity activity = Robolectric.setupActivity(TutorialActivity.class);
        ViewPager pager = activity.findViewById(R.id.setting_tutorial_content);
        View enjoy = activity.findViewById(R.id.enjoy);
        assertEquals(4, pager.getAdapter().getCount());

        pager.setCurrentItem(2);
        // Idling the main looper runs whatever the page change posted before the visibilities are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorial_fragment_bottom_button).getVisibility());
        assertEquals(View.GONE, enjoy.getVisibility());

        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.tutorial_fragment_bottom_button).getVisibility());
        assertEquals(View.VISIBLE, enjoy.getVisibility());
        // performClick runs the click listener at once, so the activity is finishing without
        // another idle.
        enjoy.performClick();
        assertTrue(activity.isFinishing());
    }
}
