/*
 * Serves the filter editor around one Context. It names output files, writes and loads bitmaps,
 * builds filter-strip items, and reads or adds entries in two stores: edit records in
 * MediaEditDbManager and album media in MediaManager. Methods taking isFileNameOnly pass names
 * through toFileName, so with true both stores are keyed by the bare file name. isRecorded
 * requires an entry in both stores. selectedIndex is never changed here and stays 0.
 */
package com.galriro.hover.filter.render;

import android.content.Context;
import android.graphics.Bitmap;

import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.db.entity.DbEditedImage;
import com.galriro.core.db.manager.MediaEditDbManager;
import com.galriro.core.tutorial.FilterType;
import com.galriro.filter.model.FilterItem;
import com.galriro.filter.util.AssetLoader;
import com.galriro.hover.R;
import com.galriro.hover.filter.PathUtils;
import com.galriro.hover.filter.PreviewFileManager;
import com.galriro.hover.media.MediaManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilterMediaManager {
    private Context context;
    private int selectedIndex = 0;

    public FilterMediaManager(Context context) {
        this.context = context;
    }

    /**
     * The record stores the filter name as meta and the original media id as its path. Insertion
     * is skipped when the name already exists, so repeated calls leave one record.
     */
    public void saveRecord(String fileName, FilterType filterType, long originalId,
                           boolean isFileNameOnly) {
        String filename = toFileName(fileName, isFileNameOnly);

        DbEditedImage editRecord = new DbEditedImage();
        editRecord.setName(filename);
        editRecord.setMeta(filterType.toString());
        editRecord.setPath(String.valueOf(originalId));

        if (!MediaEditDbManager.exists(filename)) {
            MediaEditDbManager.insertCopy(editRecord);
        }
    }

    /**
     * The copy takes the original's fields except the thumbnail URL, which is cleared, and takes
     * duration from getDuration2. Both branches add it to the album under the new name; a shared
     * copy also gets the current time as its download time.
     */
    public DbAlbumMedia copyMedia(String fileName, DbAlbumMedia original,
                                  boolean isFileNameOnly, boolean isShared) {
        String filename = toFileName(fileName, isFileNameOnly);

        DbAlbumMedia edited = new DbAlbumMedia();

        edited.setType(original.getType());
        edited.setStatus(original.getStatus());
        edited.setSceneId(original.getSceneId());
        edited.setSessionId(original.getSessionId());
        edited.setWidth(original.getWidth());
        edited.setHeight(original.getHeight());
        edited.setThumbUrl(null);
        edited.setDuration(original.getDuration2());
        edited.setSize(original.getSize());
        edited.setUrl(original.getUrl());
        edited.setMediaId(original.getMediaId());
        edited.setHardwareId(original.getHardwareId());
        edited.setResolution(original.getResolution());
        edited.setMeta(original.getMeta());

        if (isShared) {
            long now = System.currentTimeMillis();
            edited.setName(filename);
            edited.setDownloadTime(now);
            MediaManager.addMedia(edited);
        } else {
            edited.setName(filename);
            MediaManager.addMedia(edited);
        }

        return edited;
    }


    /**
     * Assumes the name is already in the album. Callers check this first with isRecorded. The
     * entry is re-read after the upsert to return its stored state.
     */
    public DbAlbumMedia updateMediaTime(String fileName, long time) {
        String filename = toFileName(fileName, true);

        DbAlbumMedia dbAlbumMedia = MediaManager.findMediaByName(filename);
        dbAlbumMedia.setCreateTime(time);
        dbAlbumMedia.setDownloadTime(time);
        MediaManager.upsertMedia(dbAlbumMedia);

        return MediaManager.findMediaByName(filename);
    }

    /**
     * Example: "/d/IMG_1.jpg" becomes "/d/IMG_1_<hex>_Mono.jpg". When PathUtils.isKnownFilterName
     * accepts the path, as with "/d/IMG_1_5f3a_Mono.jpg", the two last underscores cut off the old
     * suffix, giving "/d/IMG_1" again so suffixes do not pile up. The hex id is the low 32 bits of
     * the current millis.
     */
    public String buildOutputPath(String originalPath, FilterType filterType) {
        int position;

        if (PathUtils.isKnownFilterName(originalPath)) {
            position = originalPath.lastIndexOf("_");
            position = originalPath.substring(0, position - 1).lastIndexOf("_");
        } else
            position = originalPath.lastIndexOf(".");

        String idNumber = Integer.toHexString((int) System.currentTimeMillis());
        return originalPath.substring(0, position) + "_" + idNumber + "_" + filterType.toString() + ".jpg";
    }

    /**
     * Writes at quality 100. The filterType argument does not affect the write.
     */
    public void saveBitmap(String path, Bitmap bitmap, FilterType filterType) {
        File file = new File(path);
        PreviewFileManager previewFileManager = PreviewFileManager.getInstance(context);
        previewFileManager.saveBitmap(file, bitmap, 100);
    }

    /**
     * Builds 19 items, matching the preset tables, all sharing one bitmap. Only item 0 gets the
     * localized label and the true flag.
     */
    public ArrayList<FilterItem> createFilterItems(Bitmap bitmap, String path) {
        ArrayList<FilterItem> items = new ArrayList<>(19);

        for (int i = 0; i < 19; i++) {
            FilterItem item;
            if (i == 0) {
                item = new FilterItem(bitmap, FilterPresets.filterTypes[i],
                        context.getResources().getString(R.string.image_edit_filter_normal), true);
            } else {
                item = new FilterItem(bitmap, FilterPresets.filterTypes[i],
                        FilterPresets.filterNames[i], false);
            }
            items.add(item);
        }

        return items;
    }

    /**
     * The item count follows the placeholder list, which has one entry per preset icon.
     */
    public ArrayList<FilterItem> loadFilterItems() {
        ArrayList<FilterItem> items = new ArrayList<>();
        List<Bitmap> placeholders = FilterPresets.createPlaceholders(context);
        int size = placeholders.size();

        for (int i = 0; i < size; i++) {
            FilterItem item;
            if (i == 0) {
                item = new FilterItem(placeholders.get(i), FilterPresets.filterTypes[i],
                        context.getResources().getString(R.string.image_edit_filter_normal), true);
            } else {
                item = new FilterItem(placeholders.get(i), FilterPresets.filterTypes[i],
                        FilterPresets.filterNames[i], false);
            }
            items.add(item);
        }

        return items;
    }

    public Bitmap loadBitmap(String originalPath) {
        return AssetLoader.loadAsset(context, originalPath);
    }

    public Bitmap loadCachedBitmap(String originalPath) {
        PreviewFileManager previewFileManager = PreviewFileManager.getInstance(context);
        return previewFileManager.loadBitmap(originalPath);
    }

    public DbAlbumMedia findMedia(String originalPath, boolean isFileNameOnly) {
        String path = toFileName(originalPath, isFileNameOnly);

        return MediaManager.findMediaByName(path);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * True only when the edit record and the album entry both exist under the name.
     */
    public boolean isRecorded(String fileName, boolean isFileNameOnly) {
        String filename = toFileName(fileName, isFileNameOnly);

        return MediaEditDbManager.find(filename) != null &&
                MediaManager.findMediaByName(filename) != null;
    }

    public boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * For example, "/a/b/c.jpg" becomes "c.jpg". A name without "/" is returned whole, since
     * lastIndexOf gives -1 and the substring starts at 0.
     */
    private String toFileName(String originalPath, boolean isFileNameOnly) {
        return isFileNameOnly ? originalPath.substring(
                originalPath.lastIndexOf("/") + 1, originalPath.length()) :
                originalPath;
    }
}
