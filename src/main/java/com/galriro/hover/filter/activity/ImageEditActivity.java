/*
 * Runs the photo filter editor: onCreate lays out the views, loads the media named by the
 * "dbAlbumMedia" intent extra, fills a horizontal filter strip and then wires the listeners.
 * Picking a filter or moving the seek bar posts message 1 to uiHandler, which calls startRender on
 * the main thread with the current preset index, media path and intensity. Meanwhile a background
 * thread renders thumbnails and posts message 2 to refresh the strip. Pressing done runs
 * saveAndShare, which writes the last rendered bitmap under a new output name, records it through
 * FilterMediaManager and opens ShareActivity. selectedFilterIndex, filterType, intensity,
 * renderedBitmap and saved carry state between these steps.
 */
package com.galriro.hover.filter.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.tutorial.FilterType;
import com.galriro.hover.filter.TipPopupHelper;
import com.galriro.filter.model.FilterItem;
import com.galriro.filter.render.FilterRenderer;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.event.MediaEvents;
import com.galriro.hover.domain.MediaFactory;
import com.galriro.hover.filter.FilterProcessor;
import com.galriro.hover.filter.adapter.FilterAdapter;
import com.galriro.hover.filter.render.BitmapFilterTask;
import com.galriro.hover.filter.render.FilterMediaManager;
import com.galriro.hover.filter.render.FilterPresets;
import com.galriro.hover.filter.view.decoration.SpacingItemDecoration;
import com.galriro.hover.videoeditor.ShareActivity;

import java.io.File;
import java.util.ArrayList;

