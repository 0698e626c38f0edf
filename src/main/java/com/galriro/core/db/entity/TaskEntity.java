/*
 * Describes one download by url, destination path and file name, plus a total size, a completed
 * size and an integer status. It can be built through the full constructor, the no-argument
 * constructor plus setters, or the nested Builder. The Builder only covers total size, url, path
 * and file name. taskId is derived lazily from the url when it is empty.
 */
package com.galriro.core.db.entity;

import android.text.TextUtils;

public class TaskEntity {

    /**
     * Null until it is set through setId or the full constructor; the Builder never sets it.
     */
    private Long id;
    private String taskId;
    private long totalSize;
    private long completedSize;
    private String url;
    private String filePath;
    private String fileName;
    private int status;

    /**
     * Copies every Builder field except id. Since the Builder has no setters for taskId,
     * completedSize or status, a built entity has a null taskId and 0 for both of the others.
     */
    private TaskEntity(Builder builder) {
        taskId = builder.taskId;
        totalSize = builder.totalSize;
        completedSize = builder.completedSize;
        url = builder.url;
        filePath = builder.filePath;
        fileName = builder.fileName;
        status = builder.status;
    }

    public TaskEntity(Long id, String taskId, long totalSize, long completedSize,
            String url, String filePath, String fileName, int status) {
        this.id = id;
        this.taskId = taskId;
        this.totalSize = totalSize;
        this.completedSize = completedSize;
        this.url = url;
        this.filePath = filePath;
        this.fileName = fileName;
        this.status = status;
    }

    public TaskEntity() {
    }

    public String getTaskId() {
        // This getter writes to the field. When taskId is null or empty it is replaced by the
        // decimal text of url.hashCode(), and later calls return that stored value. For example,
        // url "a" yields "97". Because the key depends on the url's hash, two different urls with
        // equal hash codes produce the same taskId.
        taskId = TextUtils.isEmpty(taskId) ? String.valueOf(url.hashCode()) : taskId;
        return taskId;
    }

    public long getTotalSize() {
        return this.totalSize;
    }

    public long getCompletedSize() {
        return this.completedSize;
    }

    public String getUrl() {
        return this.url;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public String getFileName() {
        return this.fileName;
    }

    public int getStatus() {
        return this.status;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setCompletedSize(long completedSize) {
        this.completedSize = completedSize;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // id is not included. Because this reads the taskId field directly rather than calling
        // getTaskId, it shows null when no id has been derived yet.
        return "DbTaskEntity{"
                + "taskId='" + taskId + '\''
                + ", totalSize=" + totalSize
                + ", completedSize=" + completedSize
                + ", url='" + url + '\''
                + ", filePath='" + filePath + '\''
                + ", fileName='" + fileName + '\''
                + ", taskStatus=" + status
                + '}';
    }


    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Each withX method returns the same Builder, so calls can be chained. Fields left unset keep
     * Java defaults: null for strings and 0 for numbers.
     */
    public static class Builder {
        private String taskId;
        private long totalSize;
        private long completedSize;
        private String url;
        private String filePath;
        private String fileName;
        private int status;

        public Builder withTotalSize(long totalSize) {
            this.totalSize = totalSize;
            return this;
        }


        public Builder withUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder withFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder withFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        /**
         * Every call creates a new TaskEntity from the Builder's current values, so one Builder
         * can produce several entities.
         */
        public TaskEntity build() {
            return new TaskEntity(this);
        }


    }
}
