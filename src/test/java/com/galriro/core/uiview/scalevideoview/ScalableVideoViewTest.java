package com.galriro.core.uiview.scalevideoview;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScalableVideoViewTest {

    /** A scale type set before any video is kept, and waits for the video's size. */
    @Test
    public void scaleTypeSetBeforeAnyVideoIsKept() {
        ScalableVideoView view = new ScalableVideoView(RuntimeEnvironment.getApplication());

        view.setScalableType(ScalableType.CENTER_CROP);

        assertEquals(ScalableType.CENTER_CROP, view.scaleType);
    }
}
