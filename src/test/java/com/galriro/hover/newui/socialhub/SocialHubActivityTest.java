/*
 * Robolectric test that builds the social hub screen from two items parsed from JSON, lays its
 * window out so the grid creates view holders, and taps the second item's thumbnail. It then
 * builds the viewer from the intent that tap started and checks that the pager opens on that
 * item's page. The layOut helper measures and lays out the decor view at a fixed size and drains
 * the main looper, so rows exist before they are looked up.
 */
package com.galriro.hover.newui.socialhub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galriro.core.BaseApplication;
import com.galriro.core.network.response.SocialHub;
import com.galriro.hover.R;
import com.galriro.hover.newui.scan.FragmentAdapter;
import com.galriro.hover.newui.scan.ScanActivity;
import com.galriro.hover.newui.scan.fragments.SocialHubVideoFragment;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The social hub's grid opens the tapped item in the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialHubActivityTest {

    @Test
    public void opensATappedItemInTheViewer() {
        // Both storage permissions are granted before any screen starts, so code that checks for
        // them finds them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ArrayList<SocialHub> items = new ArrayList<>();
        // Position 0 is an image with no duration. Position 1 is a video by "Bo" with a duration
        // of 12, which is the item tapped and checked below.
        items.add(new Gson().fromJson("{\"type\":\"image\",\"download\":\"http://127.0.0.1:9/a.jpg\","
                + "\"thumbnail\":\"http://127.0.0.1:9/a_t.jpg\",\"author\":\"Ann\"}", SocialHub.class));
        items.add(new Gson().fromJson("{\"type\":\"video\",\"download\":\"http://127.0.0.1:9/b.mp4\","
                + "\"thumbnail\":\"http://127.0.0.1:9/b_t.jpg\",\"author\":\"Bo\",\"duration\":12}", SocialHub.class));
        Intent intent = new Intent(BaseApplication.getAppContext(), SocialHubActivity.class)
                .putExtra("intent_from_socialhub", items);
        SocialHubActivity hub = Robolectric.buildActivity(SocialHubActivity.class, intent).setup().get();
        RecyclerView grid = hub.findViewById(R.id.recycleView);
        // RecyclerView creates view holders only for rows it has laid out, so without this pass
        // findViewHolderForAdapterPosition would return null.
        layOut(hub.getWindow().getDecorView());
        assertEquals(2, grid.getAdapter().getItemCount());

        // The click goes to the thumbnail view inside the row at position 1, not to the row
        // itself.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_thumb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The intent the tap started is reused to build the viewer, so the viewer receives exactly
        // the extras the hub sent.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ScanActivity viewer = Robolectric.buildActivity(ScanActivity.class, opened).setup().get();
        // Draining the looper lets the pager create its pages, so the fragment's view exists when
        // it is read below.
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = viewer.findViewById(R.id.view_pager);
        // Current item 1 shows the viewer opened at the tapped position rather than at the first
        // item.
        assertEquals(1, pager.getCurrentItem());
        // The cast to SocialHubVideoFragment fails if the video item gets any other kind of page.
        SocialHubVideoFragment page = (SocialHubVideoFragment) ((FragmentAdapter) pager.getAdapter()).getItem(1);
        TextView title = page.getView().findViewById(R.id.tv_title);
        // The title is the str_by string with the author's name appended directly after it, with
        // nothing in between.
        assertEquals(viewer.getString(R.string.str_by) + "Bo", title.getText().toString());
    }

    /**
     * Exact 1080×1920 specs give the window a fixed size; the idle runs work posted during layout,
     * such as binding the rows.
     */
    private static void layOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
