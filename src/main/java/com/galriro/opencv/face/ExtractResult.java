/*
 * Holds one face extraction result: an error code, a good-face count and a box given as x, y,
 * width and height. The box fields are package-visible with no getters, and toString truncates
 * them to ints.
 */
package com.galriro.opencv.face;

public class ExtractResult {
    int errorCode = 0;
    int goodFaceNum = 0;
    double x = 0;
    double y = 0;
    double width = 0;
    double height = 0;

    public int getErrorCode() {
        return errorCode;
    }
    public int getGoodFaceNum() {
        return goodFaceNum;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("errorCode:").append(errorCode).append("  goodFaceNum:").append(goodFaceNum)
                .append("  x:").append((int)x).append("  y:").append((int)y)
                .append("  width:").append((int)width).append("  height:").append((int)height);
        return sb.toString();
    }
}
