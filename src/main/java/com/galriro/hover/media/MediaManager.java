/*
 * Keeps the album entity tables, the legacy media table and files on disk in step for downloaded
 * and edited media. Inserts go through addMedia, which first ensures a session row for the scene
 * and session pair and then upserts the media entity by name. Deletes go through deleteMedia,
 * which also drops the session once no media or storage row points at it, then clears legacy rows,
 * matching download tasks and local files. Read paths such as queryMedia and getAllMedia run
 * syncMediaFiles first, so each query also prunes or re-queues entities whose files have vanished.
 * The three DAOs are static and fetched once from the application component when the class loads.
 */
package com.galriro.hover.media;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.galriro.core.BaseApplication;
import com.galriro.core.db.HoverDbHelper;
import com.galriro.core.db.manager.MediaEditDbManager;
import com.galriro.core.db.table.MediaTable;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.db.entity.DbAlbumMediaDao;
import com.galriro.core.db.entity.DbSessionDao;
import com.galriro.core.db.entity.DbSessionStorageDao;
import com.galriro.core.db.entity.DbTaskEntityDao;
import com.galriro.core.db.entity.Session;
import com.galriro.core.db.entity.SessionStorage;
import com.galriro.core.db.entity.TaskEntity;
import com.galriro.core.download.TaskRepository;
import com.galriro.core.tutorial.ShotMode;
import com.galriro.core.util.Logger;
import com.galriro.core.util.Preferences;
import com.galriro.core.util.VersionUtils;
import com.galriro.core.camera.HoverController;
import com.galriro.hover.event.AppEvents;
import com.galriro.hover.event.KeyValue;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.download2.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.DaoException;

public class MediaManager {
  public static final String TAG = MediaManager.class.getSimpleName();
  /**
   * Shared by every method below and resolved once at class load, so the application component has
   * to be ready before this class is first touched.
   */
  private static DbSessionDao sessionDao = BaseApplication.getAppComponent().getSessionDao();
  private static DbAlbumMediaDao mediaDao = BaseApplication.getAppComponent().getAlbumMediaDao();
  private static DbTaskEntityDao taskDao = BaseApplication.getAppComponent().getTaskEntityDao();

  /**
   * Synchronized with upsertMedia, so the session check and the name lookup of one call do not
   * interleave with another addMedia call. The scene id is carried in the session's status field
   * and the session id in its timestamp field, which is what insertSession matches on.
   */
  public static synchronized void addMedia(DbAlbumMedia media) {
    Session session = new Session();
    session.setStatus(media.getSceneId());
    session.setTimestamp(media.getSessionId());
    insertSession(session);
    upsertMedia(media);
  }

  /**
   * Inserts only when no row already has the same scene id and session id, so calling addMedia for
   * many files of one session leaves a single session row.
   */
  private static void insertSession(Session session) {
    Log.d(TAG, String.format("insertSession: scene=%d session=%d", session.getStatus(), session.getTimestamp()));
    List<Session> existSession = sessionDao.queryBuilder()
            .where(DbSessionDao.Properties.sceneIdProperty.eq(session.getStatus()), DbSessionDao.Properties.sessionIdProperty.eq(session.getTimestamp())).build().forCurrentThread().list();
    if (existSession.size() > 0) {
      // do nothing!
      Log.d(TAG, "insertSession: not");
    } else {
      sessionDao.insert(session);
      Log.d(TAG, "insertSession: new");
    }
  }

  /**
   * A session counts as marked when its priority is 1, which markSession sets; greenDAO's unique()
   * throws if several sessions share the id.
   */
  public static boolean isSessionMarked(long sessionId) {
    Session session = sessionDao.queryBuilder().where(DbSessionDao.Properties.sessionIdProperty.eq(sessionId)).unique();
    return session != null && session.getPriority() == 1;
  }

  /**
   * Does nothing when no session has this id.
   */
  public static void markSession(long sessionId) {
    Session session1 = sessionDao.queryBuilder().where(DbSessionDao.Properties.sessionIdProperty.eq(sessionId)).unique();
    if (session1 != null) {
      session1.setPriority(1);
      sessionDao.update(session1);
    }
  }

  /**
   * Deletes the entity, and only when the connected firmware reports a version at least the given
   * one according to VersionUtils; on older firmware the entity is left as it is.
   */
  public static void updateMedia(DbAlbumMedia media) {
    String acutalVersion = HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion();
    if (VersionUtils.isAtLeastVersion(acutalVersion, "1-1.6-1.0.10")) {
      mediaDao.delete(media);
    }
  }

