/*
 * Holds one clip's name, raw bytes, file path, asset descriptor, selection flag and list position
 * as a serializable bean. Its fields are read and written only through plain getters and setters.
 */
package com.galriro.hover.videoeditor.bean;

import android.content.res.AssetFileDescriptor;

import java.io.Serializable;

/**
 * bean
 */
public class ClipSource implements Serializable {
    private String name;
    private byte[] data;
    private String path;
    /**
     * A new clip starts unselected. Its index stays at -1, outside any list position, until
     * setIndex gives it one.
     */
    private boolean selected = false;
    private int index = -1;

    private AssetFileDescriptor fileDescriptor;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public AssetFileDescriptor getFileDescriptor() {
        return fileDescriptor;
    }

    public void setFileDescriptor(AssetFileDescriptor fileDescriptor) {
        this.fileDescriptor = fileDescriptor;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
