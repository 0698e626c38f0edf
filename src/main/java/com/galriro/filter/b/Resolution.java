/*
 * Width and height pair with shared presets for common frame sizes, read through getters.
 */
package com.galriro.filter.b;

public class Resolution {

    // Common resolutions
    public final static Resolution FULL_HD = new Resolution(1920, 1080);
    public final static Resolution HD = new Resolution(1280, 720);
    public final static Resolution WVGA = new Resolution(854, 480);
    public final static Resolution NHD = new Resolution(640, 360);
    public final static Resolution QVGA = new Resolution(320, 240);
    public final static Resolution QCIF = new Resolution(176, 144);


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

    /**
     * Returns a new instance with the axes swapped, so HD 1280x720 gives 720x1280; the receiver
     * and the presets stay unchanged.
     */
    public Resolution rotate() {
        return new Resolution(height, width);
    }
}
