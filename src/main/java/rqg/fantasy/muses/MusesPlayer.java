/*
 * Wraps a native player that renders a theme, with optional background music, to a Surface or
 * exports it to a video file. Loading the class loads the native library and runs native class
 * init, the constructor creates the native instance, and most instance methods forward to a native
 * method. Music and logo raw resources are copied under ROOT_DIR when missing, so they can be
 * passed by path. After play or export, the native handles of used frame sources and of the theme
 * logo are reset to zero.
 */
package rqg.fantasy.muses;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.view.Surface;

import java.io.File;

import rqg.fantasy.muses.theme.BaseTheme;
import com.zz.combine.util.ResourceUtils2;

public class MusesPlayer {

    /**
     * Raw resources copied out of the app end up here; the trailing slash lets an entry name be
     * appended directly.
     */
    public static final String ROOT_DIR =
            Environment.getExternalStorageDirectory() + "/sessions/";
    public static final int MUSES_THEME_DEFAULT = 0;
    private long mNativeMusesHandler;
    private AssetManager mAssetManager;

    static {
        // loadPoint runs first so MusesNative's static block has loaded the library before
        // native_classInit needs it.
        MusesNative.loadPoint();
        native_classInit();
    }
    MusesListener javaListener = new MusesListener() {
        @Override
        public void onStart(long duration) {

        }

        @Override
        public void onProgress(long cur) {

        }

        @Override
        public void onFinished() {

        }
    };

    /**
     * The asset manager is kept in a field as well as passed to native init, so the Java side
     * holds a reference to it for the player's lifetime.
     */
    public MusesPlayer(AssetManager assetManager) {
        mAssetManager = assetManager;
        native_initMusesPlayerInstance(mAssetManager);
    }

    /**
     * Maps the music resource to ROOT_DIR plus its entry name with no extension, e.g. an entry
     * named bgm gives ROOT_DIR + "bgm". A negative id returns null, and an existing file at the
     * path is reused without copying again.
     */
    public static String getMusicFilePath(Context context, BaseTheme theme) {
        String ret = null;

        int rawId = theme.getMusicRes();
        if (rawId >= 0) {
            String musicFilePath = ROOT_DIR + context.getResources().getResourceEntryName(rawId);
            File file = new File(musicFilePath);
            // isFile is already false for a missing path; delete clears a non-file entry such as
            // an empty directory, and mkdirs creates ROOT_DIR if absent.
            if (!file.isFile() || !file.exists()) {
                file.delete();
                file.getParentFile().mkdirs();
                ResourceUtils2.rawToFile(context, rawId, musicFilePath);
            }
            ret = musicFilePath;
        }

        return ret;
    }

    /**
     * Same copy-on-demand as the music path, for the logo resource; the result is a 3000 ms source
     * with zero score, start and timestamp, whose constructor creates its native peer.
     */
    public static VideoFrameSource getLogoVideo(Context context) {
        String path = ROOT_DIR +
                context.getResources().getResourceEntryName(R.raw.logo);
        File file = new File(path);
        if (!file.isFile() || !file.exists()) {
            file.delete();
            file.getParentFile().mkdirs();
            ResourceUtils2.rawToFile(context, R.raw.logo, path);
        }

        return new VideoFrameSource((long) (3000),
                path, 0, 0, 0);
    }

    public void play(Context context, BaseTheme theme) {
        String musicFile = getMusicFilePath(context, theme);

        // A missing music file is sent as an empty string rather than null.
        native_play(theme, musicFile == null ? "" : musicFile);

        // Only sources that report isUsed are reset, which includes any already at zero; the logo
        // is reset unconditionally.
        for (VideoFrameSource videoFrameSource : theme.getVfsList()) {
            if (videoFrameSource.isUsed()) {
                videoFrameSource.resetHandler();
            }
        }
        theme.getLogo().resetHandler();
    }

    public boolean isPlaying() {
        return native_isPlaying();
    }

    public boolean isPaused() {
        return native_isPaused();
    }

    /**
     * Arguments are reordered for the native call: bitrate is third here but fourth in
     * native_export. The listener goes with this call rather than through setListener.
     */
    public void exportVideo(Context context, String destinationPath, int bitrate, int width, int height,
                            BaseTheme theme, MusesListener listener) {
        native_export(destinationPath, width, height, bitrate, theme, listener);

        for (VideoFrameSource videoFrameSource : theme.getVfsList()) {
            if (videoFrameSource.isUsed()) {
                videoFrameSource.resetHandler();
            }
        }
        theme.getLogo().resetHandler();
    }

    // support surface start.
    public void surfaceRedrawNeeded(Surface surface) {
        native_surfaceRedrawNeeded(surface);
    }

    public void surfaceCreated(Surface surface) {
        native_surfaceCreated(surface);
    }

    public void surfaceChanged(Surface surface, int format, int width, int height) {
        native_surfaceChanged(surface, format, width, height);
    }

    public void surfaceDestroyed(Surface surface) {
        native_surfaceDestroyed(surface);
    }

    public void stop() {
        native_stop();
    }

    public void stopAndReleaseCurrent() {
        native_stop_release_curr();
    }

    public void pause() {
        native_pause();
    }

    public void resume() {
        native_resume();
    }
    // support surface end.

    public void seekTo(long mills) {
        native_seekTo(mills);
    }

    public void pauseAfterFirstFrame() {
        native_pauseAfterFirstFrame();
    }

    // manually release. dispose native's heap.
    @Override
    protected void finalize() throws Throwable {
        // Runs on garbage collection, so native_release can be reached both here and through an
        // earlier release() call.
        super.finalize();
        native_release();
    }

    public void release() {
        native_release();
    }

    public void setListener(MusesListener musesListener) {
        native_setListener(musesListener);
    }

    static native void native_classInit();
    /* native interface, classInit play pause release finalize etc. */
    private native void native_initMusesPlayerInstance(AssetManager assetManager);

    private native void native_surfaceRedrawNeeded(Surface surface);
    private native void native_surfaceCreated(Surface surface);
    private native void native_surfaceChanged(Surface surface, int format, int width, int height);
    private native void native_surfaceDestroyed(Surface surface);
    private native void native_stop();
    private native void native_stop_release_curr();
    private native void native_pause();
    private native void native_resume();
    private native void native_seekTo(long seek_mill);
    private native void native_pauseAfterFirstFrame();

    private native boolean native_isPlaying();
    private native boolean native_isPaused();

    private native void native_play(BaseTheme theme, String backgroundMusicFilePath);
    private native void native_export(String filePath, int width, int height, int bitRate,
                              BaseTheme theme, MusesListener listener);
    private native void native_release();
    private native void native_setListener(MusesListener listener);

}
