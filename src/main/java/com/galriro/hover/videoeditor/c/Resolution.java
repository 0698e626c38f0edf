/*
 * Holds a width and height in pixels, along with landscape presets from 1080p down to 144p. rotate
 * swaps the two sides into a new object, so FHD_1080P.rotate() gives 1080x1920 and the preset
 * itself is unchanged.
 */
package com.galriro.hover.videoeditor.c;

/**
 * 分辨率
 *
 */

public class Resolution {
    int width;
    int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Resolution rotate(){
        return new Resolution(height,width);
    }
    /**
     * Each preset is given as width then height, with the width as the larger side.
     */
    public static final Resolution FHD_1080P = new Resolution(1920,1080);
    public static final Resolution HD_720P = new Resolution(1280,720);
    public static final Resolution WVGA_480P = new Resolution(854,480);
    public static final Resolution nHD_360P = new Resolution(640,360);
    public static final Resolution QVGA_240P = new Resolution(320,240);
    public static final Resolution QCIF_144P = new Resolution(176,144);
}
