/*
 * Frees clip storage by walking every stored session in a fixed order and summing the quality
 * values of clips still on disk until a threshold is reached, then deleting the files of every
 * session after that point. checkStorageAsync runs this pass on the RxJava io scheduler, while
 * checkVideoClipStorage runs it on the calling thread. Clip records whose files are gone or have
 * just been deleted are marked cached and written back in one batch. updateClipDuration separately
 * marks a clip downloaded and stores its measured length.
 */
package com.galriro.hover.newui.session.sc;

import android.util.Log;

import com.galriro.core.db.entity.SessionStorage;
import com.galriro.core.db.entity.VideoInfo2;
import com.galriro.core.db.entity.VideoSegment;
import com.galriro.core.BaseApplication;
import com.galriro.hover.domain.VideoClip;
import com.galriro.hover.download2.FileUtils;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SCStorageHelper {

    /**
     * Compared against the running sum of getQuality() values returned by collectUnusedClips;
     * sessions are kept until that sum reaches this value.
     */
    private static final int THRESHOLD_SC_STORAGE_COUNT = 307200;

    public static void checkStorageAsync(){
        // observeOn(Schedulers.io()) moves delivery of the single item off the caller's thread,
        // and with it the whole storage pass.
        Observable.just("").observeOn(Schedulers.io()).subscribe(s -> {
            checkVideoClipStorage();
        });
    }

    /**
     * Returns the first downloaded segment whose file, mapped through FileUtils.getClipPath,
     * exists; returns null when none does, including for an empty list.
     */
    private static VideoSegment findExistingClip(List<VideoSegment> clipList) {
        for (VideoSegment videoClip : clipList) {
            if (videoClip.isDownloaded()) {
                String p = FileUtils.getClipPath(videoClip.getPath());

                if (FileUtils.isExistingFile(p)) {
                    return videoClip;
                }
            }
        }
        return null;
    }

    // 保留最后文件夹 删除最前的文件夹的文件剪辑
    public static void checkVideoClipStorage(){
        List<SessionStorage> sessionStorageList =
                BaseApplication.getAppComponent().getSessionStorageDao().loadAll();

        // 排序由早到晚
        Collections.sort(sessionStorageList, new Comparator<SessionStorage>() {
            @Override
            public int compare(SessionStorage lhs, SessionStorage rhs) {
                List<VideoInfo2> lv = lhs.getVideoInfos();
                List<VideoInfo2> rv = rhs.getVideoInfos();
                // An empty list sorts before a non-empty one: sizes 0 and 3 give 0 - 3 = -3.
                if (lv.size() == 0 || rv.size() == 0) {
                    return lv.size() - rv.size();
                }
                // Only the first video info of each session, and the first clip of it found on
                // disk, decide the order.
                VideoInfo2 l1 = lv.get(0);
                VideoInfo2 r1 = rv.get(0);

                List<VideoSegment> lcv = l1.getSegments();
                List<VideoSegment> rcv = r1.getSegments();

                if (lcv.size() == 0 || rcv.size() == 0) {
                    return lcv.size() - rcv.size();
                }

                VideoSegment lc = findExistingClip(lcv);
                VideoSegment rc = findExistingClip(rcv);

                // A side with no downloaded file on disk sorts first; two such sides count as equal.
                if (lc == null || rc == null) {
                    return (lc == null ? 0 : 1) - (rc == null ? 0 : 1);
                }

                File lf = new File(FileUtils.getClipPath(lc.getPath()));
                File rf = new File(FileUtils.getClipPath(rc.getPath()));
                int result = 0;

                // If either file has vanished since findExistingClip, result stays 0 and the two
                // compare as equal; otherwise the older lastModified sorts first.
                if (lf.exists() && rf.exists()) {
                    result = Long.compare(lf.lastModified(), rf.lastModified());
                }
                return result;
            }
        });

        // Gathers every segment whose cached flag or file changed, for the single updateInTx at
        // the end.
        List<VideoSegment> deleteList = new ArrayList<>();

        int currentStorageCount = 0;
        int i = 0;
        // Example with the threshold 307200 and session sums of 200000, 150000 and 50000: the
        // first two are counted (total 350000), the check at the top then breaks with i = 2, and
        // the third session's files are deleted below. The session that crosses the threshold is
        // itself kept.
        for (; i < sessionStorageList.size(); i++) {
            if (currentStorageCount >= THRESHOLD_SC_STORAGE_COUNT) {
                break;
            }
            SessionStorage storage = sessionStorageList.get(i);
            List<VideoInfo2> videoInfoList = storage.getVideoInfos();

            currentStorageCount += collectUnusedClips(videoInfoList, deleteList);
        }
        Log.d("SCStorageHelper", "checkVideoClipStorage: " + currentStorageCount);

        // Continues from the index where counting stopped, so every session past that point loses
        // all its clip files.
        for (; i < sessionStorageList.size(); i++){
            SessionStorage storage = sessionStorageList.get(i);
            List<VideoInfo2> videoInfoList = storage.getVideoInfos();

            for (VideoInfo2 videoInfo : videoInfoList) {

                List<VideoSegment> clipList = videoInfo.getSegments();

                for (VideoSegment clip : clipList) {
                    // Every segment of these sessions is added for the update, but only those with
                    // an existing file are set cached before the file is deleted.
                    deleteList.add(clip);
                    String p = FileUtils.getClipPath(clip.getPath());

                    if (FileUtils.isExistingFile(p)) {
                        clip.setCached(true);
                        FileUtils.deleteFileIfExists(p);
                    }
                }
            }
        }

        // Persists, in one transaction, the cached flags set both in collectUnusedClips and in the
        // loop above; the segment rows stay in the table.
        BaseApplication.getAppComponent().getVideoClipDao().updateInTx(deleteList);
    }

    /**
     * Skips clips that are not downloaded or are already cached. For the rest, an existing file
     * adds the clip's getQuality() to the returned sum, and a missing file marks the clip cached
     * and adds it to deleteList. Returns 0 for an empty list.
     */
    protected static int collectUnusedClips(List<VideoInfo2> videoInfoList, List<VideoSegment> deleteList) {
        int count = 0;
        for (VideoInfo2 videoInfo : videoInfoList) {

            List<VideoSegment> clipList = videoInfo.getSegments();
            for (VideoSegment clip : clipList) {

                if (!clip.isDownloaded() || clip.isCached()) {
                    continue;
                }
                String p = FileUtils.getClipPath(clip.getPath());

                if (FileUtils.isExistingFile(p)) {
                    count += clip.getQuality();
                } else {
                    clip.setCached(true);
                    deleteList.add(clip);
                }
            }
        }
        return count;
    }

    public static void updateClipDuration(VideoClip clip) {
        // The downloaded flag is always set on the object, but it reaches the DAO only together
        // with a positive duration; a duration of 0 or less leaves the database row untouched.
        clip.setDownloaded(true);
        long duration = FileUtils.getVideoDuration(clip.getFilePath());
        if (duration > 0){
            clip.setLength(duration);
            BaseApplication.getAppComponent().getVideoClipDao().update(clip);
        }
    }
}
