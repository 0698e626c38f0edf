/*
 * Tests how the video clip editor chooses a theme and cuts a video into frame sources. The video
 * helper builds an album row and wraps it. It creates either the preview file or the video file
 * and registers a duration for that path with the shadow metadata retriever, which is all the
 * editor reads for length. Theme results are read back as the scene item's index. With a preview,
 * the frames come from cutting that file by time. With only the video file, the frames come from
 * the highlight segments stored in the session's database tables.
 */
package com.galriro.hover.newui.scan.editmodule;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import com.galriro.core.BaseApplication;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.db.entity.SessionStorage;
import com.galriro.core.db.entity.VideoInfo2;
import com.galriro.core.db.entity.VideoSegment;
import com.galriro.hover.domain.OriVideo;
import com.galriro.hover.ui.sc.items.SceneItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.List;

import rqg.fantasy.muses.VideoFrameSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class VideoClipEditorTest {

    /** An album video of the given length; with a preview file when asked. */
    private static OriVideo video(String name, long durationMs, boolean withPreview) throws IOException {
        DbAlbumMedia row = new DbAlbumMedia();
        row.setName(name);
        row.setType(2);
        row.setSceneId(3);
        row.setSessionId(77L);
        OriVideo media = new OriVideo(row);
        // Only one of the two paths gets a file and a duration, so which one exists decides
        // whether the editor works from the preview or from the stored segments.
        String path = new File(withPreview ? media.getPreviewPath() : media.getVideoPath()).getPath();
        new File(path).getParentFile().mkdirs();
        new File(path).createNewFile();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        return media;
    }

    private static int themeOf(OriVideo media, int position) {
        // The selected theme is cast to a scene item, so this helper assumes the editor always
        // picks one.
        return ((SceneItem) new VideoClipEditor(media, position).getSelectedTheme()).index;
    }

    @Test
    public void shortVideosPlayTheThemeOnTheirOwnClipsAndLongerOnesGetTheThemesCuts() throws IOException {
        // position 2 is Refresh (5), position 4 Chaplin (3), which plays at half speed
        assertEquals(1005, themeOf(video("a.mp4", 10_000, false), 2));
        // At position 2 a 10 s video expects 1005 and a 30 s one expects 5. At position 4 a 5 s
        // video expects 3 and a 20 s one 1003. So the length decides whether 1000 is added to the
        // theme's index.
        assertEquals(5, themeOf(video("b.mp4", 30_000, false), 2));
        assertEquals(3, themeOf(video("c.mp4", 5_000, false), 4));
        assertEquals(1003, themeOf(video("d.mp4", 20_000, false), 4));
    }

    @Test
    public void aPreviewIsCutIntoEqualClipsOrOneRandomClip() throws IOException {
        VideoClipEditor editor = new VideoClipEditor(video("e.mp4", 40_000, true), 1);
        editor.rebuildFrames(false);
        List<VideoFrameSource> frames = editor.getFrames();
        // A 40 s preview with false gives eight clips of 5 s each, so the last starts at 7 × 5,000
        // = 35,000 ms.
        assertEquals(8, frames.size());
        assertEquals(35_000, frames.get(7).getStartMills());
        assertEquals(5_000, frames.get(7).getTestDurationMills());

        editor.rebuildFrames(true);
        // The list fetched before the rebuild now holds four clips, so rebuildFrames refills the
        // same list that getFrames returned. With true, 40 s splits into four clips of 10 s.
        assertEquals(4, frames.size());
        assertEquals(10_000, frames.get(3).getTestDurationMills());

        editor = new VideoClipEditor(video("f.mp4", 14_000, true), 1);
        editor.rebuildFrames(false);
        assertEquals(1, editor.getFrames().size());
        // A 14 s preview yields only one 9 s clip rather than equal splits.
        assertEquals(9_000, editor.getFrames().get(0).getTestDurationMills());
    }

    @Test
    public void aPreviewShorterThanOneSplitIsOneWholeClip() throws IOException {
        VideoClipEditor editor = new VideoClipEditor(video("h.mp4", 2_000, true), 1);
        editor.rebuildFrames(false);
        assertEquals(1, editor.getFrames().size());
        assertEquals(0, editor.getFrames().get(0).getStartMills());
        // A 2 s preview, shorter than a single split, is kept whole from 0 ms.
        assertEquals(2_000, editor.getFrames().get(0).getTestDurationMills());
    }

    @Test
    public void withoutAPreviewTheSessionsHighlightClipsAreUsed() throws IOException {
        OriVideo media = video("g.mp4", 40_000, false);
        // The storage row is keyed by the video's order and storage id, and the video info row by
        // that storage's id and the video's name. That chain is how the editor finds the segments
        // for this video.
        SessionStorage storage = new SessionStorage(null, media.getOrder(), media.getStorageId(), "SN1");
        BaseApplication.getAppComponent().getSessionStorageDao().insert(storage);
        VideoInfo2 info = new VideoInfo2(null, storage.getId(), "", media.getName());
        BaseApplication.getAppComponent().getVideoInfoDao().insert(info);
        // a segment's offsets are the video's id, then its start and end; its index is the score
        BaseApplication.getAppComponent().getVideoClipDao().insert(
                new VideoSegment(null, info.getId(), 4_000L, 9_000L, 7, "g_4000_9000", 0, false, false));
        BaseApplication.getAppComponent().getVideoClipDao().insert(
                new VideoSegment(null, info.getId(), 20_000L, 26_000L, 3, "g_20000_26000", 0, false, false));

        VideoClipEditor editor = new VideoClipEditor(media, 1);
        editor.rebuildFrames(false);
        List<VideoFrameSource> frames = editor.getFrames();
        assertEquals(2, frames.size());
        assertEquals(4_000, frames.get(0).getStartMills());
        // Each frame's length is end minus start: 9,000 − 4,000 = 5,000 and 26,000 − 20,000 =
        // 6,000. The frames come out in order of start time.
        assertEquals(5_000, frames.get(0).getTestDurationMills());
        assertEquals(20_000, frames.get(1).getStartMills());
        assertEquals(6_000, frames.get(1).getTestDurationMills());
    }
}
