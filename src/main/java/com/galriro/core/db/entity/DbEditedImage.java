package com.galriro.core.db.entity;

/**
 * One row of the "Edit" table: the file name of an edited media (name), the filter it was edited
 * with (meta) and the id of its original (path).
 */
public class DbEditedImage {

    private Long id;
    private String name;
    private String meta;
    private String path;

    public DbEditedImage(Long id, String name, String meta, String path) {
        this.id = id;
        this.name = name;
        this.meta = meta;
        this.path = path;
    }

    public DbEditedImage() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
