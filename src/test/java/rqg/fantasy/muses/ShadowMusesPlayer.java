// Stand-in for libmuses-lib's player under Robolectric (the theme renderer is not in the project): keeps the play state and runs an export through its listener's start, progress and finish, drawing nothing; the movie it exports is a video track of the size, bitrate and length asked, as Robolectric's media extractor reads it.
package rqg.fantasy.muses;

import android.content.res.AssetManager;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import rqg.fantasy.muses.theme.BaseTheme;

/**
 * Keeps two flags for the player: play sets playing and clears paused, both pause methods set
 * paused only while playing, and stop, stop_release_curr and release clear both; native_isPlaying
 * and native_isPaused read them back. Play and seek report to the listener from
 * native_setListener, if one is set. Export uses the listener passed with it instead: it registers
 * the output track with Robolectric's media extractor, then sends start, progress and finish from
 * a new thread. The surface and init methods keep nothing.
 */
@Implements(MusesPlayer.class)
public class ShadowMusesPlayer {

    private boolean playing;
    private boolean paused;
    private MusesListener listener;

    @Implementation
    protected static void native_classInit() {
    }

    @Implementation
    protected void native_initMusesPlayerInstance(AssetManager assetManager) {
    }

    @Implementation
    protected void native_play(BaseTheme theme, String backgroundMusicFilePath) {
        playing = true;
        paused = false;
        if (listener != null) {
            listener.onStart(theme.getDurationMills());
        }
    }

    @Implementation
    protected void native_pause() {
        // Copies playing, so pausing a stopped player leaves isPaused false with nothing playing.
        paused = playing;
    }

    @Implementation
    protected void native_resume() {
        paused = false;
    }

    @Implementation
    protected void native_pauseAfterFirstFrame() {
        paused = playing;
    }

    @Implementation
    protected void native_stop() {
        playing = false;
        paused = false;
    }

    @Implementation
    protected void native_stop_release_curr() {
        native_stop();
    }

    @Implementation
    protected void native_release() {
        native_stop();
    }

    @Implementation
    protected boolean native_isPlaying() {
        // A paused player counts as not playing even though playing stays set.
        return playing && !paused;
    }

    @Implementation
    protected boolean native_isPaused() {
        return paused;
    }

    @Implementation
    protected void native_seekTo(long seekMills) {
        // No position is kept; a seek only reports it.
        if (listener != null) {
            listener.onProgress(seekMills);
        }
    }

    @Implementation
    protected void native_setListener(MusesListener musesListener) {
        listener = musesListener;
    }

    /** Makes the movie, then reports the theme's length, its progress second by second and the end. */
    @Implementation
    protected void native_export(String filePath, int width, int height, int bitRate,
                                 final BaseTheme theme, final MusesListener exportListener) {
        final long duration = theme.getDurationMills();
        MediaFormat movie = MediaFormat.createVideoFormat("video/avc", width, height);
        movie.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        // MediaFormat durations are in microseconds, so a 5000 ms theme becomes 5,000,000.
        movie.setLong(MediaFormat.KEY_DURATION, duration * 1000);
        // Registered before the thread starts, so a MediaExtractor opened on filePath finds the
        // track by the time onStart arrives.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(filePath), movie, new byte[64]);
        // Callbacks come on this thread, not the caller's, so a test must wait for onFinished
        // before checking results.
        new Thread(new Runnable() {
            @Override
            public void run() {
                exportListener.onStart(duration);
                // A 3500 ms theme gets 1000, 2000, 3000, then 3500 below; at 3000 ms the loop ends
                // at 2000, so 3000 is not sent twice.
                for (long at = 1000; at < duration; at += 1000) {
                    exportListener.onProgress(at);
                }
                exportListener.onProgress(duration);
                exportListener.onFinished();
            }
        }, "muses_export").start();
    }

    @Implementation
    protected void native_surfaceCreated(Surface surface) {
    }

    @Implementation
    protected void native_surfaceChanged(Surface surface, int format, int width, int height) {
    }

    @Implementation
    protected void native_surfaceDestroyed(Surface surface) {
    }

    @Implementation
    protected void native_surfaceRedrawNeeded(Surface surface) {
    }
}
