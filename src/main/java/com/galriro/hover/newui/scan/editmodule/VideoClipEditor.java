/*
 * Decides how a source video is cut into frames and which theme entry fits its length. The
 * constructor measures the media once, from the preview file if it exists or else the original
 * video, and that length drives both theme choice and rebuildFrames. rebuildFrames either splits
 * the preview or, with no preview, uses segments stored in the app database. If no segments are
 * found, it splits the original video instead. Normal mode uses a 3 to 16 s window and 5 s parts,
 * and long mode uses 6 to 24 s and 10 s parts.
 */
package com.galriro.hover.newui.scan.editmodule;

import android.net.Uri;
import android.util.Log;

import com.galriro.core.db.entity.DbSessionStorageDao;
import com.galriro.core.db.entity.SessionStorage;
import com.galriro.core.db.entity.VideoInfo2;
import com.galriro.core.db.entity.VideoSegment;
import com.galriro.core.BaseApplication;
import com.galriro.hover.domain.Media;
import com.galriro.hover.ui.sc.ThemeItem;
import com.galriro.hover.ui.sc.ThemeTable;
import com.galriro.hover.videoeditor.c.MediaHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import rqg.fantasy.muses.VideoFrameSource;

/**
 * Video clip generate helper
 */
public class VideoClipEditor {
    private static final String TAG = VideoClipEditor.class.getSimpleName();
    /**
     * Theme ids index both tables, so an id must be valid in each of them.
     */
    private ThemeItem[] shortThemes = ThemeTable.shortStyleList;
    private ThemeItem[] longThemes = ThemeTable.longStyleList;
    private ThemeItem selectedTheme;
    private Media media;
    private long durationMills;
    private boolean longMode;
    private int themeId;
    private ArrayList<VideoFrameSource> frames = new ArrayList<>();

    public VideoClipEditor(Media media, int themeId) {
        Log.d(TAG, "VideoClipEdit() called with: media = [" + media + "], themeId = [" + themeId + "]");
        this.media = media;
        if (new File(media.getPreviewPath()).exists()) {
            durationMills = MediaHelper.getDuration(Uri.fromFile(new File(media.getPreviewPath())));
        } else {
            durationMills = MediaHelper.getDuration(Uri.fromFile(new File(media.getVideoPath())));
        }
        longMode = false;

        this.themeId = themeId;
        // Theme 4 turns on long mode, which moves the window for using the long table from 3–16 s
        // to 6–24 s. With theme 2, a 10 s video gets longThemes[2] and a 20 s one gets
        // shortThemes[2].
        if (this.themeId == 4) {
            longMode = true;
        }
        if (!longMode) {
            if (durationMills > 3 * 1000L && durationMills < 16 * 1000L) {
                this.selectedTheme = longThemes[this.themeId];
            } else {
                this.selectedTheme = shortThemes[this.themeId];
            }
        } else {
            if (durationMills > 6 * 1000L && durationMills < 24 * 1000L) {
                this.selectedTheme = longThemes[this.themeId];
            } else {
                this.selectedTheme = shortThemes[this.themeId];
            }
        }
    }

    /**
     * longMode is set before the frames are built because addRandomFrame reads it to halve
     * lengths.
     */
    public void rebuildFrames(boolean isDouble) {
        frames.clear();
        if (!isDouble) {
            longMode = false;
            if (new File(media.getPreviewPath()).exists()) {
                addFramesForRange(media.getPreviewPath(), 3 * 1000, 16 * 1000, 20 * 1000, 5 * 1000);
            } else {
                buildFrames(3 * 1000, 16 * 1000, 20 * 1000, 5 * 1000);
            }
        } else {
            longMode = true;
            if (new File(media.getPreviewPath()).exists()) {
                addFramesForRange(media.getPreviewPath(), 6 * 1000, 24 * 1000, 32 * 1000, 10 * 1000);
            } else {
                buildFrames(6 * 1000, 24 * 1000, 32 * 1000, 10 * 1000);
            }
        }
    }

    /**
     * Durations above startRange up to and including endRange give one random frame. Durations
     * below blockSize give four equal parts. Anything else is split into duration/timeSplit equal
     * parts, at least one. For example, in normal mode 18 s gives four 4500 ms frames, and 40 s gives eight 5000
     * ms frames.
     */
    private void addFramesForRange(String path, int startRange, int endRange, int blockSize, int timeSplit) {
        if (durationMills > startRange && durationMills <= endRange) {
            if (!longMode) {
                addRandomFrame(path, 9 * 1000);
            } else {
                addRandomFrame(path, 18 * 1000);
            }
        } else if (durationMills > endRange && durationMills < blockSize) {
            List<VideoCustomClip> customClips = splitIntoClips(media, 4, durationMills / 4);
            for (int i = 0; i < 4; i++) {
                VideoCustomClip customClip = customClips.get(i);
                frames.add(new VideoFrameSource(customClip.getEndTime() - customClip.getStartTime(), path, 0f, customClip.getStartTime(), customClip.getStartTime()));

            }
        } else {
            // Durations at or below startRange also land here: a 2 s video in normal mode gives
            // count 1 and one frame covering all of it. Because count is floor(duration /
            // timeSplit), each part is at least timeSplit long; 23 s gives four parts of 5750 ms.
            int count = Math.max(1, (int) (durationMills/timeSplit));
            List<VideoCustomClip> customClips = splitIntoClips(media, count, durationMills / count);
            for (int i = 0; i < count; i++) {
                VideoCustomClip customClip = customClips.get(i);
                frames.add(new VideoFrameSource(customClip.getEndTime() - customClip.getStartTime(), path, 0f, customClip.getStartTime(), customClip.getStartTime()));
            }
        }
    }