  /**
   * Entities are looked up by name, which holds the remote path. unique() throws DaoException when
   * several entities share a name; that is caught, and the method then returns null, the same as
   * no match.
   */
  public static DbAlbumMedia findMediaByName(String remotePath) {
    DbAlbumMedia media = null;
    try {
      media = mediaDao.queryBuilder().where(DbAlbumMediaDao.Properties.name.eq(remotePath)).build().unique();
    } catch (DaoException e) {
      e.printStackTrace();
    }
    return media;
  }

  public static void deleteMedia(String path) {
    DbAlbumMedia media = findMediaByName(path);
    if (media != null) {
      List<DbAlbumMedia> albumMedia;
      // Captured before the delete so the session can still be checked after the entity row is
      // gone.
      final long sessionId = media.getSessionId();
      mediaDao.deleteByKey(media.getId());

      // The session is removed only when no other media entity and no session storage row still
      // refer to it; deleteSession then publishes its event.
      albumMedia = findMediaBySessionDesc(media.getSessionId());
      if (albumMedia.size() < 1 && getSessionStorage(sessionId).size() < 1) {
        Log.d(TAG, "deleteAlbumMedia: delete whole session");
        deleteSession(sessionId);
      }
      // Cleanup continues whether or not the session was removed: legacy rows and the DCIM copy,
      // any matching download task, then the video file and the local file.
      removeMediaByName(path);
      TaskRepository.getInstance().removeMatching(path);
      FileUtils.deleteFileIfExists(media.getVideoPath());
      // The local path is null-checked before it is tested for existence and deleted.
      if (media.getLocalPath(BaseApplication.getAppContext()) != null && FileUtils.isExistingFile(media.getLocalPath(BaseApplication.getAppContext()))) {
        FileUtils.deleteFileIfExists(media.getLocalPath(BaseApplication.getAppContext()));
      }

    } else {
      Logger.d(TAG, "file is not exist");
    }
  }

  /**
   * Matches by name: an existing entity keeps its id and has every field overwritten from this
   * object; otherwise a new row is inserted. Either way the entity's row id is returned, and the
   * video file is passed to the media scan afterwards.
   */
  public static synchronized long upsertMedia(DbAlbumMedia media) {
    DbAlbumMedia bMedia = findMediaByName(media.getName());
    long rowId;
    if (bMedia != null) {
      media.setId(bMedia.getId());
      mediaDao.update(media);
      rowId = bMedia.getId();
    } else {
      rowId = mediaDao.insert(media);
    }
    FileUtils.scanFile(media.getVideoPath());
    return rowId;
  }

  /**
   * Returns the updated entity, or null when no entity has this name, in which case nothing is
   * written.
   */
  public static DbAlbumMedia setMediaStatus(String path, int downloadStatus) {
    DbAlbumMedia media = findMediaByName(path);
    if (media != null) {
      media.setStatus(downloadStatus);
      mediaDao.update(media);
    } else {
      Logger.d(TAG, "file is not exist");
    }
    return media;
  }

  public static void deleteSession(long sessionId) {
    // delete session info
    sessionDao.queryBuilder().where(DbSessionDao.Properties.sessionIdProperty.eq(sessionId)).buildDelete().executeDeleteWithoutDetachingEntities();
    // Listeners receive the deleted session id under the key del_one_session.
    AppEvents.publishKeyValue(new KeyValue("del_one_session", sessionId));
  }

  public static List<DbAlbumMedia> queryMedia(Context context, int sceneId, long sessionId) {
    // Pruning runs first so entities for vanished files are not returned; results are newest
    // download first.
    syncMediaFiles(context);
    return mediaDao.queryBuilder()
        .where(DbAlbumMediaDao.Properties.sceneId.eq(sceneId),
            DbAlbumMediaDao.Properties.sessionId.eq(sessionId))
        .orderDesc(DbAlbumMediaDao.Properties.downloadTime).list();
  }

