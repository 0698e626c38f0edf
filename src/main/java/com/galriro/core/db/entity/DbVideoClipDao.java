/*
 * Maps VideoSegment objects to rows of video_clip and back, for greenDAO's base DAO. Binding goes
 * through one DatabaseStatement implementation that the raw SQLite overload wraps, with a helper
 * that skips null numbers. Reading fills the entity's fields directly. _queryVideoInfo2_Segments
 * builds a START_OFFSET filter once, keeps it, and reuses it on every call with a new parameter.
 */
package com.galriro.core.db.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table "video_clip": the segments of a video, linked to their VideoInfo2 through
 * startOffset, the column their constructor puts the video's id in.
 */
public class DbVideoClipDao extends AbstractDao<VideoSegment, Long> {

    public static final String TABLENAME = "video_clip";
    /**
     * Built on the first call to _queryVideoInfo2_Segments and reused afterwards; it stays null
     * until then.
     */
    private Query<VideoSegment> videoInfo2SegmentsQuery;

    /**
     * Properties of entity VideoSegment.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property startOffset = new Property(1, Long.class, "startOffset", false, "START_OFFSET");
        public final static Property endOffset = new Property(2, Long.class, "endOffset", false, "END_OFFSET");
        public final static Property duration = new Property(3, Long.class, "duration", false, "DURATION");
        public final static Property index = new Property(4, Integer.class, "index", false, "INDEX");
        /**
         * The constant is called fileName, but it maps the entity's path property to the PATH
         * column.
         */
        public final static Property fileName = new Property(5, String.class, "path", false, "PATH");
        public final static Property quality = new Property(6, Integer.class, "quality", false, "QUALITY");
        public final static Property downloaded = new Property(7, Boolean.class, "downloaded", false, "DOWNLOADED");
        public final static Property cached = new Property(8, Boolean.class, "cached", false, "CACHED");
    }

    public DbVideoClipDao(DaoConfig config, DbSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // INDEX is quoted because it is an SQL keyword. Without AUTOINCREMENT, SQLite may give a
        // new row the id of a deleted highest row.
        db.execSQL("CREATE TABLE " + constraint + "\"video_clip\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"START_OFFSET\" INTEGER," + // 1: startOffset
                "\"END_OFFSET\" INTEGER," + // 2: endOffset
                "\"DURATION\" INTEGER," + // 3: duration
                "\"INDEX\" INTEGER," + // 4: index
                "\"PATH\" TEXT," + // 5: path
                "\"QUALITY\" INTEGER," + // 6: quality
                "\"DOWNLOADED\" INTEGER," + // 7: downloaded
                "\"CACHED\" INTEGER);"); // 8: cached
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, VideoSegment entity) {
        stmt.clearBindings();
        // bindLong binds nothing for a null value, so after clearBindings the column gets NULL,
        // and a null id lets SQLite choose one.
        bindLong(stmt, 1, entity.getId());
        bindLong(stmt, 2, entity.getStartOffset());
        bindLong(stmt, 3, entity.getEndOffset());
        bindLong(stmt, 4, entity.getDuration());
        bindLong(stmt, 5, entity.getIndex());
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(6, path);
        }
        bindLong(stmt, 7, entity.getQuality());
        Boolean downloaded = entity.isDownloaded();
        if (downloaded != null) {
            // Booleans are stored as 1 or 0. A null Boolean stays NULL, so three states survive a
            // round trip.
            stmt.bindLong(8, downloaded ? 1L : 0L);
        }
        Boolean cached = entity.isCached();
        if (cached != null) {
            stmt.bindLong(9, cached ? 1L : 0L);
        }
    }

    /**
     * Taking Number lets the Long fields and the Integer index and quality share one null check.
     * For example, an index of 3 binds as 3L.
     */
    private static void bindLong(DatabaseStatement stmt, int index, Number value) {
        if (value != null) {
            stmt.bindLong(index, value.longValue());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, VideoSegment entity) {
        // Wrapping the raw statement sends both overloads through one set of bindings, so they
        // cannot drift apart.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public VideoSegment readEntity(Cursor cursor, int offset) {
        // Starts from an empty entity and lets the three-argument readEntity fill every field.
        VideoSegment entity = new VideoSegment();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, VideoSegment entity, int offset) {
        entity.id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        entity.startOffset = cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1);
        entity.endOffset = cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2);
        entity.duration = cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3);
        entity.index = cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4);
        entity.path = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        entity.quality = cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6);
        // Any nonzero stored value reads as true, not only 1.
        entity.downloaded = cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0;
        entity.cached = cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0;
    }

    @Override
    protected final Long updateKeyAfterInsert(VideoSegment entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(VideoSegment entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(VideoSegment entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query to resolve the "segments" to-many relationship of VideoInfo2. */
    public List<VideoSegment> _queryVideoInfo2_Segments(Long startOffset) {
        // Locking on the DAO keeps two threads from building the shared query at the same time.
        // Only the first call builds it.
        synchronized (this) {
            if (videoInfo2SegmentsQuery == null) {
                QueryBuilder<VideoSegment> queryBuilder = queryBuilder();
                // The null is a placeholder for parameter 0, which each call replaces with its own
                // value.
                queryBuilder.where(Properties.startOffset.eq(null));
                videoInfo2SegmentsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns this thread's copy of the query, so setting the parameter here
        // does not change a query another thread is running.
        Query<VideoSegment> query = videoInfo2SegmentsQuery.forCurrentThread();
        query.setParameter(0, startOffset);
        // Returns every row whose START_OFFSET equals the argument, and an empty list when none
        // match.
        return query.list();
    }
}
