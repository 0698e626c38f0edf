/*
 * Gives static access to greenDAO records of edited images. find looks up one record by the
 * filename property and turns a DaoException into null. exists and deleteByPath build on find,
 * hasNormalEdit runs a similar filtered query, and insertCopy stores a fresh record built from an
 * existing one.
 */
package com.galriro.core.db.manager;

import com.galriro.core.BaseApplication;
import com.galriro.core.tutorial.FilterType;
import com.galriro.core.db.entity.DbEditedImageDao;
import com.galriro.core.db.entity.DbEditedImage;
import com.galriro.core.util.Logger;

import org.greenrobot.greendao.DaoException;

/**
 * 图片编辑相关记录管理
 */
public class MediaEditDbManager {
	/**
	 * This is resolved once, when the class is first used, so the application component must
	 * already be built by then.
	 */
	private static DbEditedImageDao dao = BaseApplication.getAppComponent().getEditedImageDao();

	public static void insertCopy(DbEditedImage image) {
		// Only name, meta and path are copied. The id stays unset, so insert assigns a new key and
		// the source object is left unchanged.
		DbEditedImage copy = new DbEditedImage();
		copy.setName(image.getName());
		copy.setMeta(image.getMeta());
		copy.setPath(image.getPath());

		dao.insert(copy);
	}

	/**
	 * 根据文件名查找
	 * @param filename filename
	 * @return 匹配的记录，未找到时为 null
	 */
    public static DbEditedImage find(String filename) {
        DbEditedImage record = null;
        try {

            // With limit(1), at most one row reaches unique(). Any DaoException is printed and the
            // method returns null.
            record = dao.queryBuilder()
                .where(DbEditedImageDao.Properties.filename.eq(filename))
                .limit(1)
                .build().unique();

        } catch (DaoException e) {
            e.printStackTrace();
        }

        return record;
    }

	public static boolean exists(String filename) {
    	return find(filename) != null;
	}

	public static void deleteByPath(String path) {
    	// The argument is matched against the filename property, exactly as in find. When nothing
    	// matches, only a log line is written.
    	DbEditedImage record = find(path);
    	if (record != null) {
    		dao.deleteByKey(record.getId());
		} else {
    		Logger.log("MediaEditDBManager", "file is not exist");
		}
	}

	/**
	 * 查找是否有默认编辑的记录
	 * @param filename 文件名
	 * @return 是否找到记录
	 */
	public static boolean hasNormalEdit(String filename) {
		DbEditedImage record = null;
		try {

			// greenDAO ANDs the two where conditions and then ANDs the whereOr group. The
			// resulting condition is: filename equals the argument, filterType is not Normal, and
			// (filename equals it or filterType is not None). The method returns true if such a
			// row exists and false on no row or on a DaoException.
			record = dao.queryBuilder()
					.where(DbEditedImageDao.Properties.filename.eq(filename), DbEditedImageDao.Properties.filterType.notEq(FilterType.Normal))
					.whereOr(DbEditedImageDao.Properties.filename.eq(filename), DbEditedImageDao.Properties.filterType.notEq(FilterType.None))
					.limit(1)
					.build().unique();

		} catch (DaoException e) {
			e.printStackTrace();
		}

		return record != null;
	}
}
