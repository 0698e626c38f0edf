/*
 * Singleton wrapper around the greenDAO task DAO, which is taken from the application component
 * when the class first loads. That component must therefore exist before TaskRepository is first
 * used.
 */
package com.galriro.core.download;

import com.galriro.core.BaseApplication;
import com.galriro.core.db.entity.DbTaskEntityDao;
import com.galriro.core.db.entity.TaskEntity;

import java.util.List;

public class TaskRepository {
    private static TaskRepository instance;
    private static DbTaskEntityDao taskDao = BaseApplication.getAppComponent().getTaskEntityDao();


    private TaskRepository() {
    }

    public static TaskRepository getInstance() {
        synchronized (TaskRepository.class) {
            if (instance == null) {
                instance = new TaskRepository();
            }
        }
        return instance;
    }

    public void insert(TaskEntity task) {
        taskDao.insert(task);
    }

    /**
     * greenDAO's unique() returns null when no row matches and throws a DaoException when more
     * than one row has this taskId.
     */
    public TaskEntity findByTaskId(String taskId) {
        return taskDao.queryBuilder()
                .where(DbTaskEntityDao.Properties.taskId.eq(taskId))
                .unique();
    }

    public List<TaskEntity> loadAll() {
        return taskDao.loadAll();
    }

    public void updateIfExists(TaskEntity task) {
        // Entities without a primary key, for example ones built through the Builder and never
        // inserted, are skipped without error.
        if (taskDao.hasKey(task)) {
            taskDao.update(task);
        }
    }

    public void delete(TaskEntity task) {
        taskDao.delete(task);
    }

    /**
     * Deletes in the database only. Entities already loaded with this fileName stay in the DAO's
     * identity scope and can still be returned from cached lookups.
     */
    public void removeMatching(String videoName) {
        taskDao.queryBuilder()
                .where(DbTaskEntityDao.Properties.fileName.eq(videoName))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    /**
     * Stores a task whose progress and status were reset, so that its next start downloads the
     * file again from the beginning.
     */
    public void resumeTask(TaskEntity task) {
        // Does no resetting itself: the caller must clear progress and status before calling, and
        // the row is updated only when the entity has a key.
        updateIfExists(task);
    }
}
