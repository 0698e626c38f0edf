package cn.zz.rnlib.preview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.zz.rnlib.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.web.StandInWebService;

@RunWith(RobolectricTestRunner.class)
public class PreviewListTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInWebService web;

    @After
    public void stopService() {
        web.stop();
    }

    /** The JS side gives the scene tabs; the scene's items come a page at a time; a like counts. */
    @Test
    public void showsTheScenesItemsPageByPageAndSendsALike() throws Exception {
        // Builds a JSON array of twelve image items, ids o0 to o11, each with 3 likes.
        StringBuilder items = new StringBuilder("[");
        for (int i = 0; i < 12; i++) {
            items.append(i == 0 ? "" : ",").append("{\"id\":\"o").append(i)
                    .append("\",\"type\":\"image\",\"likes\":3,\"width\":4,\"height\":3}");
        }
        File showcase = new File(folder.getRoot(), "showcase");
        showcase.mkdirs();
        Files.write(new File(showcase, "Orbit.json").toPath(),
                items.append("]").toString().getBytes(StandardCharsets.UTF_8));
        web = StandInWebService.start(folder.getRoot());
        web.pointAppAtIt();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Fresco must be initialized before the list's image views are created.
        Fresco.initialize(activity);
        ReactPreviewManager manager = new ReactPreviewManager();
        HoverPreviewHome home = manager.createView(new ThemedReactContext(
                new ReactApplicationContext(activity), activity));
        manager.setTabs(home, JavaOnlyArray.of("Orbit"));
        activity.setContentView(home);
        // The home view adds its list only once the tabs are set and work posted to the main
        // looper has run.
        waitFor(() -> home.getChildCount() == 1);
        PreviewList list = (PreviewList) home.getChildAt(0);
        // The first page holds ten of the twelve items.
        waitFor(() -> list.getAdapter().getItemCount() == 10);

        list.getChildAt(0).findViewById(R.id.preview_like).performClick();
        // One tap takes o0 from 3 likes to 4 in the cache at once; the service's copy catches up
        // later.
        assertEquals(Integer.valueOf(4), PreviewCache.INSTANCE.getItem("o0").getLikes());
        waitFor(() -> PreviewServiceHolderKt.getPreviewService()
                .getSceneListByType("Orbit", 0, 1, "test").blockingFirst().get(0).getLikes() == 4);

        // Scrolling to the last loaded row asks for the next page, which brings the remaining two.
        list.scrollToPosition(9);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
    }

    /**
     * Runs main-looper work, checks, then sleeps 20 ms, up to 1500 rounds, about 30 seconds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in 30 s");
    }
}
