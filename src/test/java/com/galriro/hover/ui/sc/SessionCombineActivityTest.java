/*
 * Robolectric tests that open the session-combine screen with one scene pair and six eight-second
 * clips of one video, then drive a theme export. The first test picks the theme at list position
 * 1, starts the export with the next button, and waits for a progress dialog and a single session_
 * file in the combiner's output folder. The second calls the player fragment's exportTheme
 * directly, then checks the written movie's format and that reported progress ends at 90. await
 * polls a condition while advancing the main looper's clock, so delayed posts from background
 * rendering become due.
 */
package com.galriro.hover.ui.sc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import com.app.combine.BaseCombiner;
import com.galriro.core.db.entity.VideoInfo2;
import com.galriro.hover.R;
import com.galriro.hover.domain.AlbumVideoMeta;
import com.galriro.hover.domain.VideoClip;
import com.galriro.hover.newui.session.sc.task.SceneSessionPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SessionCombineActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs up to 200 rounds of 20 ms of real sleep plus 200 ms of looper time, so at most about 4
     * s of wall time. It returns silently on timeout and leaves the next assertion to fail.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /**
     * Clips start at 0, 10000, …, 50000 ms and each ends 8000 ms later, giving six clips, from
     * 0–8000 up to 50000–58000. The last argument of each clip is 50.
     */
    private SessionCombineActivity open() {
        ArrayList<SceneSessionPair> pairs = new ArrayList<>();
        SceneSessionPair pair = new SceneSessionPair();
        pair.sceneType = 3;
        pair.timestamp = 1234L;
        pairs.add(pair);
        AlbumVideoMeta video = new AlbumVideoMeta(new VideoInfo2(5L, 1L, "", "VID_0001.mp4"));
        ArrayList<VideoClip> clips = new ArrayList<>();
        for (long start = 0; start < 60_000; start += 10_000) {
            clips.add(new VideoClip(video, start, start + 8_000, 50));
        }
        // visible() attaches the window, so the screen's views are laid out and can be clicked.
        return Robolectric.buildActivity(SessionCombineActivity.class, new Intent(context, SessionCombineActivity.class)
                .putParcelableArrayListExtra("id_list", pairs)
                .putParcelableArrayListExtra("video_clip_list", clips)).setup().visible().get();
    }

    @Test
    public void aChosenThemeIsPreviewedAndExportedWithItsProgress() throws Exception {
        SessionCombineActivity activity = open();
        RecyclerView themes = activity.findViewById(R.id.recycler_view);
        // Idling binds the theme list's rows before the row at position 1 is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        themes.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // List position 1 selects styleList[1], so the list order follows the table's order.
        assertEquals(ThemeTable.styleList[1], activity.getCurrentItem());
        SeekBar bar = activity.findViewById(R.id.seek_bar);
        // the refresh theme's shots, then the logo
        assertTrue(bar.getMax() > 0);

        activity.findViewById(R.id.next).performClick();
        // The poll may time out, so the following assertNotNull is what fails the test when no
        // dialog appears.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("progress_dialog") != null);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("progress_dialog"));

        // the rendered movie is joined to its music in the sessions' folder
        File movies = new File(BaseCombiner.outputDir);
        // list() returns null while the folder does not exist, hence the null check before reading
        // its length.
        await(() -> movies.list() != null && movies.list().length > 0);
        String[] made = movies.list();
        // Exactly one file must be written, and its name must start with session_.
        assertTrue(made != null && made.length == 1 && made[0].startsWith("session_"));
    }

    @Test
    public void theMovieRendersThroughTheThemePlayerUpToNinetyPercentBeforeItsMusic() throws Exception {
        SessionCombineActivity activity = open();
        ScVideoFragmentV21 player = (ScVideoFragmentV21) activity.getSupportFragmentManager()
                .findFragmentById(R.id.video_view_panel);
        // Progress values are kept in a synchronized list so that callback threads can add to it
        // while the test thread reads it.
        List<Float> progress = Collections.synchronizedList(new ArrayList<Float>());
        // A one-element array lets the anonymous callback store the duration, because a captured
        // local must be effectively final.
        long[] length = new long[1];
        player.exportTheme(ThemeTable.styleList[1], context.getCacheDir() + "/movie.mp4", new ScVideoFragmentV21.ExportCallback() {
            public void onComplete() {
            }

            public void onProgress(float p) {
                progress.add(p);
            }

            public void onStart(long duration) {
                length[0] = duration;
            }

            public void onError(Throwable err) {
            }
        });
        // The wait ends only when exactly 90 has been reported.
        await(() -> progress.contains(90f));
        assertTrue(length[0] > 0);
        MediaExtractor movie = new MediaExtractor();
        movie.setDataSource(context.getCacheDir() + "/movie.mp4");
        // Track 0 of the written file must be 1280×720 at 20,000,000 bits per second.
        assertEquals(1280, movie.getTrackFormat(0).getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(720, movie.getTrackFormat(0).getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(20000000, movie.getTrackFormat(0).getInteger(MediaFormat.KEY_BIT_RATE));
        // The last progress value is 90, within 0.01, and the first is below it, so progress
        // climbed and stopped there.
        assertEquals(90f, progress.get(progress.size() - 1), 0.01f);
        assertTrue(progress.get(0) < 90f);
    }
}
