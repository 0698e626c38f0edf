/*
 * Robolectric tests for the music step of the video editor. open() builds a source album record
 * and a 12-second input through VideoEditingActivityTest.video, then starts the activity visible.
 * One test waits for the track list to fill and checks the last row's name and that a bundled
 * track exists as a file in the music folder. The other presses next with no track chosen, then
 * checks the saved file, the single album row and the share screen that follows. setUp initializes
 * Fresco and grants storage permissions before any activity is built.
 */
package com.galriro.hover.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.galriro.core.BaseApplication;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.hover.R;
import com.galriro.hover.domain.OriVideo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddAudiosActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Fresco must be initialized before any of its views are inflated, so this runs before
        // each activity is built.
        Fresco.initialize(context);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The source media has type 2, scene 3 and session 1234. The saved row is later expected to
     * carry the same session.
     */
    private AddAudiosActivity open(String video) throws IOException {
        DbAlbumMedia source = new DbAlbumMedia();
        source.setName("VID_0001.mp4");
        source.setType(2);
        source.setSceneId(3);
        source.setSessionId(1234L);
        return Robolectric.buildActivity(AddAudiosActivity.class, new Intent(context, AddAudiosActivity.class)
                .putExtra("input_video_path", VideoEditingActivityTest.video(context, video, 12_000))
                .putExtra("input_media", new OriVideo(source))).setup().visible().get();
    }

    /** Runs the main looper until the background work has handed its result back. */
    private static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Unlike SessionCombineActivityTest's helper, this only drains tasks already due and does
        // not move the looper clock; it waits at most 200 × 20 ms.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theListOffersNoMusicTheLibraryAndTheBundledTracks() throws Exception {
        AddAudiosActivity activity = open("list.mp4");
        RecyclerView list = activity.findViewById(R.id.recycleView);
        // Six rows are expected. With a no-music row and a library row first, as the test name
        // orders them, positions 2 to 5 hold four bundled tracks.
        await(() -> list.getAdapter().getItemCount() == 6);
        assertEquals(6, list.getAdapter().getItemCount());
        // Scrolling to position 5 and idling lays out that row, so it has a view holder to read.
        list.scrollToPosition(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Track 4", ((TextView) list.findViewHolderForAdapterPosition(5).itemView
                .findViewById(R.id.tvName)).getText().toString());
        // track_2.m4a must exist as a regular file in the music folder once the list is shown.
        assertTrue(new File(com.galriro.hover.download2.FileUtils.getMusicDir(), "track_2.m4a").isFile());
    }

    @Test
    public void withoutMusicTheVideoIsSavedToTheAlbumWithARowAndShared() throws Exception {
        AddAudiosActivity activity = open("plain.mp4");
        activity.findViewById(R.id.next).performClick();
        // peekNextStartedActivity does not consume the intent, so getNextStartedActivity below
        // still returns it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertNotNull(share.getParcelableExtra("intent_key_media"));
        // The video is saved into the camera folder under its input file name.
        assertTrue(new File(MediaPathUtils.getCameraPath(), "plain.mp4").isFile());
        List<DbAlbumMedia> rows = BaseApplication.getAppComponent().getAlbumMediaDao().loadAll();
        // Exactly one row is written: named after the file, with status 6 and the source media's
        // session 1234.
        assertEquals(1, rows.size());
        assertEquals("plain.mp4", rows.get(0).getName());
        assertEquals(6L, (long) rows.get(0).getStatus());
        assertEquals(1234L, (long) rows.get(0).getSessionId());
    }
}
