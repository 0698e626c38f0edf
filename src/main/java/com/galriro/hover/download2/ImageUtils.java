package com.galriro.hover.download2;

public class ImageUtils {

    /**
     * The luma plane of an NV21 frame, turned clockwise by degrees (0, 90, 180 or 270). Turned by
     * 90 or 270, a width x height frame comes out height pixels wide.
     */
    public static byte[] rotateNV21Y(byte[] nv21, int width, int height, int degrees) {
        byte[] out = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int target;
                switch (degrees) {
                    case 90:
                        target = x * height + (height - 1 - y);
                        break;
                    case 180:
                        target = (height - 1 - y) * width + (width - 1 - x);
                        break;
                    case 270:
                        target = (width - 1 - x) * height + y;
                        break;
                    default:
                        target = y * width + x;
                }
                out[target] = nv21[y * width + x];
            }
        }
        return out;
    }
}
