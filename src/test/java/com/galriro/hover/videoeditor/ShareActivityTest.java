package com.galriro.hover.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import cn.zz.rnlib.HoverNativeModule;
import cn.zz.rnlib.preview.PreviewCache;
import cn.zz.rnlib.preview.PreviewItem;
import com.facebook.react.ReactApplication;
import com.galriro.core.config.Hosts;
import com.galriro.hover.R;
import com.galriro.hover.newui.home.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.drone.StandInDrone;
import standin.web.StandInWebService;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The home screen's social hub asks to share a video; "more" shares its watch link. */
    @Test
    public void aSocialHubVideoIsSharedAsItsWatchLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInWebService web = StandInWebService.start(folder.newFolder("web"));
        web.pointAppAtIt();
        StandInDrone drone = StandInDrone.start(folder.newFolder("drone"));
        drone.pointAppAtIt();
        // The phone is on the internet, away from the drone, which shares only then.
        drone.stop();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The preview list caches the item whose share is tapped; the JavaScript side asks to share it.
        PreviewCache.INSTANCE.cacheItem(new PreviewItem("http://hub.example/v/42.jpg", null, null, null, null,
                "video", null, null, null, null, null, "http://hub.example/v/42.mp4", "42", null, null));
        ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
                .getNativeModule(HoverNativeModule.class).sharePreview("42");

        // The screen plays the video from its address: the player here takes any address as a video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View more = activity.findViewById(R.id.recycleView).findViewWithTag(R.mipmap.n4_icon_album_videos_edit_share_more);
        more.performClick();

        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Hosts.shareHostUrl() + "/watch?video_url=http://hub.example/v/42.mp4"
                + "&poster_url=http://hub.example/v/42.jpg&lang=en-US", send.getStringExtra(Intent.EXTRA_TEXT));
        home.pause().stop().destroy();
        web.stop();
    }
}
