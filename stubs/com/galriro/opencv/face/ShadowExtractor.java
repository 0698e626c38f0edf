// Stand-in for libownerMode's face model under Robolectric (the model is not in the project): counts the frames that are not flat as good faces, centred in the image.
package com.galriro.opencv.face;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@Implements(Extractor.class)
public class ShadowExtractor {

    private static int width;
    private static int height;
    private static int goodFaces;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void nativeInitModel(int imgWidth, int imgHeight, String faceDetectPath, String faceTrackModel) {
        width = imgWidth;
        height = imgHeight;
        goodFaces = 0;
    }

    /** A frame of luma whose values spread (standard deviation above 10) counts as one more face. */
    @Implementation
    protected static ExtractResult nativePushImage(byte[] dataBuffer) {
        int count = width * height;
        double sum = 0;
        double squares = 0;
        for (int i = 0; i < count; i++) {
            int luma = dataBuffer[i] & 0xff;
            sum += luma;
            squares += luma * luma;
        }
        double mean = count > 0 ? sum / count : 0;
        double deviation = count > 0 ? Math.sqrt(squares / count - mean * mean) : 0;
        ExtractResult result = new ExtractResult();
        if (deviation > 10) {
            goodFaces++;
            result.x = width / 4.0;
            result.y = height / 4.0;
            result.width = width / 2.0;
            result.height = height / 2.0;
        }
        result.goodFaceNum = goodFaces;
        return result;
    }

    @Implementation
    protected static void nativeReset() {
        goodFaces = 0;
    }

    /** Writes the owner's model, the number of faces it was made from, to dir/owner.model. */
    @Implementation
    protected static int nativeDumpModel(String dir) {
        try (FileOutputStream out = new FileOutputStream(new File(dir, "owner.model"))) {
            out.write(Integer.toString(goodFaces).getBytes("UTF-8"));
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
