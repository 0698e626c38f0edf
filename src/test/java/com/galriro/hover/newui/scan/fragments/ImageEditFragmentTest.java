/*
 * Tests the viewer's photo page and the photo editor it opens: the filter strip, the crop ratios,
 * export to the album, the roll-based straightening, and the save hint. openViewer writes a 400 by
 * 250 JPEG and a matching album row whose meta carries the roll. It then opens the viewer on that
 * row the way the album does. shown and openedEditor wait for a resumed fragment and, for the
 * editor, a loaded crop surface. The until loop runs the main looper while the real worker threads
 * finish. The bound-based helpers read strip items by binding a fresh view holder.
 */
package com.galriro.hover.newui.scan.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.db.entity.DbEditedImage;
import com.galriro.core.db.manager.MediaEditDbManager;
import com.galriro.core.tutorial.FilterType;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.filter.render.FilterRenderer;
import com.galriro.hover.R;
import com.galriro.hover.domain.Media;
import com.galriro.hover.domain.MediaAlbumInterface;
import com.galriro.hover.domain.MediaFactory;
import com.galriro.hover.event.MediaEvents;
import com.galriro.hover.filter.render.BitmapFilterTask;
import com.galriro.hover.filter.render.FilterPresets;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.newui.scan.ScanActivity;
import com.zz.scissor.PicScissor;
import com.zz.scissor.ShadowPicScissor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The viewer's photo page and its editor, on a 400 x 250 photo of the album. Under Robolectric
 * the GL steps (the filter renders, the crop renderer) draw nothing; what they are asked to do,
 * and what the screens do around them, is real.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditFragmentTest {
    /**
     * photo, viewer and viewerController are set by openViewer; photo's meta is later compared
     * with the exported copy's.
     */
    private DbAlbumMedia photo;
    private ScanActivity viewer;
    private ActivityController<ScanActivity> viewerController;

    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void theStripListsTheFiltersForThePhotoAndAChosenOneIsRendered() throws Exception {
        RecyclerView strip = openViewer(0f).getView().findViewById(R.id.recycler_view);
        // 19 items: "None" at position 0, then the preset names at positions 1 to 18.
        assertEquals(19, strip.getAdapter().getItemCount());
        // Waiting for the last thumbnail to be 400 wide means the strip's thumbnails have been
        // rendered at the photo's width.
        until(() -> thumbnail(strip, 18).getWidth() == 400);
        assertEquals("None", name(strip, 0));
        for (int i = 1; i < 19; i++) {
            assertEquals(FilterPresets.filterNames[i], name(strip, i));
        }

        tap(strip, 7);
        ImageEditFragment editor = openedEditor();
        RecyclerView editorStrip = editor.getView().findViewById(R.id.recycler_view);
        until(() -> thumbnail(editorStrip, 18).getWidth() == 400);
        // The editor opened from position 7 shows that filter as chosen; isMarked takes a non-null
        // border background as the mark.
        assertTrue(isMarked(editorStrip, 7));

        // Done waits for the render of the newly chosen filter.
        View done = editor.getView().findViewById(R.id.edit_done);
        tap(editorStrip, 4);
        // Right after a new filter is picked, Done is disabled until that filter's render
        // finishes, and then it becomes clickable again.
        assertFalse(done.isClickable());
        until(done::isClickable);
    }

    @Test
    public void theEditorCropsToEachRatioAndExportsACopyTheAlbumHolds() throws Exception {
        openViewer(0f).getView().findViewById(R.id.image_cut).performClick();
        ImageEditFragment editor = openedEditor();
        PicScissor picture = editor.getView().findViewById(R.id.picture_view);
        int[] buttons = {R.id.size_one_to_one, R.id.size_four_to_three, R.id.size_sixty_to_nine, R.id.origin_size};
        // The original ratio is the photo's own, 400 / 250 = 1.6. Each check allows 0.01 of slack
        // for the crop rectangle's float size.
        float[] ratios = {1f, 4 / 3f, 16 / 9f, 400 / 250f};
        for (int i = 0; i < buttons.length; i++) {
            editor.getView().findViewById(buttons[i]).performClick();
            settle();
            RectF crop = picture.getEditViewRect();
            assertEquals(ratios[i], crop.width() / crop.height(), 0.01f);
        }

        List<Media> shown = new ArrayList<>();
        // The subscription is made before Done is tapped, so the event for the exported copy is
        // caught.
        MediaEvents.asObservable().subscribe(shown::add);
        editor.getView().findViewById(R.id.edit_done).performClick();
        // Done both announces the copy and removes the editor; waiting for both keeps the album
        // checks from running too early.
        until(() -> !shown.isEmpty() && !editor.isAdded());
        String name = shown.get(0).getName();
        // Expected name: the source's base name, 1 to 8 lowercase hex characters, then the filter
        // name, such as IMG_1_3fa2_None.jpg.
        assertTrue(name, name.matches("IMG_1_[0-9a-f]{1,8}_None\\.jpg"));
        DbAlbumMedia copy = MediaManager.findMediaByName(name);
        assertTrue(MediaFactory.wrap(copy).isDownloadComplete());
        // The copy keeps the source's media id, scene id and meta, so the roll stored in the meta
        // is carried over too.
        assertEquals(7, copy.getMediaId());
        assertEquals(3, copy.getSceneId());
        assertEquals(photo.getMeta(), copy.getMeta());
        DbEditedImage record = MediaEditDbManager.find(name);
        assertEquals("None", record.getMeta());
        // The edit record's asserted values are the filter name and the source's media id 7 as a
        // string.
        assertEquals("7", record.getPath());
    }

    @Test
    public void aFilterTaskGivenThePhotosPathSavesACopyOfThePhotosSize() throws Exception {
        Context context = openViewer(0f).getContext();
        List<MediaAlbumInterface> saved = new ArrayList<>();
        new BitmapFilterTask(context, new FilterRenderer(context, FilterType.None), FilterType.None,
                MediaPathUtils.getDcimCameraPath() + "IMG_1.jpg", false, 1f, false, saved::add).execute();
        until(() -> !saved.isEmpty());
        Bitmap copy = BitmapFactory.decodeFile(MediaPathUtils.getDcimCameraPath() + saved.get(0).getName());
        assertEquals(400, copy.getWidth());
        assertEquals(250, copy.getHeight());
    }

    @Test
    public void cropStartsStraightenedByThePhotosRollAndResetTurnsItBack() throws Exception {
        openViewer(0.2f).getView().findViewById(R.id.image_cut).performClick();
        ImageEditFragment editor = openedEditor();
        ShadowPicScissor picture = Shadow.extract(editor.getView().findViewById(R.id.picture_view));
        // A roll of 0.2 in the meta gives the crop a rotation of −0.2, the negated roll, checked
        // to within 1e-4.
        until(() -> Math.abs(picture.getRotate() + 0.2f) < 1e-4f);
        settle();
        View rotate = editor.getView().findViewById(R.id.one_key_rotate);
        View reset = editor.getView().findViewById(R.id.one_key_reset);
        // The reset control is shown while the crop is straightened.
        assertEquals(View.VISIBLE, reset.getVisibility());

        reset.performClick();
        until(() -> Math.abs(picture.getRotate()) < 1e-4f);
        settle();
        assertEquals(View.VISIBLE, rotate.getVisibility());
        rotate.performClick();
        // After a reset, the rotate control applies the same −0.2 straightening again.
        until(() -> Math.abs(picture.getRotate() + 0.2f) < 1e-4f);
    }

    @Test
    public void aRollPastThirtyDegreesIsTurnedByThirty() throws Exception {
        openViewer(-0.8f).getView().findViewById(R.id.image_cut).performClick();
        ShadowPicScissor picture = Shadow.extract(openedEditor().getView().findViewById(R.id.picture_view));
        // A roll of −0.8 rad, about −45.8°, is beyond 30°, so the crop turns by π/6 (about 0.5236
        // rad, 30°) instead of by the negated roll.
        until(() -> Math.abs(picture.getRotate() - (float) (Math.PI / 6)) < 1e-4f);
    }

    @Test
    public void closingTheViewerWithinASecondOfTheSaveHintDropsTheHint() throws Exception {
        List<Throwable> errors = new ArrayList<>();
        // Errors that RxJava cannot deliver are collected, so a timer firing after the viewer is
        // destroyed shows up here.
        RxJavaPlugins.setErrorHandler(errors::add);
        openViewer(0f).showSaveHint();
        viewerController.pause().stop().destroy();
        Thread.sleep(1200);
        // One real second plus 1.2 s of looper time lets the hint's timer, if any, run out on both
        // kinds of clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // The plugins are reset before the assert, so a failing test does not leave its handler in
        // place for the tests that follow.
        RxJavaPlugins.reset();
        assertTrue(errors.toString(), errors.isEmpty());
    }

    /** Opens the viewer, as the album does, on the photo, whose pose holds the given roll. */
    private ImageFragment openViewer(float roll) throws Exception {
        // A solid blue 400 by 250 bitmap, saved as a JPEG at quality 90, gives every test the same
        // photo size to check against.
        Bitmap bitmap = Bitmap.createBitmap(400, 250, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(MediaPathUtils.getDcimCameraPath() + "IMG_1.jpg")) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ByteBuffer pose = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN);
        // Five bytes in little-endian order: 7 shifted left three bits OR 5 (56 | 5 = 61), then
        // the roll as a float. They are stored Base64-encoded without line breaks as the photo's
        // meta.
        pose.put((byte) (7 << 3 | 5)).putFloat(roll);
        photo = new DbAlbumMedia();
        photo.setName("IMG_1.jpg");
        photo.setType(1);
        photo.setStatus(2);
        photo.setMediaId(7);
        photo.setSceneId(3);
        photo.setSessionId(1500000000L);
        photo.setMeta(Base64.encodeToString(pose.array(), Base64.NO_WRAP));
        MediaManager.addMedia(photo);
        Media media = MediaFactory.wrap(photo);

        Activity album = Robolectric.buildActivity(Activity.class).setup().get();
        // The viewer is started from a plain activity, and then built from the intent that was
        // captured, the same way the album opens it.
        ScanActivity.startForMedias(album, media.getLocalId(), new ArrayList<>(Collections.singletonList(media)));
        viewerController = Robolectric.buildActivity(ScanActivity.class, shadowOf(album).getNextStartedActivity()).setup();
        viewer = viewerController.get();
        return shown(ImageFragment.class);
    }

    /** The editor the page opened, once its crop surface is up and the photo loaded into it. */
    private ImageEditFragment openedEditor() throws Exception {
        ImageEditFragment editor = shown(ImageEditFragment.class);
        PicScissor picture = editor.getView().findViewById(R.id.picture_view);
        until(() -> picture.getHeight() > 0);
        ShadowSurfaceView.FakeSurfaceHolder surface = ((ShadowPicScissor) Shadow.extract(picture)).getFakeSurfaceHolder();
        // The fake surface holder only records callbacks, so surface created and changed are sent
        // here at the view's size. The list is copied so callbacks can register or remove others
        // while it is walked.
        for (SurfaceHolder.Callback callback : new ArrayList<>(surface.getCallbacks())) {
            callback.surfaceCreated(surface);
            callback.surfaceChanged(surface, PixelFormat.RGBA_8888, picture.getWidth(), picture.getHeight());
        }
        // The photo load into the crop view runs in the background; the editor is returned only
        // after it ends.
        until(() -> !editor.isLoading());
        return editor;
    }

    private <T extends Fragment> T shown(Class<T> type) throws InterruptedException {
        List<T> found = new ArrayList<>();
        // Results go into a list because a lambda cannot assign a local variable. Only a resumed
        // fragment that has a view counts.
        until(() -> {
            for (Fragment fragment : viewer.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.isResumed() && fragment.getView() != null) {
                    found.add(type.cast(fragment));
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    private static void tap(RecyclerView strip, int position) throws InterruptedException {
        strip.scrollToPosition(position);
        // The scroll binds the holder only on a later layout pass, so the test waits for it before
        // clicking.
        until(() -> strip.findViewHolderForAdapterPosition(position) != null);
        strip.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.picture_filter_item).performClick();
    }

    private static RecyclerView.ViewHolder bound(RecyclerView strip, int position) {
        RecyclerView.Adapter adapter = strip.getAdapter();
        // A new holder of view type 0 is bound directly, so items can be read even when they are
        // off screen. This assumes every strip item uses view type 0.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(strip, 0);
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    private static Bitmap thumbnail(RecyclerView strip, int position) {
        ImageView image = bound(strip, position).itemView.findViewById(R.id.picture_filter_item);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static String name(RecyclerView strip, int position) {
        return ((TextView) bound(strip, position).itemView.findViewById(R.id.picture_filter_item_describe)).getText().toString();
    }

    private static boolean isMarked(RecyclerView strip, int position) {
        return bound(strip, position).itemView.findViewById(R.id.picture_filter_item_border).getBackground() != null;
    }

    /** Lets an animation of the crop run to its end. */
    private static void settle() throws InterruptedException {
        // Twenty rounds give 1 s of looper time but only 200 ms of real time for animations driven
        // by the looper.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper on while the screens' worker threads go on, until the condition holds. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds: about 5 s of real sleep and 25 s of looper time. The final assert
        // turns a timeout into a failure instead of letting the test carry on.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }
}