  // 将已不存在的媒体数据，从数据库中删除
  public static void syncMediaFiles(Context context) {
    // Branches are tried in order and the first match wins. Every removal goes through
    // updateMedia, so on firmware below its threshold the entity stays while its edit record is
    // still removed.
    List<DbAlbumMedia> mediaAll = mediaDao.loadAll();
    for (DbAlbumMedia media : mediaAll) {
      if (media.getType() == 3 &&
          !FileUtils.isExistingFile(media.getVideoPath())) {
        // 本地编辑媒体文件不存在，则删除数据库的记录
        updateMedia(media);
        MediaEditDbManager.deleteByPath(media.getName());
      } else if (!new File(media.getVideoPath()).exists() && !new File(media.getLocalPath(context)).exists()) {
        //本地编辑媒体和下载的原文件都被删除，则删除数据库的记录
        updateMedia(media);
        //删除本地编辑媒体信息
        MediaEditDbManager.deleteByPath(media.getName());
      } else if (!new File(media.getVideoPath()).exists() && new File(media.getLocalPath(context)).exists() && media.getStatus() != 1) {
        //原文件删除
        if(!MediaUtils.isLocalMedia(media.getVideoPath())){
          // Status 1 marks the entity for re-download and also keeps this branch from running
          // again on the next sync, since it requires a status other than 1.
          media.setStatus(1);
          mediaDao.update(media);
          //修改数据库记录，并恢复下载的记录
          List<TaskEntity> tasks = taskDao.queryBuilder().where(DbTaskEntityDao.Properties.fileName.eq(media.getName())).build().forCurrentThread().list();
          // Only the first task with this file name is reset, to completed size 0 and status 0,
          // and then handed back to the repository to resume.
          if(tasks.size() > 0){
            TaskEntity tk = tasks.get(0);
            tk.setCompletedSize(0L);
            tk.setStatus(0);
            TaskRepository.getInstance().resumeTask(tk);
          }
        } else {
          //删除数据库的记录
          updateMedia(media);
          //删除本地编辑媒体信息
          MediaEditDbManager.deleteByPath(media.getName());
        }

      }
    }
  }

  /**
   * Newest download first; deleteMedia uses this to see whether a session still has media.
   */
  public static List<DbAlbumMedia> findMediaBySessionDesc(long sessionId) {
    return mediaDao.queryBuilder().where(DbAlbumMediaDao.Properties.sessionId.eq(sessionId)).orderDesc(DbAlbumMediaDao.Properties.downloadTime).list();
  }

  public static List<DbAlbumMedia> findMediaBySessionAsc(long sessionId) {
    // forCurrentThread binds the built query to the calling thread.
    return mediaDao.queryBuilder().where(DbAlbumMediaDao.Properties.sessionId.eq(sessionId)).orderAsc(DbAlbumMediaDao.Properties.downloadTime).build().forCurrentThread().list();
  }

  /**
   * Loads every matching entity and counts the list rather than running a count query.
   */
  public static int countMedia(int sceneId, long sessionId) {
    return mediaDao.queryBuilder()
        .where(DbAlbumMediaDao.Properties.sceneId.eq(sceneId),
            DbAlbumMediaDao.Properties.sessionId.eq(sessionId))
        .list().size();
  }

  /**
   * The first read (isFirstRead true, the default) takes every legacy row with download_status at
   * least 2. Later reads keep only rows whose _id is at most oldDataId, which convertCursor
   * records on the first read; with no oldDataId the cursor stays null and the result is empty.
   * Example: a first read returning ids 5, 9 and 7 stores 9, so a row inserted later with id 12 is
   * never returned.
   */
  public static List<DbAlbumMedia> loadLegacyMedia(Context context) {
    HoverDbHelper dbHelper = null;
    Cursor cursor = null;
    if (Preferences.getBoolean(context, "isFirstRead", true)) {
      dbHelper = HoverDbHelper.getInstance(context);
      cursor = dbHelper.query("media", MediaTable.columns, "download_status >= 2 ", "time_taken DESC");
    } else {
      long oldDataId = Preferences.getLong(context, "oldDataId", -1L);
      if (oldDataId > -1) {
        dbHelper = HoverDbHelper.getInstance(context);
        cursor = dbHelper.query("media", MediaTable.columns, "download_status >= 2  AND _id <= " + oldDataId, "time_taken DESC");
      }
    }
    return convertCursor(context, cursor);
  }

