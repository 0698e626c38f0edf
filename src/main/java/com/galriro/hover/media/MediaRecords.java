/*
 * Writes, reads and cleans rows of the legacy media table through HoverDbHelper, and mirrors each
 * new photo or video into the album entities via MediaManager.addMedia. insertPhoto and
 * insertVideo build both records from the same arguments. The list readers hand a cursor to
 * readMediaList, which turns rows into download tasks while deleting rows whose files are gone or
 * that are stale, and resetting the status of others. Status values are plain integers shared with
 * updateDownloadStatus and updateDuration: the latter sets status 3 on a row, and the former never
 * changes a video row at status 3.
 */
package com.galriro.hover.media;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.galriro.core.db.HoverDbHelper;
import com.galriro.core.db.table.MediaTable;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.tutorial.DateFormatUtils;
import com.galriro.core.util.Logger;
import com.galriro.core.BaseApplication;
import com.galriro.core.camera.HoverController;
import com.galriro.hover.HoverApplication;
import com.galriro.hover.download.DownloadTask;
import com.galriro.hover.download.PhotoDownloadTask;
import com.galriro.hover.download.VideoDownloadTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Extends MediaTable to use its columns array as the default projection in queries.
 */
public class MediaRecords extends MediaTable {
  /**
   * mime_type 1 marks a photo row. Firmware version and hardware id are read from HoverController,
   * the cached process name from HoverApplication, each time this is called.
   */
  public static ContentValues photoContentValues(String remotePath, long timeTaken,
      long timeModified, long imageLength) {
    ContentValues values = new ContentValues();
    values.put("mime_type", 1);
    values.put("file_name", remotePath);
    values.put("time_taken", timeTaken);
    values.put("time_modified", timeModified);
    values.put("size", imageLength);
    values.put("software_version", HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion());
    values.put("hardware_version", HoverApplication.getCachedProcessName());
    values.put("hardware_id", HoverController.getInstance(BaseApplication.getAppContext()).getSerialNumber());

    return values;
  }

  /**
   * Returns the legacy row id from insert, not the album entity id. The album entity stores the
   * size as an int, so 3,000,000,000 bytes wraps to a negative value there, while the legacy row
   * keeps the full long.
   */
  public static long insertPhoto(
      String remotePath, int sceneId, long sessionId, int shotMode,
      long timeTaken, long timeModifed, long imageLength) {
    DbAlbumMedia media = new DbAlbumMedia();
    media.setSceneId(sceneId);
    media.setSessionId(sessionId);
    media.setGroupId(shotMode);
    media.setName(remotePath);
    media.setDownloadTime(timeModifed);
    media.setHardwareId(HoverController.getInstance(BaseApplication.getAppContext()).getSerialNumber());
    media.setStatus(0);
    media.setSize((int) imageLength);
    media.setType(1);
    // The entity is written first with status 0, then the legacy row, whose values set no
    // download_status.
    MediaManager.addMedia(media);
    HoverDbHelper dbHelper = HoverDbHelper.getInstance(BaseApplication.getAppContext());
    return dbHelper.insert("media", photoContentValues(remotePath, timeTaken,
            timeModifed, imageLength));
  }

  /**
   * Same columns as a photo row plus duration, with mime_type 2; the firmware version, cached
   * process name and serial number are read on each call.
   */
  public static ContentValues videoContentValues(String remotePath, long timeTaken, long timeModified,
                                                 long videoLength, int duration) {
    ContentValues values = new ContentValues();
    Logger.d("getVideoContentValues fileName: " + remotePath);
    values.put("mime_type", 2);
    values.put("file_name", remotePath);
    values.put("time_taken", timeTaken);
    values.put("time_modified", timeModified);
    values.put("size", videoLength);
    values.put("duration", duration);
    values.put("software_version", HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion());
    values.put("hardware_version", HoverApplication.getCachedProcessName());
    values.put("hardware_id", HoverController.getInstance(BaseApplication.getAppContext()).getSerialNumber());
    return values;
  }

