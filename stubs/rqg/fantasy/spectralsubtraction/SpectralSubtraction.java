// Stand-in for the spectral subtraction library (a native denoiser not in the project): passes the recorded PCM on unchanged.
package rqg.fantasy.spectralsubtraction;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SpectralSubtraction {

    /** Writes the PCM at noisyPcmPath to cleanPcmPath; the real library removes its noise. */
    public static void denoise(String noisyPcmPath, String cleanPcmPath) throws IOException {
        try (InputStream in = new FileInputStream(noisyPcmPath);
             OutputStream out = new FileOutputStream(cleanPcmPath)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