  private static List<DbAlbumMedia> convertCursor(Context context, Cursor cursor) {
    List<DbAlbumMedia> list = new ArrayList<>();
    // A missing cursor still ends the first-read phase, so later calls take the oldDataId branch.
    if(cursor == null){
      Preferences.setBoolean(context, "isFirstRead", false);
      return list;
    }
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

    while (cursor.moveToNext()) {
      int downloadStatus = cursor.getInt(downloadStatusIndex);
      String fullPath = cursor.getString(fileNameIndex);
      DbAlbumMedia albumMedia = new DbAlbumMedia();
      // Legacy rows are placed in the first-step scene with session -1, the session that
      // getAllMedia appends after the others.
      albumMedia.setSceneId(ShotMode.FirstStep.getValue());
      albumMedia.setSessionId(-1L);
      int mediaType = cursor.getInt(mimeTypeIndex);
      int id = cursor.getInt(idIndex);
      albumMedia.setType(mediaType);
      albumMedia.setId((long) id);
      // Photos (type 1) get status 2 and the stored name; videos (type 2) get status 6, the
      // duration and a .mp4 name, e.g. clip.jpg becomes clip.mp4, with every .jpg in the path
      // replaced. Any other type gets neither a status nor a name.
      if (mediaType == 1) {
        albumMedia.setStatus(2);
        albumMedia.setName(fullPath);
      } else if (mediaType == 2) {
        albumMedia.setStatus(6);
        albumMedia.setDuration((long) cursor.getInt(durationIndex));
        String srourcsPath = fullPath;
        if (fullPath.contains(".jpg")) {
          srourcsPath = fullPath.replace(".jpg", ".mp4");
        }
        Logger.d(TAG, "fileName: " + fullPath);
        albumMedia.setName(srourcsPath);
      }
      // Download time comes from time_modified, while the query sorts by time_taken.
      albumMedia.setDownloadTime(cursor.getLong(timeModifiedIndex));
      albumMedia.setSize(cursor.getInt(sizeIndex));
      list.add(albumMedia);
      Log.d(TAG, "getMedias add: ");
    }

    // On the first read the largest _id in the list becomes oldDataId; for ids 5, 9 and 7 that is
    // 9.
    if(list.size() > 0 && Preferences.getBoolean(context, "isFirstRead", true)){
      Long oldDataId = list.get(0).getId();
      for (DbAlbumMedia albumMedia: list) {
        if(albumMedia.getId() > oldDataId) {
          oldDataId = albumMedia.getId();
        }
      }
      Log.d(TAG, "getMedias size: " + list.size());
      Log.d(TAG, "getMedias id: " +oldDataId);
      Preferences.setLong(context, "oldDataId", oldDataId);
      Preferences.setBoolean(context, "isFirstRead", false);
    }

    if (!cursor.isClosed()) {
      cursor.close();
    }
    // Cleared on every path, so only the first call reads the whole table.
    Preferences.setBoolean(context, "isFirstRead", false);
    return list;
  }

  /**
   * Deletes legacy rows with this name, and a video's also under its .jpg name. The file is
   * deleted only when its path resolves inside the media directory.
   */
  public static void removeMediaByName(String fileName) {
    String rowName = fileName;
    // A video's legacy row may hold either name, so both are matched; for any other name both
    // arguments are the same.
    if(fileName.endsWith(".mp4")){
      rowName = fileName.replace(".mp4", ".jpg");
    }
    HoverDbHelper dbHelper = HoverDbHelper.getInstance(BaseApplication.getAppContext());
    dbHelper.delete("media", "file_name = ? OR file_name = ?", new String[]{fileName, rowName});
    String path = FileUtils.getDcimDir() + fileName;
    if (isInsideMediaDir(path)) {
      FileUtils.deleteFileIfExists(path);
    }
  }

  private static boolean isInsideMediaDir(String path) {
    try {
      // Both sides are canonicalized so that .. segments and symbolic links are resolved before
      // the comparison.
      String base = new File(String.valueOf(FileUtils.getDcimDir())).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      // A separator is appended to the base so a sibling such as /base/DCIMX/a is not taken as
      // inside /base/DCIM; the base directory itself also fails the test. A path that cannot be
      // resolved counts as outside.
      return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Results are built from album entities outside session -1 newest first, then session -1 entities, then legacy
   * rows. syncMediaFiles runs first.
   */
  public static List<DbAlbumMedia> getAllMedia(Context context) {
    syncMediaFiles(context);
    List<DbAlbumMedia> newMedia = mediaDao.queryBuilder().where(DbAlbumMediaDao.Properties.sessionId.notEq(-1L)).orderDesc(DbAlbumMediaDao.Properties.downloadTime).list();
    newMedia.addAll(findMediaBySessionDesc(-1L));
    newMedia.addAll(loadLegacyMedia(context));
    return newMedia;
  }

  public static List<SessionStorage> getSessionStorage(long sessionId) {
    // A null list is replaced by an empty one so callers such as deleteMedia can call size()
    // directly.
    List<SessionStorage> entity = BaseApplication.getAppComponent().getSessionStorageDao().queryBuilder().where(DbSessionStorageDao.Properties.sessionIdProperty.eq(sessionId)).build().forCurrentThread().list();
    if (entity == null) {
      entity = new ArrayList<>();
    }
    return entity;
  }

  /**
   * Only entities with status 6 count as downloaded here, newest first.
   */
  public static List<DbAlbumMedia> findDownloadedMedia(int sceneId, long sessionId) {
    return mediaDao.queryBuilder()
            .where(DbAlbumMediaDao.Properties.sceneId.eq(sceneId),
                    DbAlbumMediaDao.Properties.sessionId.eq(sessionId),
                    DbAlbumMediaDao.Properties.status.eq(6))
            .orderDesc(DbAlbumMediaDao.Properties.downloadTime).build().list();
  }
}
