/*
 * Robolectric tests for the trimming screen, plus the static video() helper that the other editor
 * tests share to create inputs. video() writes an empty file and registers a duration for it with
 * the shadow metadata retriever and media player, so the app reads a length from a file with no
 * media data. The tests cover adding videos from the trim, sending the whole video on to music,
 * returning a range to the clip list, a failed cut dismissing its progress dialog, and a selection
 * under a second starting nothing.
 */
package com.galriro.hover.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.galriro.hover.R;
import com.galriro.hover.videoeditor.bean.VideoInfo;
import com.galriro.hover.videoeditor.view.trim.NewVideoTrimmerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoEditingActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Fresco.initialize(context);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A video file of the given length, as the media retriever reports it. */
    static String video(Context context, String name, long durationMs) throws IOException {
        // The file goes in the app's files folder, so a name used twice in one test overwrites the
        // same file.
        File file = new File(context.getFilesDir(), name);
        new FileOutputStream(file).close();
        // The duration is registered by path for the retriever and by file Uri for the player, so
        // either lookup finds the same length.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        // The MediaInfo arguments are the duration and a preparation delay of 0; the cast to int
        // limits durations to Integer.MAX_VALUE milliseconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(file)),
                new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
        return file.getPath();
    }

    private VideoEditingActivity open(Intent intent) {
        return Robolectric.buildActivity(VideoEditingActivity.class, intent).setup().get();
    }

    /**
     * Positions are in milliseconds, so the chosen range runs from 2000 to 7000 on the trimmer.
     */
    private VideoEditingActivity openWithTwoToSevenSecondsChosen(String input) {
        VideoEditingActivity activity = open(new Intent(context, VideoEditingActivity.class)
                .putExtra("input_video_path", input));
        NewVideoTrimmerView trimmer = activity.findViewById(R.id.videoTrimmerView);
        trimmer.setStartPosition(2_000);
        trimmer.setEndPosition(7_000);
        return activity;
    }

    @Test
    public void theChosenRangeGoesWithTheAddedVideosToTheClipList() throws IOException {
        String input = video(context, "in.mp4", 20_000);
        VideoEditingActivity activity = openWithTwoToSevenSecondsChosen(input);

        activity.findViewById(R.id.edit_left).performClick();
        // The add button starts the video picker for a result.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AddVideosActivity.class.getName(), pick.getComponent().getClassName());
        ArrayList<VideoInfo> added = new ArrayList<>();
        added.add(new VideoInfo());
        // Delivering the picker's result with one empty VideoInfo is enough for the screen to
        // start the clip list, with no further tap.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("checked_videos", added));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MultipleVideosEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(input, next.getStringExtra("input_video_path"));
        // The clip list receives the input path, the 2000–7000 range and the one added video.
        assertEquals(2_000, next.getIntExtra("edited_video_trim_starttime", -1));
        assertEquals(7_000, next.getIntExtra("edited_video_trim_endtime", -1));
        assertEquals(1, ((ArrayList<?>) next.getSerializableExtra("multiple_videos")).size());
    }

    @Test
    public void aTrimOfTheClipListReturnsItsRangeAndTheUntrimmedWholeGoesOnToTheMusic() throws IOException {
        String input = video(context, "whole.mp4", 20_000);
        VideoEditingActivity single = open(new Intent(context, VideoEditingActivity.class)
                .putExtra("input_video_path", input));
        // the whole video chosen: nothing to cut, the file itself goes on
        single.findViewById(R.id.center).performClick();
        // Idling runs the work posted by the tap before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent music = shadowOf(single).getNextStartedActivity();
        assertEquals(AddAudiosActivity.class.getName(), music.getComponent().getClassName());
        // The whole video goes on under the input's own path, not as a cut copy.
        assertEquals(input, music.getStringExtra("input_video_path"));

        VideoEditingActivity fromList = open(new Intent(context, VideoEditingActivity.class)
                .putExtra("input_video_path", input)
                .putExtra("is_from_multiple_videos", true));
        // The export callback is called directly, as a finished cut would call it, with a cut file
        // Uri and a 3000–9000 range. The file need not exist.
        fromList.onExported(Uri.fromFile(new File(input + ".cut.mp4")), 3_000, 9_000);
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = shadowOf(fromList).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(fromList).getResultCode());
        // A trim opened from the clip list returns the cut file's path and its range as its result
        // instead of starting the music step.
        assertEquals(input + ".cut.mp4", result.getStringExtra("edited_video_path"));
        assertEquals(3_000, result.getIntExtra("edited_video_trim_starttime", -1));
        assertEquals(9_000, result.getIntExtra("edited_video_trim_endtime", -1));
    }

    @Test
    public void aCutThatFailsTakesItsProgressAway() throws Exception {
        // the file has no video track, so the cut of the chosen range fails
        String input = video(context, "broken.mp4", 20_000);
        VideoEditingActivity activity = openWithTwoToSevenSecondsChosen(input);
        activity.findViewById(R.id.center).performClick();
        // The private progressDialog field is read so its state can be polled after the failure.
        ProgressDialog progress = ReflectionHelpers.getField(activity, "progressDialog");
        // The loop ends once this dialog is the latest one and has stopped showing, or after 200
        // rounds of 20 ms.
        for (int i = 0; i < 200 && (ShadowDialog.getLatestDialog() != progress || progress.isShowing()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // assertSame fails if any later dialog has become the latest one.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        // No screen may start after a failed cut.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aSelectionShorterThanASecondIsNotExported() throws IOException {
        String input = video(context, "short.mp4", 20_000);
        VideoEditingActivity activity = open(new Intent(context, VideoEditingActivity.class)
                .putExtra("input_video_path", input));
        NewVideoTrimmerView trimmer = activity.findViewById(R.id.videoTrimmerView);
        trimmer.setStartPosition(5_000);
        // This selection lasts 500 ms, below the one-second minimum the test name states.
        trimmer.setEndPosition(5_500);
        activity.findViewById(R.id.center).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is started, because the selection is below that minimum.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
