/*
 * Base presenter for combining scene sessions into one video. It holds the view, the scene/session
 * pairs and the clips, and it registers itself with the view as soon as it is constructed. After
 * an export file exists, `handleExportedFile` turns it into a stored `SCVideo` in this order:
 * rename it into place, read its duration, save it, write its thumbnail, link it to its sessions,
 * publish it, media-scan it and notify the view. The rename must come first because the duration
 * and thumbnail reads use the final path. The save must precede linking because the links need the
 * record id.
 */
package com.galriro.hover.ui.sc;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.galriro.core.db.entity.DbJoinSessionSCVideo;
import com.galriro.core.db.entity.DbJoinSessionSCVideoDao;
import com.galriro.core.BaseApplication;
import com.galriro.hover.domain.SCVideo;
import com.galriro.hover.domain.VideoClip;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.event.MediaEvents;
import com.galriro.hover.newui.session.sc.download.BaseSCPresenter;
import com.galriro.hover.newui.session.sc.task.SceneSessionPair;
import com.galriro.hover.videoeditor.c.MediaHelper;
import com.app.combine.Media2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("WeakerAccess")
abstract class BaseCombinePresenter implements ScContract.Presenter {

    protected ScContract.View2 view;

    protected List<SceneSessionPair> scenes;
    protected List<VideoClip> clips;

    protected List<Media2> exportItems = null;

    public BaseCombinePresenter(ScContract.View2 view, ArrayList<SceneSessionPair> sceneSessionPairs, ArrayList<VideoClip> videoClips) {
        this.view = view;
        // Registering here lets the view hold the presenter before the constructor returns, even
        // when the caller discards the new object.
        view.setPresenter(this);

        scenes = sceneSessionPairs;
        clips = videoClips;
    }

    @Override
    public List<VideoClip> getClips() {
        return clips;
    }

    protected void handleExportedFile(String exportPath) {
        SCVideo exportVideo = new SCVideo();
        // The name is the current time in whole seconds. For example, 1234567 ms gives "C_1234",
        // so two exports in the same second get the same name.
        exportVideo.setFileName("C_" + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        exportVideo.setCreateTime(System.currentTimeMillis());
        FileUtils.renameFile(exportPath, exportVideo.getVideoPath());
        exportVideo.setDurationMills(MediaHelper.getDuration(Uri.fromFile(new File(exportVideo.getVideoPath()))));
        // The id returned by save() is the one the session links below refer to.
        exportVideo.setId(exportVideo.save());

        saveThumbnail(exportVideo);

        Log.i("ISCPresenter", "exportVideoSuccess: " + exportVideo.getVideoPath());

        linkSessions(scenes, exportVideo);

        //publish result to subscribers
        MediaEvents.publish(exportVideo);
        FileUtils.scanFile(exportVideo.getVideoPath());

        view.onVideoReady(exportVideo);
    }

    /**
     * Each pair is resolved to its stored session id; a negative result means no stored session,
     * and that pair is skipped. All found links go into one `insertInTx` call, which also runs
     * when none were found.
     */
    private void linkSessions(List<SceneSessionPair> scenes, SCVideo video) {
        DbJoinSessionSCVideoDao linker = BaseApplication.getAppComponent().getDaoSession().getJoinSessionSCVideoDao();
        List<DbJoinSessionSCVideo> links = new ArrayList<>(scenes.size());
        long pairId;
        for (SceneSessionPair pair : scenes) {
            pairId = BaseSCPresenter.findSessionStorageId(pair.sceneType, pair.timestamp);
            if (pairId >= 0) {
                links.add(new DbJoinSessionSCVideo(pairId, video.getId()));
            }
        }
        linker.insertInTx(links);
    }

    private void saveThumbnail(SCVideo downloadVideo) {
        // If no frame can be extracted, the method returns and any existing thumbnail file stays
        // untouched.
        Bitmap bitmap = MediaHelper.extractFrame(Uri.fromFile(new File(downloadVideo.getVideoPath())), 100);
        if (bitmap == null) return;
        String thumbPath = downloadVideo.getThumbPath();

        File thumbFile = new File(thumbPath);
        // The old thumbnail is removed first so the JPEG below replaces it rather than mixing with
        // stale content.
        if (thumbFile.isFile() && thumbFile.exists())
            //noinspection ResultOfMethodCallIgnored
            thumbFile.delete();

        FileOutputStream out;
        try {
            // If the file can't be opened, the error is only logged, so the export still completes
            // without a thumbnail.
            out = new FileOutputStream(thumbPath);
        } catch (FileNotFoundException e) {
            Log.e("ISCPresenter", "onInternalDownloadVideoDownloaded: ", e);
            return;
        }
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        try {
            out.close();
        } catch (IOException e) {
            Log.e("ISCPresenter", "onFinished: ", e);
        }
    }

}
