/*
 * Builds a VideoPlayView and puts its player1 into the playing state on videoPath2. It then fires
 * onSurfaceTextureDestroyed on textureView1's listener and expects the player to have stopped.
 */
package com.galriro.filter.transform;

import static org.junit.Assert.assertFalse;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayViewTest {

    /** The first player plays into the render thread's texture; when that surface goes, it stops. */
    @Test
    public void destroyingTheFirstSurfaceStopsItsPlayer() throws Exception {
        VideoPlayView view = new VideoPlayView(RuntimeEnvironment.getApplication(), null);
        // Registers a 10,000 ms media with no preparation delay for that path, so the shadow
        // player accepts it as a source and prepare() finishes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(view.videoPath2),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        // player1 is fetched by field name through reflection, and the test drives it directly
        // rather than through the view.
        MediaPlayer player1 = ReflectionHelpers.getField(view, "player1");
        player1.setDataSource(view.videoPath2);
        player1.prepare();
        player1.start();

        // The listener is called directly with a fresh SurfaceTexture(0), just as the view would
        // be when its surface goes.
        view.textureView1.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));

        assertFalse(player1.isPlaying());
    }
}
