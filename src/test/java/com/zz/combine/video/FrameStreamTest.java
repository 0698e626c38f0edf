/*
 * Checks how SegmentScheduler with the ChaplinSource theme places two 6 s clips, and how
 * FrameStream computes its duration once a logo tail is added and smoothing is set from the theme.
 * clip registers a video track of the given length for an empty cache file and opens it as Media2.
 */
package com.zz.combine.video;

import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import com.app.combine.Media2;
import com.app.combine.SegmentScheduler;
import com.app.combine.TimedMedia;
import com.zz.combine.media.ChaplinSource;
import com.zz.combine.media.SlowMediaSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FrameStreamTest {

    private static Media2 clip(String name, long durationMs) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".mp4");
        new FileOutputStream(file).close();
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        // KEY_DURATION is in microseconds, hence durationMs times 1000.
        format.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, new byte[16]);
        Media2 media = new Media2(file.getPath());
        media.open();
        return media;
    }

    @Test
    public void slowThemePlaysItsClipsAtDoubleSpeedAndTheTailAsItIs() throws IOException {
        // the black and white theme's slots end at 3000, 6000 (key), 9000, 12000 (key), ...
        SegmentScheduler scheduler = new SegmentScheduler(new ChaplinSource());
        scheduler.add(clip("a", 6000));
        scheduler.add(clip("b", 6000));
        assertEquals(2, scheduler.getSegments().size());
        // Two 6 s clips: the second segment ends at 12000.
        assertEquals(12000, scheduler.getSegments().get(1).getEndTimeMillis());

        // as the preview builds it: the logo tail after the clips, smooth for a slow theme
        FrameStream stream = new FrameStream(scheduler.getSegments());
        TimedMedia tail = new TimedMedia(14000, 2);
        tail.media = clip("logo", 2000);
        stream.addFrame(tail);
        // ChaplinSource is a SlowMediaSource here, so smoothing is on.
        stream.setSmooth(scheduler.getSource() instanceof SlowMediaSource);
        // Worked: the 12000 ms of clips count at double speed as 6000, plus the 2000 ms tail as it
        // is, 8000 in all.
        assertEquals(12000 / 2 + 2000, stream.getDurationMs());
    }
}
