/*
 * Runs the album-to-viewer path on two stored items: a photo and a video saved one second apart.
 * setUp clears both media tables so only those items are listed. The test opens the album, taps
 * the photo, and builds the viewer from the intent the album started. It then pages to the video,
 * deletes it through the confirmation dialog, and checks the effects on the pager, the files, the
 * media store and the album list. A second test checks only that the base fragment adapter
 * attaches its first page once the pager is laid out.
 */
package com.galriro.hover.newui.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galriro.core.BaseApplication;
import com.galriro.core.db.HoverDbHelper;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.db.entity.DbAlbumMediaDao;
import com.galriro.core.download.DownloadManager2;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.hover.R;
import com.galriro.hover.album2.Album2Activity;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.newui.scan.fragments.VideoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The viewer, opened from the album: it pages through the album's photos and videos and deletes
 * the one shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @Before
    public void setUp() throws Exception {
        // Storage permissions, a mounted external storage state and 1 << 20 (1,048,576) blocks of
        // total, free and available space are set up before any screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // The media store's DAO is kept in a static from the first test's application.
        Field dao = MediaManager.class.getDeclaredField("mediaDao");
        // The field is private and static, so reflection is the only way to reach it. Without
        // clearing it, rows from earlier tests would also be listed and the counts below would be
        // wrong.
        dao.setAccessible(true);
        ((DbAlbumMediaDao) dao.get(null)).deleteAll();
        // The older media records, which the album lists too.
        HoverDbHelper.getInstance(BaseApplication.getAppContext()).delete("media", null, null);
    }

    @Test
    public void pagesThroughPhotosAndVideosAndDeletesOne() throws Exception {
        File photo = store("IMG_S1.jpg", 1, 1_700_000_000_000L);
        File video = store("VID_S1.mp4", 2, 1_700_000_001_000L);
        Album2Activity album = Robolectric.buildActivity(Album2Activity.class).setup().get();
        idle();
        RecyclerView list = album.findViewById(R.id.rv_activity_album2_list);
        layOut(album.getWindow().getDecorView());
        // Newest first: the day's label, the video, then the photo; tapping the photo opens it.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.iv_thumb).performClick();
        // The album starts the viewer through the application, so the intent is taken from the
        // application's shadow rather than the album's.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        ScanActivity viewer = Robolectric.buildActivity(ScanActivity.class, opened).setup().get();
        idle();
        ViewPager pager = viewer.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The video, saved one second later, sorts first in the viewer too, so the tapped photo is
        // page 1 of 2.
        assertEquals(1, pager.getCurrentItem());

        pager.setCurrentItem(0);
        idle();
        VideoFragment page = (VideoFragment) ((FragmentAdapter) pager.getAdapter()).getItem(0);
        page.getView().findViewById(R.id.iv_delete).performClick();
        // The confirmation dialog is core's layout, so its left button is looked up by core's R
        // class; idling then lets the deletion and the list updates run.
        ShadowDialog.getLatestDialog().findViewById(com.galriro.core.R.id.confirm_left).performClick();
        idle();

        assertEquals(1, pager.getAdapter().getCount());
        assertFalse(video.exists());
        assertNull(MediaManager.findMediaByName("VID_S1.mp4"));
        assertTrue(photo.exists());
        // The album drops the deleted item too: the label and the photo remain.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void baseFragmentAdapterAddsItsFirstPage() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager pager = new ViewPager(host);
        pager.setId(R.id.view_pager);
        host.setContentView(pager);
        ArrayList<Fragment> pages = new ArrayList<>();
        pages.add(new Fragment());
        // The empty braces make an anonymous subclass, and the adapter is given the activity's
        // support fragment manager.
        pager.setAdapter(new BaseFragmentAdapter(host.getSupportFragmentManager(), pages) {});
        layOut(host.getWindow().getDecorView());
        // The page is only added once the pager is measured and laid out and the looper has run
        // the fragment transaction.
        assertTrue(pages.get(0).isAdded());
    }

    private static File store(String name, int type, long time) throws Exception {
        DbAlbumMedia media = new DbAlbumMedia();
        media.setName(name);
        media.setType(type);
        // Photos (type 1) are saved with status 2 and videos (type 2) with status 6. The media id,
        // scene id and session id are the same for both.
        media.setStatus(type == 1 ? 2 : 6);
        media.setSceneId(1);
        media.setSessionId(7L);
        media.setDownloadTime(time);
        MediaManager.upsertMedia(media);
        File file = new File(MediaPathUtils.getDcimCameraPath(), name);
        Files.write(file.toPath(), new byte[100]);
        if (type == 2) {
            // Each video also gets a 10-byte file at the path the record reports for its local
            // copy, next to the 100-byte file in the camera folder.
            Files.write(new File(media.getLocalPath(BaseApplication.getAppContext())).toPath(), new byte[10]);
        }
        return file;
    }

    private static void layOut(View root) {
        // Exact 1080 by 1920 specs give the tree a real size, so the RecyclerView creates and
        // binds view holders that the tests can look up by position.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