  /**
   * 新建的视频添加到数据库
   * @param remotePath 视频名字
   * @param sceneId 场景 id
   * @param sessionId 不同的拍摄模式sessionId不用
   * @param shotMode 拍摄模式
   * @param timeTaken 拍摄时间
   * @param timeModifed 修改时间
   * @param videoLength 视频长度
   * @param duration 视频时长
   * @return 插入的行 id
   */
  public static long insertVideo(
      String remotePath, int sceneId, long sessionId, int shotMode, long timeTaken, long timeModifed,
      long videoLength, int duration) {
    // Video names are normalized to .mp4 before either record is written, e.g. clip.jpg becomes
    // clip.mp4; every .jpg in the path is replaced.
    if (remotePath.contains(".jpg")) {
      remotePath = remotePath.replace(".jpg", ".mp4");
    }
    DbAlbumMedia media = new DbAlbumMedia();
    media.setName(remotePath);

    media.setSceneId(sceneId);
    media.setSessionId(sessionId);

    media.setDownloadTime(timeModifed);
    media.setGroupId(shotMode);

    media.setHardwareId(HoverController.getInstance(BaseApplication.getAppContext()).getSerialNumber());
    media.setStatus(0);
    // The int cast wraps sizes above 2,147,483,647 bytes in the entity, while the legacy row keeps
    // the long.
    media.setSize((int)videoLength);
    media.setType(2);

    MediaManager.addMedia(media);
    HoverDbHelper dbHelper = HoverDbHelper.getInstance(BaseApplication.getAppContext());
    return dbHelper.insert("media", videoContentValues(remotePath, timeTaken,
            timeModifed, videoLength, duration));
  }

  /**
   * Rows are read newest time_taken first with firstOnly set, so this returns the first row
   * readMediaList keeps, or null; rows passed over on the way may be deleted or reset as a side
   * effect.
   */
  public static DownloadTask getLatestMedia() {
    HoverDbHelper dbHelper = HoverDbHelper.getInstance(BaseApplication.getAppContext());
    String orderBy = "time_taken DESC";
    Cursor cursor = dbHelper.query("media", columns, null, orderBy);
    List<DownloadTask> list = readMediaList(cursor, true);
    return (list == null || list.size() <= 0) ? null : list.get(0);
  }

  public static boolean isDownloaded(String fileName) {
    HoverDbHelper dbHelper = HoverDbHelper.getInstance(BaseApplication.getAppContext());
    String[] columns = new String[]{"_id"};
    // Status 2 or above counts as downloaded; any matching row gives true.
    String selection = "file_name = ? AND download_status >= 2";
    Cursor cursor = dbHelper.queryWithArgs("media", columns, selection, new String[]{fileName});
    boolean ret = cursor.moveToNext();
    if (!cursor.isClosed()) {
      cursor.close();
    }
    return ret;
  }

  public static long findMediaId(String remotePath) {
    HoverDbHelper dbHelper = HoverDbHelper.getInstance(BaseApplication.getAppContext());
    String[] columns = new String[]{"_id"};
    // Returns the _id of the first row with this name and status at least 1, or -1 when none
    // matches.
    String selection = "file_name = ? AND download_status >= 1";
    Cursor cursor = dbHelper.queryWithArgs("media", columns, selection, new String[]{remotePath});

    long ret = -1;
    if (cursor.moveToNext()) {
      ret = cursor.getLong(cursor.getColumnIndex("_id"));
      if (!cursor.isClosed()) {
        cursor.close();
      }
    } else {
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }

    return ret;
  }

  public static List<DownloadTask> getPhotos() {
    HoverDbHelper dbHelper = HoverDbHelper.getInstance(BaseApplication.getAppContext());
    // Photos need a status above 0; both this and getVideos pass through the cleanup in
    // readMediaList.
    String selection = "mime_type=1 AND download_status > 0 ";
    String orderBy = "time_taken DESC";
    Cursor cursor = dbHelper.query("media", columns, selection, orderBy);
    List<DownloadTask> photos = readMediaList(cursor, false);
    return photos;
  }

