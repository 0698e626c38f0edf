/*
 * Runs ShareHelper's video sharing under Robolectric against a StandInWebService rooted in a
 * temporary folder, whose storage keeps each uploaded object as a file under "oss" there. setUp
 * starts the service, grants internet, waits for Analytics to finish its setup, moves the public
 * folders into external storage and writes a small video into the DCIM camera path; tearDown stops
 * the service. Each share test installs a package with the video's thumbnail, calls shareVideo and
 * reads the outcome from three places: the words the listener records, the files in the storage
 * folder and the next activity the application started.
 */
package com.galriro.hover.videoeditor.share;

import static com.galriro.hover.Waits.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.galriro.core.BaseApplication;
import com.galriro.core.tutorial.MediaPathUtils;
import com.segment.analytics.Analytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import cn.sharesdk.wechat.friends.Wechat;
import standin.web.StandInWebService;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class ShareHelperTest {
    /**
     * A fresh root for each test, so storage folders and uploads from one test are not seen by the
     * next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInWebService web;
    private Activity activity;
    private File video;
    /**
     * Shared by every test through listener; it collects the callbacks' words in the order they
     * arrive.
     */
    private final StringBuilder upload = new StringBuilder();

    /**
     * onUploadFinish appends "start " and onUploadError appends "end ", so each share test waits
     * for "start end ", meaning both callbacks ran in that order; progress is not recorded.
     */
    private final ShareHelper.UploadListener listener = new ShareHelper.UploadListener() {
        @Override
        public void onUploadFinish() {
            upload.append("start ");
        }

        @Override
        public void onUploadProgress(int percent) {
        }

        @Override
        public void onUploadError() {
            upload.append("end ");
        }
    };

    @Before
    public void setUp() throws Exception {
        // Every share is made after pointAppAtIt, so its requests go to this service and its
        // uploads land under the temporary root.
        web = StandInWebService.start(folder.getRoot());
        web.pointAppAtIt();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        settleAnalytics();
        // As on a device, the public folders lie in the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // This activity is what shareVideo and shareMoreVideo receive, and its application's
        // shadow records the activities they start.
        activity = Robolectric.setupActivity(Activity.class);
        // The name "flight" matters: the thumbnail written later is "flight.jpg" and the chooser
        // test expects this file name in its content URI.
        video = new File(MediaPathUtils.getDcimCameraPath(), "flight.mp4");
        // These bytes are what the upload must reproduce exactly.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
    }

    @After
    public void tearDown() {
        web.stop();
    }

    /**
     * The package name is the one the first test expects the share's intent to target, and the
     * thumbnail is named after the video in the app's thumbnail path.
     */
    private void installWechatWithTheVideosThumbnail() throws IOException {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(wechat);
        Files.write(new File(MediaPathUtils.getThumbnailPath(activity), "flight.jpg").toPath(), new byte[]{1, 2, 3});
    }

    @Test
    public void aVideoSharedForALinkIsUploadedThenItsLinkIsSharedAndReused() throws Exception {
        installWechatWithTheVideosThumbnail();

        ShareHelper.getInstance(activity).shareVideo(Wechat.NAME, video.getPath(), video.getPath(), listener);
        // waitFor polls until both callbacks have recorded their words.
        waitFor(() -> upload.toString().equals("start end "));

        // Only .mp4 objects under oss/live are counted, so a length of one means a single upload.
        File[] uploaded = new File(folder.getRoot(), "oss/live").listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, uploaded.length);
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(uploaded[0].toPath()));
        // The expected link is the service URL, then /files/, then the object's path in storage;
        // the shared text must end with it on its own line.
        String link = web.url() + "/files/oss/live/" + uploaded[0].getName();
        Intent shared = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", shared.getPackage());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + link));

        // A second share of the same, unchanged video.
        ShareHelper.getInstance(activity).shareVideo(Wechat.NAME, video.getPath(), video.getPath(), listener);
        // Idling the main looper once, rather than waiting, is enough here: the recorded text
        // stays "start end " with no new callbacks, a new activity still carries the same link,
        // and the storage still holds one .mp4, so the link was reused without uploading again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("start end ", upload.toString());
        assertTrue(shadowOf(activity.getApplication()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("\n" + link));
        assertEquals(1, new File(folder.getRoot(), "oss/live").listFiles((dir, name) -> name.endsWith(".mp4")).length);
    }

    @Test
    public void aShareWhoseServiceCannotBeReachedEndsItsUpload() throws Exception {
        installWechatWithTheVideosThumbnail();
        // a video never uploaded before
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'});
        // With the service stopped before the share, no request to it can succeed.
        web.stop();

        ShareHelper.getInstance(activity).shareVideo(Wechat.NAME, video.getPath(), video.getPath(), listener);
        waitFor(() -> upload.toString().equals("start end "));
        // Both callbacks still run, but the application starts no activity, so nothing is shared.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void anUploadTheStorageFailsEndsItsUpload() throws Exception {
        installWechatWithTheVideosThumbnail();
        // Bytes that differ from setUp's and from the other test's.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'a', 'v', 'c', '1'});
        // a file where the storage keeps its folder: it fails every put
        Files.write(new File(folder.getRoot(), "oss").toPath(), new byte[0]);

        ShareHelper.getInstance(activity).shareVideo(Wechat.NAME, video.getPath(), video.getPath(), listener);
        waitFor(() -> upload.toString().equals("start end "));
        // As with an unreachable service, the callbacks run and no share activity starts.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void moreHandsTheVideoToTheSystemChooser() {
        ShareHelper.getInstance(activity);
        ShareHelper.shareMoreVideo(activity, video.getPath(), video.getPath());

        // The chooser is started from the activity itself, so the activity's shadow is read, not
        // the application's.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The wrapped SEND intent carries the video as a video/mp4 stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI puts the fileprovider authority and "external" before
        // DCIM/Hover_Camera/flight.mp4, which matches the camera path lying in external storage
        // after setUp moved the public folders there.
        assertEquals("content://com.galriro.hover.fileprovider/external/"
                + Environment.DIRECTORY_DCIM + "/Hover_Camera/flight.mp4", stream.toString());
    }

    /** Lets analytics finish setting itself up on the main looper, as it has on a device by the time a share ends. */
    private static void settleAnalytics() throws Exception {
        // The private integrations field is read by reflection and polled until it is non-null; an
        // IllegalAccessException becomes an AssertionError so the lambda need not declare it.
        Field integrations = Analytics.class.getDeclaredField("integrations");
        integrations.setAccessible(true);
        Analytics analytics = Analytics.with(RuntimeEnvironment.getApplication());
        waitFor(() -> {
            try {
                return integrations.get(analytics) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }
}
