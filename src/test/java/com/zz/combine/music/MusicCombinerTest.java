/*
 * Checks the order of callbacks MusicCombiner gives its CombineFilter while combining programs,
 * with media tracks registered in Robolectric's ShadowMediaExtractor. setUp points BaseCombiner's
 * static output folder at the files folder and registers a 44100 Hz, two-channel audio/mp4a-latm
 * track for c_action_60s in the cache; program builds each VideoOnlyCombiner from one registered 6
 * s clip. The Steps filter writes a word per callback into steps and counts down ended on
 * onCombineFinished, which combine awaits for up to 10 s before returning the list.
 */
package com.zz.combine.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaFormat;

import com.app.combine.BaseCombiner;
import com.app.combine.Media2;
import com.app.combine.SegmentScheduler;
import com.zz.combine.media.FileMediaSource;
import com.zz.combine.video.FrameStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MusicCombinerTest {

    /**
     * Written from the combiner's callbacks and read by the test after the latch, so the list is
     * synchronized.
     */
    private final List<String> steps = Collections.synchronizedList(new ArrayList<String>());
    /**
     * A count of one, released only by onCombineFinished.
     */
    private final CountDownLatch ended = new CountDownLatch(1);
    private Context context;
    /**
     * When set, applyFilter stops the combiner during the first program.
     */
    private boolean cancelAtFilter;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // outputDir is static, so each test sets it again.
        BaseCombiner.outputDir = context.getFilesDir() + "/combine/";
        MediaFormat music = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        // The audio track for the cache path c_action_60s gets 64 zero bytes of sample data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context.getCacheDir() + "/c_action_60s"), music, new byte[64]);
    }

    /** One 6 s clip in the action theme, ready to combine as PresenterV19 makes it. */
    private VideoOnlyCombiner program(String name) throws IOException {
        File clip = new File(context.getCacheDir(), name + ".mp4");
        // An empty file so the path exists; its track comes from ShadowMediaExtractor.
        new FileOutputStream(clip).close();
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        // KEY_DURATION is in microseconds: 6_000_000 is 6 s.
        video.setLong(MediaFormat.KEY_DURATION, 6_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()), video, new byte[64]);
        FileMediaSource theme = new FileMediaSource();
        theme.open(context);
        SegmentScheduler scheduler = new SegmentScheduler(theme);
        Media2 media = new Media2(clip.getPath());
        media.open();
        scheduler.add(media);
        return new VideoOnlyCombiner(theme, new FrameStream(scheduler.getSegments()));
    }

    private List<String> combine(VideoOnlyCombiner... programs) throws InterruptedException {
        MusicCombiner combiner = new MusicCombiner(context, new Steps());
        for (VideoOnlyCombiner program : programs) {
            combiner.addProgram(program);
        }
        combiner.startCombine();
        // A false await fails the test instead of letting it hang.
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        return steps;
    }

    @Test
    public void eachProgramRunsItsStepsInOrderThenTheCombinerEnds() throws Exception {
        // With two programs: one logo first, then start, task, filter and movie for each program,
        // and a single end.
        assertEquals(Arrays.asList("logo", "start", "task", "filter", "movie", "start", "task", "filter", "movie", "end"),
                combine(program("a"), program("b")));
    }

    @Test
    public void stopDuringAProgramEndsTheCombinerWithoutAMovie() throws Exception {
        cancelAtFilter = true;
        // Stopping inside the first program's applyFilter leaves no movie and no second program,
        // yet end still arrives.
        assertEquals(Arrays.asList("logo", "start", "task", "filter", "end"), combine(program("a"), program("b")));
    }

    private class Steps implements CombineFilter {
        @Override
        public void onStartCombine(BaseCombiner combiner, BaseCombiner.CombineTask task) {
            steps.add("start");
            // Each task gets its own listener; an error would record "error" and so break the
            // expected list.
            task.setListener(new BaseCombiner.CombineTask.Listener() {
                @Override
                public void onStart() {
                    steps.add("task");
                }

                @Override
                public void onVideoFinished(String path) {
                    steps.add("movie");
                }

                @Override
                public void onError(Throwable throwable) {
                    steps.add("error");
                }

                @Override
                public void onProgress(float progress) {
                }
            });
        }

        @Override
        public void onCombineStep(BaseCombiner combiner, String currentPath, String lastOutPath, BaseCombiner.CombineTask task) {
        }

        @Override
        public void generateLogoVideo(BaseCombiner combiner, String logoOut) {
            steps.add("logo");
        }

        @Override
        public void onCombineFinished(BaseCombiner combiner) {
            steps.add("end");
            ended.countDown();
        }

        @Override
        public boolean applyFilter(MusicCombiner combiner, FrameStream video, String savePath, BaseCombiner.CombineTask task) {
            steps.add("filter");
            if (cancelAtFilter) {
                combiner.stop();
            }
            return true;
        }
    }
}
