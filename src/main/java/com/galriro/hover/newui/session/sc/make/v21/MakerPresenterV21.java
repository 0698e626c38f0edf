/*
 * Makes up to two themed videos from the chosen clips as one RxJava pipeline. startMaking wraps
 * each clip as a frame source, and pickThemes gives the sources to randomly drawn themes of
 * distinct types. Each theme then passes through runTask to download its clips, exportVideo to
 * render them with the shared MusesPlayer, and appendMusic with addMusicTrack to add the theme's
 * music. Progress reaches the view per grid index on one scale: downloads scaled by 80, export
 * from 80, music from 95 and assembly from 97.5. The subscriber saves each finished video, and
 * cancel disposes the subscription and releases the player.
 */
package com.galriro.hover.newui.session.sc.make.v21;

import android.net.Uri;
import android.util.Log;

import com.galriro.hover.domain.MediaAlbumInterface;
import com.galriro.hover.domain.SCVideo;
import com.galriro.hover.domain.VideoClip;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.newui.session.sc.SCStorageHelper;
import com.galriro.hover.newui.session.sc.download.SCContract;
import com.galriro.hover.newui.session.sc.download.VideoCombineProgram;
import com.galriro.hover.newui.session.sc.make.MakerContract;
import com.galriro.hover.newui.session.sc.task.ClipTaskRunner;
import com.galriro.hover.newui.session.sc.task.DownloadScheduler;
import com.galriro.hover.videoeditor.c.MediaHelper;
import com.zz.combine.music.ExportCallback;
import com.zz.combine.music2.MusicEffectExporter;
import com.zz.combine.music2.MusicExporterFactory;
import com.zz.combine.video2.AssemblyCallback;
import com.zz.combine.video2.AudioVideoAssembler;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executor;

import rqg.fantasy.muses.MusesListener;
import rqg.fantasy.muses.MusesPlayer;
import rqg.fantasy.muses.VideoFrameSource;
import rqg.fantasy.muses.theme.BaseTheme;
import rqg.fantasy.muses.theme.ThemeFactory;

public class MakerPresenterV21 implements MakerContract.Presenter {
    private static final String TAG = "MakerPresenterV21";

    /**
     * True from the end of startMaking until the pipeline completes or errors.
     */
    private boolean combining = false;

    private boolean cancelled = false;

    private SCContract.Presenter presenter;
    private SCContract.FragmentView fragmentView;
    private SCContract.SCView view;
    /**
     * Created in startMaking and used by exportVideo for every theme. Completion, error and cancel
     * each release it and set it to null.
     */
    private MusesPlayer player;
    /**
     * Single-thread executor that exportVideo subscribes on, so exports run one after another.
     */
    private CombineScheduler scheduler;

    /**
     * Captured in onSubscribe so that cancel can dispose the whole pipeline.
     */
    private Disposable disposable = null;

    public MakerPresenterV21(SCContract.Presenter presenter, SCContract.FragmentView fragmentView, SCContract.SCView view) {
        this.presenter = presenter;
        this.fragmentView = fragmentView;
        this.view = view;
    }

    private List<ThemeItem> pickThemes(List<VideoFrameSource> videoFragments) {
        List<ThemeItem> themes = new ArrayList<>();
        // Seeded from nanoTime on each call, so the draws differ between runs.
        Random random = new Random(System.nanoTime());
        // Draws at most two themes. A theme that the remaining sources do not fill is dropped, so
        // zero, one or two themes can result.
        for (int i = 0; i < 2; i++) {
            BaseTheme theme = ThemeFactory.randomTheme(random);
            if (!themes.isEmpty()) {//避免重复的主题类型
                // Draws again until the type differs from every theme already accepted; dropped
                // themes do not count.
                while (containsThemeType(themes, theme)) {
                    theme = ThemeFactory.randomTheme(random);
                }
            }
            // Every remaining source is offered to the theme. After realizeTheme, the sources the
            // theme used are removed, so the second theme draws from the rest.
            for (VideoFrameSource s : videoFragments) {
                theme.addVideoFrameSource(s);
            }
            theme.realizeTheme(view.getContext());
            if (theme.isVfsFullFilled()) {
                // The grid index is read from the view at this point and fixes which slot this
                // item reports to.
                ThemeItem item = new ThemeItem(view.getGridItemCount(), theme);
                themes.add(item);
                videoFragments.removeAll(item.getUsedVfs());
            }
        }
        return themes;
    }

