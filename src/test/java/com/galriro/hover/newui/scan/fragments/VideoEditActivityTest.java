/*
 * Tests the video editor activity through its theme list, its clip timeline and the frame strips
 * inside clips. Each video is an album row whose preview file is registered as 40 s long with the
 * shadow metadata retriever. editClipsOf opens the editor on that video with its first layout
 * done. The tests read the edit session's clips and theme id after each action. longPressDrag
 * sends a timed down, move and up sequence so the timeline's drag handler sees a long press.
 */
package com.galriro.hover.newui.scan.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.hover.R;
import com.galriro.hover.domain.Media;
import com.galriro.hover.domain.OriVideo;
import com.galriro.hover.newui.scan.ScanActivity;
import com.galriro.hover.newui.model.VideoClipInfo;
import com.galriro.hover.view.timeline.FramesListLayoutV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest {

    /**
     * Read when the test object is built, so it is the application Robolectric creates for each
     * test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aThemeChosenInTheViewerAndThenInTheEditorRecutsThePreviewForItsShotsAndPlaysIt() throws Exception {
        OriVideo media = videoWithPreview("VID_0002.mp4");
        File preview = new File(media.getPreviewPath());
        // The video file itself is created too, so the viewer treats the video as stored on the
        // phone.
        new File(media.getVideoPath()).createNewFile();

        // the viewer's video page, with the theme list of a video that is on the phone
        ArrayList<Media> medias = new ArrayList<>();
        medias.add(media);
        // The media list is passed under the "sessions_array" extra, and visible() attaches the
        // window so the theme list lays out its holders.
        ScanActivity viewer = Robolectric.buildActivity(ScanActivity.class, new Intent(context, ScanActivity.class)
                .putParcelableArrayListExtra("sessions_array", medias)).setup().visible().get();
        RecyclerView viewerThemes = viewer.findViewById(R.id.recycler_view);
        viewerThemes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.picture_filter_item).performClick();
        // The viewer opens the editor for a result, so the intent is taken from the
        // started-for-result record.
        Intent edit = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals(VideoEditActivity.class.getName(), edit.getComponent().getClassName());

        VideoEditActivity activity = Robolectric.buildActivity(VideoEditActivity.class, edit).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // no theme: the first nine seconds of the preview
        assertEquals(1, activity.getEditSession().getClips().size());
        // With no theme chosen the editor holds one 9,000 ms clip of the 40 s preview.
        assertEquals(9_000, activity.getEditSession().getClips().get(0).getDurationMs());

        RecyclerView themes = activity.findViewById(R.id.recycler_view);
        themes.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.picture_filter_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // refresh, cut from a preview longer than sixteen seconds into the theme's own shots
        assertEquals(5, activity.getEditSession().getThemeId());
        List<VideoClipInfo> clips = activity.getEditSession().getClips();
        // Every recut clip must still come from the preview file.
        assertTrue(clips.size() > 1);
        for (VideoClipInfo clip : clips) {
            assertEquals(preview.getPath(), new File(clip.getVideoPath()).getPath());
        }
        SeekBar bar = activity.findViewById(R.id.seek_bar);
        // A maximum above zero shows the seek bar was given the new total length for playback.
        assertTrue(bar.getMax() > 0);
    }

    @Test
    public void longPressDraggingTheAddItemOrAClipOntoItKeepsTheClipTimeline() throws Exception {
        OriVideo media = videoWithPreview("VID_0003.mp4");
        File preview = new File(media.getPreviewPath());
        VideoEditActivity activity = editClipsOf(media);
        RecyclerView timeline = activity.findViewById(R.id.framesLayout).findViewById(R.id.recycler_view);
        View clip = timeline.findViewHolderForAdapterPosition(0).itemView;
        View add = timeline.findViewHolderForAdapterPosition(1).itemView;

        // the add item up over the clip, then the clip down over the add item
        longPressDrag(timeline, add, -add.getBottom());
        longPressDrag(timeline, clip, add.getBottom());
        // Neither drag may change the session: it still holds one clip of the preview.
        assertEquals(1, activity.getEditSession().getClips().size());
        assertEquals(preview.getPath(), activity.getEditSession().getClips().get(0).getVideoPath());
    }

    @Test
    public void theAddItemHidesAtTheTwentiethClipAndShowsAgainAfterADelete() throws Exception {
        OriVideo media = videoWithPreview("VID_0004.mp4");
        VideoEditActivity activity = editClipsOf(media);
        FramesListLayoutV2 layout = activity.findViewById(R.id.framesLayout);
        RecyclerView timeline = layout.findViewById(R.id.recycler_view);
        // 30 × 64 = 1920 px of height lets the timeline bind holders up to position 20 without
        // scrolling.
        timeline.getLayoutParams().height = 30 * 64;
        timeline.requestLayout();
        // Nineteen added clips plus the first give twenty clips, and the add item sits at position
        // 20.
        for (int i = 1; i < 20; i++) {
            layout.addClip(new VideoClipInfo(media.getPreviewPath(), 0L, 1_000L));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // At twenty clips, the add icon on the item after the last clip is hidden.
        assertEquals(View.GONE, timeline.findViewHolderForAdapterPosition(20).itemView.findViewById(R.id.iv_add).getVisibility());

        timeline.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_del).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting the first clip leaves nineteen, and the add icon shows again at position 19.
        assertEquals(View.VISIBLE, timeline.findViewHolderForAdapterPosition(19).itemView.findViewById(R.id.iv_add).getVisibility());
    }

    @Test
    public void aClipPastTheFirstMinuteGetsItsFrameStripScrolledToItsRange() throws Exception {
        OriVideo media = videoWithPreview("VID_0005.mp4");
        DataSource preview = DataSource.toDataSource(media.getPreviewPath());
        ShadowMediaMetadataRetriever.addMetadata(preview, MediaMetadataRetriever.METADATA_KEY_DURATION, "90000");
        for (long ms = 0; ms < 90_000; ms += 6_000) {
            // Frames every 6 s over 90 s make fifteen frames. The retriever's frame times are in
            // microseconds, hence ms * 1000.
            ShadowMediaMetadataRetriever.addFrame(preview, ms * 1000, Bitmap.createBitmap(80, 48, Bitmap.Config.ARGB_8888));
        }
        VideoEditActivity activity = editClipsOf(media);
        FramesListLayoutV2 layout = activity.findViewById(R.id.framesLayout);
        RecyclerView timeline = layout.findViewById(R.id.recycler_view);

        // fifty to seventy seconds: the strip is ten seconds along, as the range is drawn
        layout.addClip(new VideoClipInfo(media.getPreviewPath(), 50_000L, 20_000L));
        RecyclerView strip = null;
        // The frame strip is filled in the background, so the loop polls for up to 100 rounds of
        // 20 ms for the new clip at position 1 and its fifteen frames.
        for (int i = 0; i < 100 && (strip == null || strip.getAdapter().getItemCount() < 15); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder clip = timeline.findViewHolderForAdapterPosition(1);
            strip = clip == null ? null : clip.itemView.findViewById(R.id.recyclerView);
        }
        assertEquals(15, strip.getAdapter().getItemCount());
        // The formula sets 60 s equal to ten frame widths, so 10 s is 10/6, about 1.67 widths. One
        // pixel of slack covers integer rounding.
        assertEquals(10_000 * 10 * strip.getChildAt(0).getWidth() / 60_000, strip.computeHorizontalScrollOffset(), 1);
    }

    /** The editor opened on the video's clips, with its first layout done. */
    private VideoEditActivity editClipsOf(OriVideo media) {
        // The video rides in the "video" extra, with "edit_type" 1 selecting clip editing.
        VideoEditActivity activity = Robolectric.buildActivity(VideoEditActivity.class, new Intent(context, VideoEditActivity.class)
                .putExtra("video", media).putExtra("edit_type", 1)).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** An album video whose preview file is forty seconds long. */
    private static OriVideo videoWithPreview(String name) throws Exception {
        DbAlbumMedia row = new DbAlbumMedia();
        row.setName(name);
        row.setType(2);
        OriVideo media = new OriVideo(row);
        File preview = new File(media.getPreviewPath());
        preview.getParentFile().mkdirs();
        preview.createNewFile();
        // 40,000 ms is registered for the preview path, so the editor reads the preview as 40 s
        // long.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(preview.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "40000");
        return media;
    }

    private static void longPressDrag(RecyclerView list, View item, float dy) {
        long down = SystemClock.uptimeMillis();
        // Touches start one pixel inside the item's top-left corner, in the list's coordinates, so
        // they land on that item.
        float x = item.getLeft() + 1, y = item.getTop() + 1;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // One second of looper time passes the long-press timeout before any movement is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A move in place comes before the real move, so the drag is picked up from the long press
        // before the item shifts by dy.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
