/*
 * Maps VideoInfo2 objects to rows of video_info and back, for greenDAO's base DAO. The constructor
 * keeps the session, and attachEntity hands it to each entity the base class attaches.
 * _querySessionStorage_VideoInfos lists the rows with a given PARENT_ID through a query built once
 * and copied per thread. Column positions follow the Properties ordinals in the CREATE statement,
 * the bind indexes (ordinal plus one) and the cursor offsets.
 */
package com.galriro.core.db.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table "video_info": the videos of a stored session (parentId is the sc_storage id), each
 * named by its file (cover) and holding its segments.
 */
public class DbVideoInfoDao extends AbstractDao<VideoInfo2, Long> {

    public static final String TABLENAME = "video_info";
    /**
     * Kept only so that attachEntity can give it to entities. The base class holds its own
     * reference.
     */
    private DbSession daoSession;
    private Query<VideoInfo2> sessionStorageVideoInfosQuery;

    /**
     * Properties of entity VideoInfo2.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property parentId = new Property(1, Long.class, "parentId", false, "PARENT_ID");
        public final static Property title = new Property(2, String.class, "title", false, "TITLE");
        /**
         * The constant is called name, but it maps the entity's cover property to the COVER
         * column.
         */
        public final static Property name = new Property(3, String.class, "cover", false, "COVER");
    }

    public DbVideoInfoDao(DaoConfig config, DbSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // There is no AUTOINCREMENT here, so SQLite may reuse the id of a deleted highest row.
        db.execSQL("CREATE TABLE " + constraint + "\"video_info\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"PARENT_ID\" INTEGER," + // 1: parentId
                "\"TITLE\" TEXT," + // 2: title
                "\"COVER\" TEXT);"); // 3: cover
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, VideoInfo2 entity) {
        // Clearing first makes a null field leave NULL, rather than a value from the previous
        // entity bound on the same reused statement.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        Long parentId = entity.getParentId();
        if (parentId != null) {
            stmt.bindLong(2, parentId);
        }
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
        String cover = entity.getCover();
        if (cover != null) {
            stmt.bindString(4, cover);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, VideoInfo2 entity) {
        // Same bindings as the DatabaseStatement overload, written out for the raw statement. The
        // two must be changed together.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        Long parentId = entity.getParentId();
        if (parentId != null) {
            stmt.bindLong(2, parentId);
        }
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
        String cover = entity.getCover();
        if (cover != null) {
            stmt.bindString(4, cover);
        }
    }

    @Override
    protected final void attachEntity(VideoInfo2 entity) {
        // Besides the base class's bookkeeping, the entity receives this session, so it can reach
        // the other DAOs later.
        super.attachEntity(entity);
        entity.setSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public VideoInfo2 readEntity(Cursor cursor, int offset) {
        return new VideoInfo2( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // parentId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // cover
        );
    }

    @Override
    public void readEntity(Cursor cursor, VideoInfo2 entity, int offset) {
        // Assigns the fields directly, so refreshing an already loaded entity keeps the same
        // object.
        entity.id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        entity.parentId = cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1);
        entity.title = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.cover = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
    }

    @Override
    protected final Long updateKeyAfterInsert(VideoInfo2 entity, long rowId) {
        // For example, an insert stored as row 7 sets the entity's id to 7, the key later updates
        // use.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(VideoInfo2 entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(VideoInfo2 entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query to resolve the "videoInfos" to-many relationship of SessionStorage. */
    public List<VideoInfo2> _querySessionStorage_VideoInfos(Long parentId) {
        // Locking on the DAO keeps two threads from building the cached query at once. Later calls
        // skip straight to the per-thread copy.
        synchronized (this) {
            if (sessionStorageVideoInfosQuery == null) {
                QueryBuilder<VideoInfo2> queryBuilder = queryBuilder();
                // The null is a placeholder for parameter 0, which setParameter fills on each
                // call.
                queryBuilder.where(Properties.parentId.eq(null));
                sessionStorageVideoInfosQuery = queryBuilder.build();
            }
        }
        Query<VideoInfo2> query = sessionStorageVideoInfosQuery.forCurrentThread();
        // Binding on this thread's copy does not touch other threads. The call returns every row
        // with that PARENT_ID, and an empty list when none match.
        query.setParameter(0, parentId);
        return query.list();
    }
}
