// Stand-in for libownerMode's face model under Robolectric (the model is not in the project): counts the frames that are not flat as good faces, centred in the image, and dumps ten of them as face images.
package com.galriro.opencv.face;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@Implements(Extractor.class)
public class ShadowExtractor {

    private static int width;
    private static int height;
    /** The good faces, each the luma cut from its frame; made by nativeReset: Robolectric instruments this package and would name a static initializer here __staticInitializer__, as the one below. */
    private static List<byte[]> faces;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void nativeInitModel(int imgWidth, int imgHeight, String faceDetectPath, String faceTrackModel) {
        width = imgWidth;
        height = imgHeight;
        nativeReset();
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
            byte[] face = new byte[width / 2 * (height / 2)];
            for (int row = 0; row < height / 2; row++) {
                System.arraycopy(dataBuffer, (row + height / 4) * width + width / 4, face, row * (width / 2), width / 2);
            }
            faces.add(face);
            result.x = width / 4.0;
            result.y = height / 4.0;
            result.width = width / 2.0;
            result.height = height / 2.0;
        }
        result.goodFaceNum = faces.size();
        return result;
    }

    @Implementation
    protected static void nativeReset() {
        faces = new ArrayList<>();
    }

    /** Writes the owner's model as ten of the good faces, spread over them, to dir/face_00.png … face_09.png. */
    @Implementation
    protected static int nativeDumpModel(String dir) {
        try {
            for (int i = 0; i < 10 && !faces.isEmpty(); i++) {
                BufferedImage image = new BufferedImage(width / 2, height / 2, BufferedImage.TYPE_BYTE_GRAY);
                image.getRaster().setDataElements(0, 0, width / 2, height / 2, faces.get(i * faces.size() / 10));
                ImageIO.write(image, "png", new File(dir, "face_0" + i + ".png"));
            }
            return faces.isEmpty() ? -1 : 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
