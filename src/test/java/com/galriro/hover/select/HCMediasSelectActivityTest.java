/*
 * Robolectric test that seeds the album database with one photo and one video, each as a row plus
 * a file in the camera folder. It opens the picker for a result and checks that the picker lists
 * only the video, shows its stored length, and returns it on a tap. setUp mounts external storage
 * and empties the album table, so each test sees only the rows it stores.
 */
package com.galriro.hover.select;

import static com.galriro.hover.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galriro.core.BaseApplication;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.hover.R;
import com.galriro.hover.domain.Media;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The media picker lists the phone's videos and hands the chosen one back to its caller.
 */
@RunWith(RobolectricTestRunner.class)
public class HCMediasSelectActivityTest {

    @Before
    public void setUp() throws Exception {
        // Mounted state makes the external storage paths available to the picker and to store().
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BaseApplication.getAppComponent().getAlbumMediaDao().deleteAll();
    }

    @Test
    public void returnsTheChosenVideo() throws Exception {
        store("IMG_1.jpg", 1);
        store("VID_1.mp4", 2);
        Intent intent = new Intent(BaseApplication.getAppContext(), HCMediasSelectActivity.class)
                .putExtra("is_for_result", true);
        HCMediasSelectActivity picker = Robolectric.buildActivity(HCMediasSelectActivity.class, intent).setup().get();
        View root = picker.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        RecyclerView grid = picker.findViewById(R.id.recyclerView);
        // Only the video is offered.
        waitFor(() -> grid.getAdapter().getItemCount() == 1);
        // A second layout pass gives the row that just arrived a view holder; without it
        // findViewHolderForAdapterPosition returns null.
        root.layout(0, 0, 1080, 1920);
        // The clip's stored length, not its capture time.
        TextView length = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_duration);
        assertEquals("00:10", length.getText().toString());

        // The click goes to the whole row, not to a child view.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();

        assertTrue(picker.isFinishing());
        // A tap on a video in for-result mode finishes the picker with RESULT_OK and the media
        // under selected_media.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Media chosen = shadowOf(picker).getResultIntent().getParcelableExtra("selected_media");
        assertEquals("VID_1.mp4", chosen.getName());
    }

    /**
     * Stores one album row and a matching 100-byte file of zeros. Type 1 gets status 2 and any
     * other type gets 6. Every row has session 7, duration 10 and the same download time, so the
     * only differences are name, type and status.
     */
    private static void store(String name, int type) throws Exception {
        DbAlbumMedia media = new DbAlbumMedia();
        media.setName(name);
        media.setType(type);
        media.setStatus(type == 1 ? 2 : 6);
        media.setSessionId(7L);
        media.setDuration(10);
        media.setDownloadTime(1500000000000L);
        BaseApplication.getAppComponent().getAlbumMediaDao().insert(media);
        // Files.write does not create parent directories, so this throws if the camera folder is
        // missing.
        Files.write(new File(MediaPathUtils.getDcimCameraPath(), name).toPath(), new byte[100]);
    }
}