public class ImageEditActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = ImageEditActivity.class.getSimpleName();

    private DbAlbumMedia media;
    private FilterProcessor filterProcessor;
    private FilterMediaManager mediaManager;
    private FilterAdapter filterAdapter;

    private ImageView previewImage;
    private RecyclerView filterList;
    private ImageView backButton;
    private ImageView doneButton;
    private SeekBar intensitySeekBar;

    private FilterRenderer glProcessor;
    private Bitmap sourceBitmap;
    private FilterType filterType;
    private ArrayList<FilterItem> filters;

    /**
     * Index into FilterPresets.filterTypes. Message 1 reads it when the message is handled, not
     * when it is sent, so the latest selection wins.
     */
    private int selectedFilterIndex = 0;
    /**
     * Ranges from 0 to 1 and is derived from the seek bar progress; it starts at full strength.
     */
    private float intensity = 1.0f;
    private String mediaPath;

    private BitmapFilterTask renderTask;
    /**
     * Holds a copy of the latest render result. It stays null until a render completes, and
     * saveAndShare uses that to tell an edited image from an untouched one.
     */
    private Bitmap renderedBitmap;

    private boolean isEnabled = true;
    /**
     * Set by the save branches of saveAndShare and passed on to ShareActivity. It is cleared at
     * the end of each call, so it never carries over between presses.
     */
    private boolean saved = false;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, which is the main
     * thread for an activity. That lets the worker thread post adapter refreshes safely.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    filterAdapter.notifyDataSetChanged();
                    return;
                case 1:
                    startRender(FilterPresets.filterTypes[selectedFilterIndex], mediaPath, intensity);
                    return;
                default:
                    return;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_edit);

        // The order matters: loadImages uses views found by initViews, and bindListeners uses the
        // filterAdapter that loadImages creates.
        initViews();
        loadImages();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void loadImages() {
        mediaManager = new FilterMediaManager(this);
        filterProcessor = new FilterProcessor(this);
        // The image path comes from getVideoPath of the passed media entity.
        media = getIntent().getParcelableExtra("dbAlbumMedia");
        mediaPath = media.getVideoPath();

        // The preview and every render use the cached bitmap from PreviewFileManager. The bitmap
        // from AssetLoader only feeds the thumbnails.
        sourceBitmap = mediaManager.loadCachedBitmap(mediaPath);
        final Bitmap bitmap = mediaManager.loadBitmap(mediaPath);
        filters = mediaManager.createFilterItems(bitmap, mediaPath);
        filterAdapter = new FilterAdapter(this, filters);
        filterAdapter.setLabel(mediaPath);
        filterList.setAdapter(filterAdapter);
        // A new FilterMediaManager always reports index 0, so the strip starts at its first item.
        filterList.scrollToPosition(mediaManager.getSelectedIndex());

        // render thumbnails for the first nine filters in the background
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only presets 0 to 8 get filtered thumbnails. Items 9 to 18 keep the unfiltered
                // bitmap given to createFilterItems. Each finished thumbnail posts its own
                // refresh.
                for (int i = 0; i < 9; ++i) {
                    Bitmap bmp = filterProcessor.applyFilter(
                            bitmap, FilterPresets.filterTypes[i]);
                    filterAdapter.setItemBitmap(i, bmp);
                    uiHandler.sendEmptyMessage(2);
                }
            }
        }).start();

        // Until the first render finishes, the preview shows the unfiltered source.
        previewImage.setImageBitmap(sourceBitmap);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        filterAdapter.setOnItemSelectedListener(new FilterAdapter.OnItemSelectedListener() {

            @Override
            public void onItemSelected(int index) {
                filterAdapter.notifyDataSetChanged();
                selectedFilterIndex = index;

                // Re-selecting the current filter does nothing. filterType starts as Normal while
                // index 0 holds None, so tapping index 0 first still triggers a render. filterType
                // changes even when the file is missing, though no render is requested then.
                if (filterType != FilterPresets.filterTypes[index]) {
                    if (new File(mediaPath).exists()) {
                        uiHandler.sendEmptyMessage(1);
                    }
                    filterType = FilterPresets.filterTypes[index];
                }
            }
        });

        intensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // With the default seek bar maximum of 100, progress 50 gives 0.5. Each change
                // requests a render, but startRender drops requests while a task runs, so the
                // preview reflects the last render that actually started.
                intensity = (float) (progress * 0.01);
                uiHandler.sendEmptyMessage(1);
            }
        });
    }

    private void initViews() {
        previewImage = (ImageView) findViewById(R.id.picture_edit);
        doneButton = (ImageView) findViewById(R.id.picture_finished_edit);
        filterList = (RecyclerView) findViewById(R.id.picture_filter);
        backButton = (ImageView) findViewById(R.id.picture_edit_back);
        intensitySeekBar = (SeekBar) findViewById(R.id.picture_edit_seek_bar);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        filterList.setLayoutManager(layoutManager);
        filterList.addItemDecoration(new SpacingItemDecoration(CommonUtils.dipToPx(this, 8)));

        // One renderer is shared by every BitmapFilterTask this activity starts. Saving without
        // choosing a filter uses Normal.
        glProcessor = new FilterRenderer(getApplicationContext(), FilterType.Normal);
        filterType = FilterType.Normal;

        int margin = CommonUtils.dipToPx(this, 16);
        // The preview is the display width minus 16dp on each side, at a 4:3 ratio. For example,
        // at 3x density on a 1080px screen it is 1080 - 96 = 984 wide and 738 high.
        int width = getWindowManager().getDefaultDisplay().getWidth() - margin * 2;
        int height = width * 3 / 4;
        ViewGroup.LayoutParams params = previewImage.getLayoutParams();
        params.width = width;
        params.height = height;
        previewImage.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.picture_edit_back:
                finish();
                // The analytics event is sent with the filter that was current when the editor was
                // left.
                HoverAnalytics.getInstance(BaseApplication.getAppContext()).onPhotoEditResult(false, filterType.toString());
                break;
            case R.id.picture_finished_edit:
                saveAndShare();
                HoverAnalytics.getInstance(BaseApplication.getAppContext()).onPhotoEditResult(true, filterType.toString());
            default:
                break;
        }
    }

    /**
     * If the source file is missing, a tip appears at the done button and nothing is saved. Each
     * call builds a fresh timestamped output name. After an edited save, saved is true, so the two
     * later branches are skipped. Without an edit, the source bitmap is written only if the name
     * is already recorded but the file is absent. ShareActivity gets the output file if it now
     * exists, otherwise the original with saved false.
     */
    private void saveAndShare() {
        // detect if original file exists
        if (mediaManager.fileExists(mediaPath)) {
            String outputFilename = mediaManager.buildOutputPath(mediaPath, filterType);

            // detect if edited file exists and is recorded in database
            if (renderedBitmap != null) {
                if (!(mediaManager.isRecorded(outputFilename, true)) &&
                        !(mediaManager.fileExists(outputFilename))) {
                    // A render made while filterType is still Normal is not written here, so
                    // sharing falls back to the original.
                    if (!(filterType == FilterType.Normal))

                        saveFilteredMedia(outputFilename, renderedBitmap, media, filterType, true);
                }

                // update the media time if the edited file exists and is already recorded
                if (mediaManager.fileExists(outputFilename) &&
                        mediaManager.isRecorded(outputFilename, true) && !saved) {
                    // This only refreshes the album entry's create and download times, so an
                    // existing edit moves to the newest position without writing the file again.
                    long now = System.currentTimeMillis();
                    mediaManager.updateMediaTime(outputFilename, now);
                    saved = true;
                }

                // if the edited file exists but it's never recorded then save the record
                if (mediaManager.fileExists(outputFilename) &&
                        !(mediaManager.isRecorded(outputFilename, true)) && !saved) {
                    saveFilteredMedia(
                            outputFilename, renderedBitmap, media, filterType, true);
                }
            } else { // if no edit is done then save bitmap directly
                if (!mediaManager.fileExists(outputFilename) &&
                        mediaManager.isRecorded(outputFilename, true)) {
                    mediaManager.saveBitmap(outputFilename, sourceBitmap, filterType);
                    saved = true;
                }
            }

            // launch ShareActivity with the edited image otherwise with original image
            if (mediaManager.fileExists(outputFilename)) {
                ShareActivity.launchFromPath(ImageEditActivity.this, outputFilename, false, saved);
            } else ShareActivity.launchFromPath(ImageEditActivity.this, mediaPath, false, false);
        } else TipPopupHelper.showTip(this, getString(R.string.file_not_exist), doneButton);

        // Cleared so the next done press starts without a stale saved state.
        saved = false;
    }

    /**
     * The steps run in order: the file is written, the edit record is inserted, the album copy is
     * added and the event is published. shareAfterSave is passed as the isFileNameOnly flag, so
     * with true both stores key the entry by bare file name. The record uses the filterType field
     * rather than the type argument.
     */
    private void saveFilteredMedia(String fileName, Bitmap bitmap, DbAlbumMedia media,
                                   FilterType type, boolean shareAfterSave) {
        mediaManager.saveBitmap(fileName, bitmap, type);
        mediaManager.saveRecord(fileName, filterType, media.getMediaId(), shareAfterSave);
        DbAlbumMedia editedMedia = mediaManager.copyMedia(fileName, media, shareAfterSave, true);
        MediaEvents.publish(MediaFactory.wrap(editedMedia));
        saved = true;
    }

    /**
     * Renders the preview bitmap with the filter and intensity in a new task unless one is still
     * running; a request made meanwhile is dropped. The result is shown and kept as the edit.
     */
    private void startRender(FilterType type, String originalPath, float intensity) {
        // A PENDING or FINISHED task is replaced by a new one. Only a RUNNING task blocks the
        // request.
        if (renderTask == null || renderTask.getStatus() != AsyncTask.Status.RUNNING) {
            // The bitmap form with saving false: it renders from sourceBitmap, and because a
            // result listener is set, handleResult takes the listener branch.
            renderTask = new BitmapFilterTask(glProcessor, type, sourceBitmap, false, intensity);
            renderTask.setResultListener(new BitmapFilterTask.OnBitmapResultListener() {
                @Override
                public void onBitmapResult(Bitmap bitmap) {
                    // The task recycles its bitmap after this call, so a copy is kept.
                    renderedBitmap = bitmap.copy(bitmap.getConfig(), false);
                    previewImage.setImageBitmap(renderedBitmap);
                }
            });
            renderTask.execute();
        }
    }
}