  public static List<DownloadTask> getVideos() {
    HoverDbHelper dbHelper = HoverDbHelper.getInstance(BaseApplication.getAppContext());
    // Status 0 videos are included here, unlike photos in getPhotos.
    String selection = "mime_type=2 AND download_status >= 0 ";
    String orderBy = "time_taken DESC";
    Cursor cursor = dbHelper.query("media", columns, selection, orderBy);
    List<DownloadTask> videos = readMediaList(cursor, false);
    return videos;
  }


  /**
   * Reads rows and also cleans the table. Deletes and status resets are only collected during the
   * scan and applied after it ends. With firstOnly set, the scan stops at the first kept row, so
   * later rows are not checked.
   */
  private static List<DownloadTask> readMediaList(Cursor cursor, boolean firstOnly) {
    List<DownloadTask> list = new ArrayList<>();
    final int idIndex = cursor.getColumnIndex("_id");
    final int mimeTypeIndex = cursor.getColumnIndex("mime_type");
    final int fileNameIndex = cursor.getColumnIndex("file_name");
    final int timeTakenIndex = cursor.getColumnIndex("time_taken");
    final int timeModifiedIndex = cursor.getColumnIndex("time_modified");
    final int sizeIndex = cursor.getColumnIndex("size");
    final int durationIndex = cursor.getColumnIndex("duration");
    final int softwareVersionIndex = cursor.getColumnIndex("software_version");
    final int hardwareVersionIndex = cursor.getColumnIndex("hardware_version");
    final int hardwareIdIndex = cursor.getColumnIndex("hardware_id");
    final int downloadStatusIndex = cursor.getColumnIndex("download_status");

    SimpleDateFormat timeFormat = DateFormatUtils.createIsoDateFormat();

    List<Long> deleteList = new ArrayList<>();
    List<Long> updateList = new ArrayList<>();

    final long currentTime = System.currentTimeMillis();
    while (cursor.moveToNext()) {
      int mimeType = cursor.getInt(mimeTypeIndex);
      int downloadStatus = cursor.getInt(downloadStatusIndex);
      long timeModified = cursor.getLong(timeModifiedIndex);

      DownloadTask task = null;
      if (mimeType == 1) {
        task = new PhotoDownloadTask();
      } else if (mimeType == 2) {
        task = new VideoDownloadTask();
      }
      // A row counts as stale when time_modified is more than 24 hours (86,400,000 ms) old; e.g.
      // one modified 25 hours ago with status 0 is deleted below.
      long diff = currentTime - timeModified;
      boolean dataIsBroken = (diff > 3600 * 24 * 1000);

      // Rows with a mime type other than 1 or 2 are skipped without any change.
      if (task == null) {
        continue;
      }
      task.setId(cursor.getLong(idIndex));
      task.setFileName(cursor.getString(fileNameIndex));
      if (mimeType == 2) {

        // A video is kept when it has a thumbnail or status 5; a kept video with status 2 or above
        // whose file is not local is queued for a reset to status 1. Otherwise the row is deleted
        // if its status is at least 1, and only skipped if it is 0.
        if (task.hasThumbnail() || downloadStatus == 5) {
          if (!task.existsLocally() && downloadStatus >= 2) {
            updateList.add(task.getId());
          }
          task.setState(downloadStatus);
        } else {
          // delete where 视频, 源文件不存在, 字段downloaded>=1
          if (downloadStatus >= 1) {
            deleteList.add(task.getId());
          }
          continue;
        }
      }

      // Photos whose file is missing are left out of the result; only those with status 2 or above
      // are also deleted.
      if (mimeType == 1 && !task.existsLocally()) {
        // delete where 照片, 源文件不存在, 字段downloaded>=2
        if (downloadStatus >= 2) {
          deleteList.add(task.getId());
        }
        continue;
      }

      // Reached by kept videos and present photos; a stale row with status 0 is deleted whether or
      // not its file exists.
      if (downloadStatus == 0 && dataIsBroken) {
        deleteList.add(task.getId());
        continue;
      }

      task.setTimestamp(cursor.getLong(timeTakenIndex));
      task.setTimeModified(cursor.getLong(timeModifiedIndex));
      task.setSize(cursor.getLong(sizeIndex));
      task.setDuration(cursor.getInt(durationIndex));
      task.setSoftwareVersion(cursor.getString(softwareVersionIndex));
      task.setHardwareVersion(cursor.getString(hardwareVersionIndex));
      task.setHardwareId(cursor.getString(hardwareIdIndex));
      task.setDateText(timeFormat.format(new Date(task.getTime())));
      list.add(task);

      // With firstOnly, rows after the first kept one are never examined, so their cleanup waits
      // for a later full read.
      if (firstOnly) {
        break;
      }
    }

    // Deletes run before the status resets, each by raw _id.
    for (Long id : deleteList) {
      HoverDbHelper dbHelper = HoverDbHelper.getInstance(BaseApplication.getAppContext());
      dbHelper.delete("media", "_id=" + id, null);
    }

    for (Long id : updateList) {
      // Status 1 is requested, but updateDownloadStatus leaves video rows at status 3 unchanged.
      updateDownloadStatus(id, 1);
    }

    if (!cursor.isClosed()) {
      cursor.close();
    }
    return list;
  }

