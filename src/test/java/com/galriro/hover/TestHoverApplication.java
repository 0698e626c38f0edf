package com.galriro.hover;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.galriro.core.camera.HoverController;
import com.segment.analytics.Analytics;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The application Robolectric makes for the tests in place of HoverApplication: the same, with the
 * manifest's INTERNET permission granted first, as a phone grants it at install (Robolectric grants
 * none by itself), and a new Segment client, as each start of the app has, shut down again when the
 * test ends (the library's is one static object that would otherwise outlive the test, its queued
 * set-up dropped with the test's looper, into later tests, also those on BaseApplication).
 */
public class TestHoverApplication extends HoverApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET);
        dropSegmentClient();
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        endDroneLink();
        dropSegmentClient();
        super.onTerminate();
    }

    /**
     * A test's screens may leave the app on the drone's link (one static controller). Left open, it
     * would go on retrying into later tests, each failure reported to analytics on a context that
     * has gone, so it ends with the test's app. A test that stops its stand-in drone ends the link
     * first, so that the link sees no drone go.
     */
    public static void endDroneLink() {
        try {
            Field instance = HoverController.class.getDeclaredField("instance");
            Field thread = HoverController.class.getDeclaredField("handlerThread");
            instance.setAccessible(true);
            thread.setAccessible(true);
            HoverController link = (HoverController) instance.get(null);
            if (link != null && thread.get(link) != null && ((Thread) thread.get(link)).isAlive()) {
                link.stopCamera();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void dropSegmentClient() {
        // Under the lock Analytics.with makes its client under, so that no thread left from an
        // earlier test makes one between the two steps.
        synchronized (Analytics.class) {
            try {
                Field singleton = Analytics.class.getDeclaredField("singleton");
                singleton.setAccessible(true);
                Analytics previous = (Analytics) singleton.get(null);
                singleton.set(null, null);
                if (previous != null) {
                    previous.shutdown();
                    // shutdown leaves the client's own Segment uploader running: its scheduled
                    // flushes would go on failing on the stopped network pool into later tests
                    Field integrations = Analytics.class.getDeclaredField("integrations");
                    integrations.setAccessible(true);
                    Map<?, ?> running = (Map<?, ?>) integrations.get(previous);
                    for (Object integration : running == null ? Collections.emptySet() : running.values()) {
                        if (integration.getClass().getSimpleName().equals("SegmentIntegration")) {
                            Method stop = integration.getClass().getDeclaredMethod("shutdown");
                            stop.setAccessible(true);
                            stop.invoke(integration);
                        }
                    }
                }
                // and the tag of a client a thread of an earlier test began and never finished
                Field instances = Analytics.class.getDeclaredField("INSTANCES");
                instances.setAccessible(true);
                ((List<?>) instances.get(null)).clear();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
