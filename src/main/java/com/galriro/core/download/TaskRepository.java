package com.galriro.core.download;

import com.galriro.core.BaseApplication;
import com.galriro.core.db.entity.DbTaskEntityDao;
import com.galriro.core.db.entity.TaskEntity;

import java.util.List;

public class TaskRepository {
    private static TaskRepository instance;
    /**
     * Resolved when the class loads, so the application component must be ready before first use.
     */
    private static DbTaskEntityDao taskDao = BaseApplication.getAppComponent().getTaskEntityDao();


    private TaskRepository() {
    }

    /**
     * The lock makes concurrent first calls share one instance.
     */
    public static TaskRepository getInstance() {
        synchronized (TaskRepository.class) {
            if (instance == null) {
                instance = new TaskRepository();
            }
        }
        return instance;
    }

    public void insert(TaskEntity task) {
        taskDao.f(task);
    }

    /**
     * The taskId passed in must match the stored value exactly.
     */
    public TaskEntity findByTaskId(String taskId) {
        return taskDao.queryBuilder()
                .a(DbTaskEntityDao.Properties.taskId.a(taskId))
                .d();
    }

    public List<TaskEntity> loadAll() {
        return taskDao.loadAll();
    }

    public void updateIfExists(TaskEntity task) {
        if (taskDao.b(task)) {
            taskDao.i(task);
        }
    }

    public void delete(TaskEntity task) {
        taskDao.g(task);
    }

    public void removeMatching(String videoName) {
        taskDao.queryBuilder()
                .a(DbTaskEntityDao.Properties.fileName.a(videoName))
                .b()
                .c();
    }
}
