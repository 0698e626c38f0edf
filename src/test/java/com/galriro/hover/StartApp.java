/*
 * Drives the app screen by screen under Robolectric and writes a PNG of each screen. The
 * BeforeClass method starts a StandInDrone and a StandInWebService in their own subfolders, and
 * the AfterClass method stops them, so both run for the whole test. run builds the first activity
 * from firstIntent and handles up to ten screens. For each one it settles the main looper, draws
 * the decor view to a file and reads the next started intent. When no intent was started, it taps
 * the next listed text instead. The run ends when no intent follows.
 */
package com.galriro.hover;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.drone.StandInDrone;
import standin.web.StandInWebService;

/**
 * The start command (README): runs the app under Robolectric from the manifest's launcher activity,
 * or from -Dstart.activity with -Dstart.extras (key=value,...), with the stand-in drone and web
 * service on this machine, follows each activity a screen starts, and writes a PNG of each screen
 * to -Dstart.out (target/screens). Where a screen starts nothing, -Dstart.tap (texts, comma
 * separated) names what a user taps next. -Dstart.data names the stand-ins' folders (target/start-data).
 * The build's test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Set in startStandIns and stopped in stopStandIns, so one drone and one web service serve
     * every screen of the run.
     */
    private static StandInDrone drone;
    private static StandInWebService web;

    @BeforeClass
    public static void startStandIns() throws Exception {
        File data = new File(System.getProperty("start.data", "target/start-data"));
        new File(data, "drone").mkdirs();
        new File(data, "web").mkdirs();
        drone = StandInDrone.start(new File(data, "drone"));
        // pointAppAtIt runs in this static set-up, so it happens before the test builds any
        // screen.
        drone.pointAppAtIt();
        web = StandInWebService.start(new File(data, "web"));
        web.pointAppAtIt();
    }

    @AfterClass
    public static void stopStandIns() {
        drone.stop();
        web.stop();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File out = new File(System.getProperty("start.out", "target/screens"));
        out.mkdirs();
        // This is null when start.activity is unset and the package has no launch intent; the loop
        // then builds no screen.
        Intent intent = firstIntent(app);
        // With start.tap unset, splitting the empty default yields one empty string, which the
        // next line drops, leaving no taps. "Start,OK" gives two taps, used in that order.
        List<String> taps = new ArrayList<>(Arrays.asList(System.getProperty("start.tap", "").split(",")));
        taps.remove("");
        // At most ten screens are built. The loop also stops once a screen starts nothing and
        // either no tap is left or the tap started nothing.
        for (int screen = 1; intent != null && screen <= 10; screen++) {
            // The component's class must extend Activity, or asSubclass throws ClassCastException.
            Class<? extends Activity> activityClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start, resume and becoming visible before
            // the first settle.
            Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            settle();
            // Files are named by screen number and simple class name, so the third screen of class
            // X is written as 3-X.png.
            File png = new File(out, screen + "-" + activityClass.getSimpleName() + ".png");
            snapshot(activity, png);
            System.out.println("screen " + screen + ": " + activityClass.getName()
                    + (activity.isFinishing() ? " (finished)" : "") + " -> " + png);
            // Takes and removes the next intent recorded as started through the application; this
            // is how the following screen is found.
            intent = shadowOf(app).getNextStartedActivity();
            if (intent == null && !taps.isEmpty()) {
                String text = taps.remove(0);
                System.out.println("tap: " + text);
                // Searches the whole window of the current screen. If no TextView shows the text,
                // find throws and the run fails.
                find(root(activity), text).performClick();
                settle();
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
    }

    /** The view that shows the text, as a user sees it on the screen. */
    private static View find(View view, String text) {
        // The match is case-insensitive on the full text, so "ok" matches a view showing "OK" but
        // not one showing "OK now".
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
            return view;
        }
        // Searches depth-first in child order, and the first match wins. A child whose subtree
        // holds no match throws, and the catch moves on to its next sibling.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            try {
                return find(((ViewGroup) view).getChildAt(i), text);
            } catch (IllegalArgumentException notThere) {
                // on to the next child
            }
        }
        // Reached by a view that is not a group and did not match, and by a group with no matching
        // child.
        throw new IllegalArgumentException("no view shows " + text);
    }

    private static View root(Activity activity) {
        // The decor view holds the whole window, so find and snapshot both cover everything drawn,
        // not only the content view.
        return activity.getWindow().getDecorView();
    }

    private static Intent firstIntent(Application app) {
        String name = System.getProperty("start.activity");
        if (name == null) {
            // Without start.activity, the manifest's launcher intent is used and start.extras is
            // ignored.
            return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        Intent intent = new Intent().setClassName(app, name);
        String extras = System.getProperty("start.extras", "");
        // For example, start.extras=count=3,flag=true,name=abc puts the int 3, the boolean true
        // and the string abc. An empty piece, as from the empty default, is skipped.
        for (String extra : extras.split(",")) {
            if (extra.isEmpty()) {
                continue;
            }
            // The key ends at the first '=', so a=b=c gives key a and value b=c. A piece without
            // '=' makes substring throw StringIndexOutOfBoundsException.
            String key = extra.substring(0, extra.indexOf('='));
            String value = extra.substring(extra.indexOf('=') + 1);
            // Only the exact lower-case words count as booleans, so True stays a string.
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d+")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        return intent;
    }

    /** Lets the screen's network answers and posted work arrive. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of running the main looper's due work, each followed by a 50 ms sleep,
        // give other threads about a second to post results, which the next round then runs.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void snapshot(Activity activity, File png) throws Exception {
        View root = root(activity);
        // With this class's w360dp-h640dp-xhdpi qualifiers, density 2 gives 720 by 1280 pixels.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // The window is measured and laid out at exactly the display size before drawing, so every
        // image has the screen's size.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        // Under the class's native graphics mode, draw puts real pixels into this ARGB bitmap.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream stream = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect. The try block closes the
            // stream even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