  public static void updateDownloadStatus(long id, int status) {
    Logger.d(String.format("id=%s status=%s", id, status));
    // The arguments match a video row (mime_type 2) at status 3, which keeps its status. Example:
    // id 12 as a video at status 3 stays as it is, while id 12 as a video at status 2 is set to
    // the given status.
    String[] args = new String[]{String.valueOf(id), String.valueOf(2), "3"};
    Cursor cursor = HoverDbHelper.getInstance(BaseApplication.getAppContext()).queryWithArgs("media", columns,
        "_id = ? and mime_type = ? and download_status = ?", args);
    if(cursor != null && cursor.getCount() > 0){
      Logger.d("Local Media, Not Change DOWNLOAD_STATUS");
    } else {
      String sql = "UPDATE media SET download_status = " + status + " WHERE _id = " + id;
      HoverDbHelper.getInstance(BaseApplication.getAppContext()).getWritableDatabase().execSQL(sql);
    }
    if(cursor != null){
      cursor.close();
    }
  }

  public static void updateDuration(long id, int duration) {
    // Sets status 3 together with the duration, which makes a video row one that
    // updateDownloadStatus no longer changes.
    String sql = "UPDATE media SET duration = " + duration
        + ", download_status = 3 WHERE _id = " + id;
    HoverDbHelper.getInstance(BaseApplication.getAppContext()).getWritableDatabase().execSQL(sql);
  }

  public static void deleteMediaFiles(DownloadTask task) {
    File thumbnail = new File(task.getThumbnailPath());
    if (thumbnail.exists()) {
      thumbnail.delete();
    }

    File file = new File(task.getLocalPath());
    if (file.exists()) {
      // The scan broadcast is sent before the file is deleted; the row is removed whether or not
      // either file existed.
      Intent localIntent =
          new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri
              .parse("file://" + file.getPath()));

      // Internal gallery scan albums for results.
      BaseApplication.getAppContext().sendBroadcast(localIntent);
      file.delete();
    }

    HoverDbHelper dbHelper = HoverDbHelper.getInstance(BaseApplication.getAppContext());
    dbHelper.delete("media", "_id=" + task.getId(), null);
  }

  /**
   * Removes only the legacy row; files and album entities are not touched.
   */
  public static void deleteMediaById(long mediaId) {
    HoverDbHelper dbHelper = HoverDbHelper.getInstance(BaseApplication.getAppContext());
    dbHelper.delete("media", "_id=" + mediaId, null);
  }
}