    private boolean containsThemeType(List<ThemeItem> themes, BaseTheme theme) {
        for (ThemeItem themeItem : themes) {
            if (themeItem.getThemeType() == theme.getThemeType()) return true;
        }
        return false;
    }

    @Override
    public void startMaking(List<VideoClip> clips, List<MediaAlbumInterface> albums) {
        // One player serves the export of every theme.
        player = new MusesPlayer(view.getContext().getAssets());
        List<VideoFrameSource> videoFragments = new ArrayList<>(clips.size());
        for (VideoClip clip : clips) {
            // The clip's index is passed as the weight and its end offset as the start time. The
            // clip itself is kept so that runTask can recover it.
            videoFragments.add(new ClipSource(clip.getLength(), clip.getFilePath(), clip.getIndex(), clip.getEndOffset(), clip));
        }
        List<ThemeItem> themes = pickThemes(videoFragments);
        fragmentView.showFragments(albums, themes.size());
        // No theme could be filled, so the session ends without starting any download.
        if (themes.size() == 0) {
            view.setFinished(true);
            fragmentView.finishFragments();
            return;
        }
        DownloadScheduler downloader = new DownloadScheduler();
        scheduler = new CombineScheduler();
        // flatMap subscribes to every theme's download at once on the DownloadScheduler, and
        // doOnComplete fires once all downloads have completed. concatMap then exports one theme
        // at a time, and the final flatMap lets the music work for one item overlap the next
        // export.
        Observable.fromIterable(themes)
                .flatMap(theme -> runTask(theme, downloader))
                .doOnComplete(() -> {
                    fragmentView.finishFragments();
                })
                .concatMap((Function<ThemeItem, Observable<ThemeItem>>) this::exportVideo)
                .flatMap(this::appendMusic)
                .subscribe(new Observer<ThemeItem>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(ThemeItem item) {
                        // For each finished video, a thumbnail frame is saved and the duration is
                        // read from the file. The record is then saved locally and given its id
                        // before the presenter, the media scanner and the grid view are told.
                        String thumb = item.scVideo.getThumbPath();
                        MediaHelper.saveFrame(item.scVideo.getVideoPath(), thumb);
                        item.scVideo.setDurationMills(MediaHelper.getDuration(Uri.fromFile(new File(item.scVideo.getVideoPath()))));
                        long localId = item.scVideo.save();
                        item.scVideo.setId(localId);
                        presenter.storeSessionCombine(item.scVideo);
                        FileUtils.scanFile(item.scVideo.getVideoPath());
                        view.onVideoCombined(item.getGridIndex(), item.scVideo);
                    }

                    @Override
                    public void onError(Throwable t) {
                        Log.e(TAG, "onError: ", t);
                        // An error from any stage ends the whole pipeline: themes still pending
                        // are not finished, and the player is released.
                        combining = false;
                        view.setLoading(false);
                        if (player != null) {
                            player.stop();
                            player.release();
                            player = null;
                        }
                    }

                    @Override
                    public void onComplete() {
                        combining = false;
                        view.setLoading(false);
                        SCStorageHelper.checkStorageAsync();
                        if (player != null) {
                            player.stop();
                            player.release();
                            player = null;
                        }
                    }
                });
        combining = true;
        view.setFinished(false);
    }

    private Observable<ThemeItem> appendMusic(ThemeItem item) {
        return Observable.create((ObservableOnSubscribe<ThemeItem>) emitter -> {
            String fileName = item.scVideo.getVideoPath();
            // videoIn is the video path with tmp.mp4 appended; after assembly it is renamed over
            // the video path.
            String videoIn = fileName + "tmp.mp4";
            final String musicFilePath = MusesPlayer.getMusicFilePath(view.getContext(), item);
            item.realizeTheme(view.getContext());
            // The times are converted from milliseconds to microseconds. Example: a 15000 ms video
            // with a 2000 ms logo gives ttt 15000000, end 2000000 and logoStart 13000000.
            long end = item.getLogo().getUseDurationMills() * 1000L;
            long ttt = 1000L * item.getDurationMills();
            long logoStart = ttt - end;
            MusicEffectExporter musicExporter;
            try {
                musicExporter = MusicExporterFactory.createForPath(musicFilePath, true, logoStart, end, ttt);
            } catch (IOException e) {
                Log.e(TAG, "appendMusic: ", e);
                emitter.onError(e);
                return;
            }

            // The music is written to a .tmp file next to the music file, which is deleted once
            // assembly finishes.
            String musicOut = musicFilePath + ".tmp";
            musicExporter.setCallback(new ExportCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(float progress) {
                    // Music export adds up to 2.5 points after 95; for example, progress 0.5
                    // reports 96.25.
                    view.onProgress(item.getGridIndex(), 95 + progress * 2.5f);
                }

                @Override
                public void onComplete() {
                    // Assembly starts only once the music file is complete. The emitter is passed
                    // along so that addMusicTrack finishes this observable.
                    addMusicTrack(item, emitter, videoIn, musicOut);
                }

                @Override
                public void onError(Throwable throwable) {
                    emitter.onError(throwable);
                }

            });
            musicExporter.startExport(musicOut);
        }).subscribeOn(Schedulers.io());
    }

    private void addMusicTrack(ThemeItem item, ObservableEmitter<ThemeItem> emitter, String videoIn, String musicOut) {
        // Combines the exported video with musicOut. On success, the file at videoIn then replaces
        // the video at its path.
        new AudioVideoAssembler(item.scVideo.getVideoPath(), musicOut, videoIn, true, new AssemblyCallback() {
            @Override
            public void onStart() {
                Log.d(TAG, "getAddMusicTask onStart() called");
            }

            @Override
            public void onProgress(float progress) {
                view.onProgress(item.getGridIndex(), 97.5f + progress * 2.5f);
            }

            @Override
            public void onFinished() {
                Log.d(TAG, "getAddMusicTask onFinish() called");
                // The rename happens before onNext, so the subscriber saves and scans the file
                // that now has music.
                FileUtils.renameFile(videoIn, item.scVideo.getVideoPath());
                FileUtils.deleteFileIfExists(musicOut);
                emitter.onNext(item);
                emitter.onComplete();
            }

            @Override
            public void onError(Throwable throwable) {
                emitter.onError(throwable);
            }
        }).start2();
    }

    private Observable<ThemeItem> exportVideo(ThemeItem item) {
        return Observable.create((ObservableOnSubscribe<ThemeItem>) emitter -> {
            MusesListener listener = new MusesListener() {
                @Override
                public void onStart(long totalLength) {
                    item.totalLength = totalLength;
                }

                @Override
                public void onProgress(long progress) {
                    // Export is reported between 80 and 95: halfway through totalLength gives 80 +
                    // 0.5 * 15 = 87.5. totalLength is the value recorded in onStart.
                    view.onProgress(item.getGridIndex(), 80 + progress / (float) item.totalLength * 15);
                }

                @Override
                public void onFinished() {
                    Log.d(TAG, "onFinished: file exist = " + FileUtils.isExistingFile(item.scVideo.getVideoPath()));
                    emitter.onNext(item);
                    emitter.onComplete();
                }
            };
            // scVideo is created in runTask's onStart, and the export runs only once it exists.
            if (item.scVideo != null) {
                // When the device check passes, the export is 854x480; otherwise it is 1280x720.
                if (com.zz.combine.util.DeviceUtils.isHuawei()) {

                    player.exportVideo(view.getContext(), item.scVideo.getVideoPath(), 20000000, 854, 480, item, listener);
                } else {
                    player.exportVideo(view.getContext(), item.scVideo.getVideoPath(), 20000000, 1280, 720, item, listener);
                }
            }
        }).subscribeOn(Schedulers.from(scheduler));
    }

    private Observable<ThemeItem> runTask(ThemeItem item, Executor executor) {
        return Observable.create((ObservableOnSubscribe<ThemeItem>) emitter -> {
            List<VideoFrameSource> usedVfs = item.getUsedVfs();
            List<VideoClip> filesInTheme = new ArrayList<>();
            for (VideoFrameSource vfs : usedVfs) {
                // Each used source is turned back into its clip and wrapped together with that
                // source, so the task downloads exactly the clips the theme took.
                filesInTheme.add(new VfsVideoClips(((ClipSource) vfs).getClip(), vfs));
            }
            item.task = new ThemeTask(item, filesInTheme, executor, new ClipTaskRunner.TaskListener() {
                @Override
                public void onAllReady(List<VideoClip> clips) {
                }

                @Override
                public void onDownloadsDone() {
                    emitter.onNext(item);
                    emitter.onComplete();
                }

                @Override
                public void onProgress(float progress) {
                    // Disposal is checked only here, so a disposed pipeline stops the task on its
                    // next progress report.
                    if (emitter.isDisposed()) {
                        if (item.task != null) item.task.stop();
                    }
                    // Downloads take the first 80 points; for example, progress 0.5 reports 40.
                    view.onProgress(item.getGridIndex(), progress * 80);
                }

                @Override
                public void onStart() {
                    // Resets the thumbnail flag and creates the SCVideo that the later stages read
                    // and write.
                    item.thumbnailSaved = false;
                    view.onCombineStarted(item.getGridIndex());
                    item.scVideo = VideoCombineProgram.createSCVideo(item.getGridIndex());
                }

                @Override
                public void onClipReady(VideoClip clip) {
                    // Only the first ready clip supplies the thumbnail.
                    if (!item.thumbnailSaved) {
                        item.thumbnailSaved = true;
                        VideoCombineProgram.saveVideoThumbnail(clip.getFilePath(), item.getGridIndex(), view, item.scVideo);
                    }
                }
            });
            item.task.start();
        }).subscribeOn(Schedulers.from(executor));
    }

    @Override
    public void cancel() {
        cancelled = true;
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        if (disposable != null) {
            // Disposing stops delivery to the subscriber; a running theme task stops on its next
            // progress report.
            disposable.dispose();
            disposable = null;
        }
    }

    @Override
    public boolean isCombining() {
        return combining;
    }

    /**
     * A frame source that keeps the clip it was made from; the value passed to the super
     * constructor ahead of startTime is always 0.
     */
    private static class ClipSource extends VideoFrameSource {
        private VideoClip clip;

        public ClipSource(long length, String path, float weight, long startTime, VideoClip clip) {
            super(length, path, weight, 0L, startTime);
            this.clip = clip;
        }

        public VideoClip getClip() {
            return clip;
        }
    }

    /**
     * A copy of the clip that also holds the frame source it came from.
     */
    private static class VfsVideoClips extends VideoClip {
        private VideoFrameSource vps;

        protected VfsVideoClips(VideoClip clip, VideoFrameSource vfs) {
            super(clip);
            this.vps = vfs;
        }
    }

    /**
     * Takes over another theme's state through moveFrom while keeping that theme for type and
     * music lookups. It also carries the per-item state the pipeline stages share: thumbnailSaved
     * and scVideo from download, and totalLength from export.
     */
    private static class ThemeItem extends BaseTheme {
        public boolean thumbnailSaved = false;
        public long totalLength;
        public ThemeTask task = null;
        private BaseTheme theme;
        private int gridIndex;
        public SCVideo scVideo;

        public ThemeItem(int gridIndex, BaseTheme theme) {
            this.gridIndex = gridIndex;
            this.theme = theme;
            moveFrom(theme);
        }

        @Override
        public int getThemeType() {
            return theme.getThemeType();
        }

        @Override
        public int getMusicRes() {
            return theme.getMusicRes();
        }

        public int getGridIndex() {
            return gridIndex;
        }
    }


    /**
     * Download runner for one theme's clips that also keeps the theme it serves.
     */
    private static class ThemeTask extends ClipTaskRunner {
        private BaseTheme theme;

        public ThemeTask(BaseTheme theme, List<VideoClip> videoClips, Executor executor, TaskListener listener) {
            super(videoClips, executor, listener);
            this.theme = theme;
        }
    }
}
