/*
 * Robolectric tests for the clip list that joins several videos. open() creates fake ten-second
 * files, one as the input and the rest as VideoInfo entries in multiple_videos, then starts the
 * activity visible. The first test drags the last clip to the front through the list's
 * ItemTouchHelper callback, presses next, and reads the join order through reflection. The second
 * checks that tapping a clip's thumbnail opens the trim for that clip for a result, and that a
 * list with only the input goes straight to the music step.
 */
package com.galriro.hover.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.galriro.hover.R;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.videoeditor.adapter.CheckedVideoAdapter;
import com.galriro.hover.videoeditor.bean.VideoInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultipleVideosEditActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Fresco.initialize(context);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Each added name becomes a VideoInfo built by FileUtils.getVideoInfo from a fresh ten-second
     * file. The input is passed as a plain path.
     */
    private MultipleVideosEditActivity open(String input, String... added) throws IOException {
        ArrayList<VideoInfo> videos = new ArrayList<>();
        for (String name : added) {
            videos.add(FileUtils.getVideoInfo(context, VideoEditingActivityTest.video(context, name, 10_000)));
        }
        return Robolectric.buildActivity(MultipleVideosEditActivity.class,
                new Intent(context, MultipleVideosEditActivity.class)
                        .putExtra("input_video_path", VideoEditingActivityTest.video(context, input, 10_000))
                        .putExtra("multiple_videos", videos)).setup().visible().get();
    }

    /**
     * Reads the private combineTask field, then its clips list and each clip's srcPath, reducing
     * every path to a file name. Renaming any of those fields breaks this lookup at run time, not
     * at compile time.
     */
    private List<String> joined(MultipleVideosEditActivity activity) {
        List<String> paths = new ArrayList<>();
        Object helper = ReflectionHelpers.getField(activity, "combineTask");
        for (Object clip : (List<?>) ReflectionHelpers.getField(helper, "clips")) {
            paths.add(new java.io.File((String) ReflectionHelpers.getField(clip, "srcPath")).getName());
        }
        return paths;
    }

    @Test
    public void aClipDraggedToTheFrontIsJoinedFirst() throws IOException {
        MultipleVideosEditActivity activity = open("a.mp4", "b.mp4", "c.mp4");
        RecyclerView clips = activity.findViewById(R.id.rv_videos);
        // ItemTouchHelper attaches itself as an item decoration, so decoration 0 is taken to be
        // the helper, and mCallback is its callback field.
        ItemTouchHelper.Callback drag = ReflectionHelpers.getField(clips.getItemDecorationAt(0), "mCallback");
        // Calling onMove directly performs the drop without touch events. The expected order c, b,
        // a is what a, b, c becomes when the clips at positions 2 and 0 trade places.
        drag.onMove(clips, clips.findViewHolderForAdapterPosition(2), clips.findViewHolderForAdapterPosition(0));

        activity.findViewById(R.id.next).performClick();
        // Idling lets work posted by the click run before the join order is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("c.mp4", "b.mp4", "a.mp4"), joined(activity));
    }

    @Test
    public void aClipTappedOpensTheTrimAtItsPlaceAndASingleClipGoesStraightToTheMusic() throws IOException {
        MultipleVideosEditActivity activity = open("d.mp4", "e.mp4");
        RecyclerView clips = activity.findViewById(R.id.rv_videos);
        ((CheckedVideoAdapter.CheckedVideoViewHolder) clips.findViewHolderForAdapterPosition(1)).thumb.performClick();
        // The trim is started for a result, which is how its chosen range comes back to the list.
        Intent trim = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VideoEditingActivity.class.getName(), trim.getComponent().getClassName());
        assertEquals("e.mp4", new java.io.File(trim.getStringExtra("input_video_path")).getName());
        assertEquals(true, trim.getBooleanExtra("is_from_multiple_videos", false));

        // With no added videos, the list holds only the input f.mp4, and next skips the join.
        MultipleVideosEditActivity single = open("f.mp4");
        single.findViewById(R.id.next).performClick();
        Intent music = shadowOf(single).getNextStartedActivity();
        assertEquals(AddAudiosActivity.class.getName(), music.getComponent().getClassName());
        assertEquals("f.mp4", new java.io.File(music.getStringExtra("input_video_path")).getName());
    }
}