    /**
     * In normal mode with time 9000, a 12 s video gives range 3, a start of 0, 1000 or 2000 ms and
     * a 9000 ms frame, while an 8 s video gives one 8000 ms frame from 0. In long mode the length
     * is halved: a 20 s video gives a 9000 ms frame and a 10 s one a 5000 ms frame. When the
     * excess is under one second, range is 0, so nextInt is skipped and the frame starts at 0.
     */
    private void addRandomFrame(String path, int time) {
        Random random = new Random();
        long startMills = 0L, testDuration = durationMills;
        if (longMode) {
            testDuration /= 2;
        }

        if (durationMills > time) {
            int range = (int) (Math.abs(durationMills - time) / 1000);
            if (range > 0) {
                startMills = (long) (random.nextInt(range) * 1000);
            }
            testDuration = !longMode ? startMills + time : startMills + time / 2;
        }
        frames.add(new VideoFrameSource(testDuration - startMills, path, 0f, startMills, startMills));
    }

    /**
     * Matches storage rows on the media's storage id and order, then returns the segments of the
     * video whose cover equals the media name. When several match, the last one found wins, and
     * null means none matched.
     */
    private List<VideoSegment> findStoredClips(Media media) {
        List<SessionStorage> sessionStorages = BaseApplication.getAppComponent().getSessionStorageDao().queryBuilder()
                .where(DbSessionStorageDao.Properties.sessionIdProperty.eq(media.getStorageId()),
                        DbSessionStorageDao.Properties.sceneIdProperty.eq(media.getOrder()))
                .build().forCurrentThread().list();
        List<VideoSegment> clips = null;
        if (sessionStorages != null && sessionStorages.size() > 0) {
            for (SessionStorage sessionStorage : sessionStorages) {
                List<VideoInfo2> videoInfo2s = sessionStorage.getVideoInfos();
                for (VideoInfo2 videoInfo2 : videoInfo2s) {
                    if (videoInfo2.getCover().equals(media.getName())) {
                        clips = videoInfo2.getSegments();
                    }
                }
            }
        }
        return clips;
    }

    /**
     * Builds count back-to-back parts starting at 0. For example, count 3 with 5000 gives 0–5000,
     * 5000–10000 and 10000–15000.
     */
    private List<VideoCustomClip> splitIntoClips(Media media, int count, long durationSingle) {
        List<VideoCustomClip> customClips = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            VideoCustomClip customClip = new VideoCustomClip(i * durationSingle, (i + 1) * durationSingle);
            customClips.add(customClip);
        }
        return customClips;
    }

    /**
     * With stored segments, a duration strictly inside the window gives one random frame, so
     * endRange itself is excluded. Any other duration gives one frame per segment, of length
     * getDuration minus getEndOffset starting at getEndOffset, with the segment index as the third
     * argument.
     */
    private void buildFrames(int startRange, int endRange, int blockSize, int timeSplit) {
        List<VideoSegment> videoSegments = findStoredClips(media);
        if (videoSegments == null) {
            addFramesForRange(media.getVideoPath(), startRange, endRange, blockSize, timeSplit);
        } else {
            String path = media.getVideoPath();
            if (durationMills > startRange && durationMills < endRange) {
                if (!longMode) {
                    addRandomFrame(path, 9 * 1000);
                } else {
                    addRandomFrame(path, 18 * 1000);
                }
            } else {
                for (VideoSegment segment : videoSegments) {
                    frames.add(new VideoFrameSource(segment.getDuration() - segment.getEndOffset(),
                            path,
                            segment.getIndex(),
                            segment.getEndOffset(),
                            segment.getEndOffset()));
                }
            }
        }
    }

    /**
     * isDouble true always picks from the long table. Otherwise theme 4 uses the 6–24 s window and
     * other themes the 3–16 s one. longMode is not changed here.
     */
    public void setThemeId(int themeId, boolean isDouble) {
        this.themeId = themeId;
        if (!isDouble) {
            if (themeId == 4) {
                if (durationMills > 6 * 1000L && durationMills < 24 * 1000L) {
                    this.selectedTheme = longThemes[this.themeId];
                } else {
                    this.selectedTheme = shortThemes[this.themeId];
                }
            } else {
                if (durationMills > 3 * 1000L && durationMills < 16 * 1000L) {
                    this.selectedTheme = longThemes[this.themeId];
                } else {
                    this.selectedTheme = shortThemes[this.themeId];
                }
            }
        } else {
            this.selectedTheme = longThemes[this.themeId];
        }
    }

    public ArrayList<VideoFrameSource> getFrames() {
        return frames;
    }

    public ThemeItem getSelectedTheme() {
        return selectedTheme;
    }
}
