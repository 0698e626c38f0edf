package cn.zz.rnlib;

import static com.galriro.hover.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import cn.zz.rnlib.preview.PreviewCache;
import cn.zz.rnlib.preview.PreviewItem;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaOnlyMap;
import com.galriro.core.camera.HoverController;
import com.galriro.core.tutorial.ShotMode;
import com.galriro.hover.SettingsBaseActivity;
import com.galriro.hover.TutorialVideoActivity;
import com.galriro.hover.album2.Album2Activity;
import com.galriro.hover.newui.home.HomeActivity;
import com.galriro.hover.videoeditor.ShareActivity;
import com.google.gson.Gson;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import standin.drone.StandInDrone;
import standin.web.StandInWebService;

/**
 * The calls the JavaScript home page makes on HoverNativeModule, with the home screen in front.
 */
@RunWith(RobolectricTestRunner.class)
public class HoverNativeModuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInDrone drone;
    private StandInWebService web;
    private HomeActivity home;
    private HoverNativeModule module;

    @Before
    public void showHome() throws Exception {
        web = StandInWebService.start(folder.newFolder("web"));
        web.pointAppAtIt();
        drone = StandInDrone.start(folder.newFolder("drone"));
        drone.pointAppAtIt();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The module instance the home screen talks to, taken from the React context the app
        // created.
        module = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext().getNativeModule(HoverNativeModule.class);
    }

    @After
    public void stopStandIns() {
        drone.stop();
        web.stop();
    }

    /**
     * Takes the oldest started activity not yet read, so successive calls check screens in the
     * order the module opened them.
     */
    private String nextScreen() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theHomePagesButtonsReachTheirScreens() {
        // The module is itself the home screen's listener, so the buttons below act on the screen
        // in front.
        assertSame(module, home.getListener());
        module.showAlbum();
        assertEquals(Album2Activity.class.getName(), nextScreen());
        module.goToFly(ShotMode.Orbit.toString());
        assertEquals(TutorialVideoActivity.class.getName(), nextScreen());
        module.openSettingPage();
        assertEquals(SettingsBaseActivity.class.getName(), nextScreen());
        module.openServicePage();
        assertEquals(MQConversationActivity.class.getName(), nextScreen());
    }

    @Test
    public void aPreviewIsSharedAndItsSharesAndLikesCounted() {
        // A video preview with 2 likes, parsed the same way as the page's JSON.
        PreviewItem item = new Gson().fromJson("{\"id\":\"p1\",\"type\":\"video\",\"scene\":\"Orbit\","
                + "\"thumbnail\":\"http://127.0.0.1/p1.jpg\",\"download\":\"http://127.0.0.1/p1.mp4\",\"likes\":2}",
                PreviewItem.class);
        // sharePreview and the track calls look the item up by id, so it must be cached first.
        PreviewCache.INSTANCE.cacheItem(item);
        module.sharePreview("p1");
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // A video preview is shared as video, with its download address as the media to share.
        assertTrue(share.getBooleanExtra("isVideo", false));
        assertEquals("http://127.0.0.1/p1.mp4", share.getStringExtra("socialhub_media_url"));

        module.trackShare("p1", "list");
        module.trackLike("p1", "detail");
        module.trackLike("p1", "list");
        module.trackView("p1");
        // Starting from 2 likes and no shares, one share, two likes from different sources and a
        // view are expected to leave 1 share and 3 likes.
        assertEquals(Integer.valueOf(1), item.getShares());
        assertEquals(Integer.valueOf(3), item.getLikes());
    }

    /** The page's notice that the phone is online but not on the drone's Wi-Fi. */
    @Test
    public void theConnectionStateAnswersWhetherThePhoneIsOnlineWithoutTheDrone() throws Exception {
        HoverController controller = HoverController.getInstance(app);
        AtomicReference<Object> answer = new AtomicReference<>();
        // The link comes up in the background, so the test waits for it before asking.
        waitFor(controller::isConnected);
        module.getConnectionState(answer::set);
        // While linked to the drone the answer is false; after the drone stops it is true.
        assertEquals(false, ((JavaOnlyMap) answer.get()).toHashMap().get("state"));
        drone.stop();
        waitFor(() -> !controller.isConnected());
        module.getConnectionState(answer::set);
        assertEquals(true, ((JavaOnlyMap) answer.get()).toHashMap().get("state"));
    }
}
