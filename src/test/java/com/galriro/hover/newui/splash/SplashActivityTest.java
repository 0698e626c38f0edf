/*
 * Robolectric tests that start whichever launcher activity the manifest names and follow the
 * screen it opens. launch() resolves the package's launch intent, builds that activity, checks
 * that it finished itself, and returns the intent it started. Each test calls launch() twice, so
 * the second call sees the acceptance or refusal recorded during the first visit to the terms in
 * the same test.
 */
package com.galriro.hover.newui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import com.galriro.hover.R;
import com.galriro.hover.TermsActivity;
import com.galriro.hover.newui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher as Android starts it: the terms on first launch, home once they are accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the manifest's launcher activity and returns the screen it opens. */
    private Intent launch() throws Exception {
        // getLaunchIntentForPackage resolves the manifest's launcher entry. The class is loaded
        // from that entry, and asSubclass throws ClassCastException if it is not an Activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class),
                launcher).setup().get();
        // The splash must finish itself and hand over to the next screen rather than stay on the
        // back stack.
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstLaunchShowsTheTermsAcceptingLeadsHomeAndTheNextLaunchGoesStraightHome() throws Exception {
        // On a fresh first launch, the terms screen comes first.
        Intent terms = launch();
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        TermsActivity activity = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
        // Only the close button has an id to look up, so accept is reached as the second child of
        // its parent; this depends on the button order in the layout.
        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.btnCloseTerms).getParent();
        buttons.getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The second launch in the same test goes straight home, which shows the acceptance was
        // stored.
        assertEquals(HomeActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void closingTheTermsLeavesAndTheyShowAgainOnTheNextLaunch() throws Exception {
        TermsActivity activity = Robolectric.buildActivity(TermsActivity.class, launch()).setup().get();
        activity.findViewById(R.id.btnCloseTerms).performClick();
        assertTrue(activity.isFinishing());
        // Closing the terms starts no other screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Nothing was accepted, so the next launch shows the terms again.
        assertEquals(TermsActivity.class.getName(), launch().getComponent().getClassName());
    }
}
