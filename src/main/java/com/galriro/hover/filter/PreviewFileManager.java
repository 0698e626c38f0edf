/*
 * Manages preview media on disk and their rows in the media table. One lazily created instance
 * holds the first Context passed in. deletePreview removes a preview's video, thumbnail and row,
 * and cleanupMissingFiles drops rows whose files are gone. loadBitmap and saveBitmap read and
 * write JPEG images, and images without a known filter suffix are decoded at half size.
 */
package com.galriro.hover.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.galriro.core.db.HoverDbHelper;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.hover.download.DownloadTask;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.media.MediaRecords;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PreviewFileManager {

    private static final String TAG = PreviewFileManager.class.getSimpleName();
    private static PreviewFileManager instance;
    private Context context;

    public static PreviewFileManager getInstance(Context context) {
        if (instance == null) {
            instance = new PreviewFileManager(context);
        }
        return instance;
    }

    private PreviewFileManager(Context context) {
        this.context = context;
    }


    /**
     * previewFile is a bare file name with a four-character extension, such as "clip_01.jpg". It
     * names the video "clip_01.mp4" in the camera folder and the thumbnail "clip_01.jpg" in the
     * thumbnail folder. A null name, or one of four characters or fewer, throws.
     */
    public void deletePreview(String previewFile) {
        if (previewFile == null || previewFile.length() <= 4) {
            throw new RuntimeException(previewFile == null ? "video file is not exist." : "filename is too short error " + previewFile);
        }
        String previewVideo = MediaPathUtils.getDcimCameraPath() + previewFile.substring(0, previewFile.length() - 4) + ".mp4";
        String previewImage = MediaPathUtils.getThumbnailPath(context) + previewFile;
        boolean videoDeleted = deleteFile(previewVideo);
        // the thumbnail is only removed once the video file was removed
        boolean imageDeleted = videoDeleted && deleteFile(previewImage);
        if (videoDeleted && imageDeleted) {
            Log.d(TAG, "delete preview video and thumbnail completed");
        } else {
            Log.d(TAG, "delete preview video and thumbnail failed");
        }
        // The database row is deleted and the video path rescanned whether or not the files were
        // removed.
        HoverDbHelper.getInstance(context).delete
                ("media", "file_name=?", new String[]{previewFile});
        FileUtils.scanFile(previewVideo);
    }

    /**
     * Returns true when the path was an existing regular file; the result of delete() itself is
     * not checked.
     */
    private static boolean deleteFile(String sourcePath) {
        boolean flag = false;
        File file = new File(sourcePath);
        if (file.isFile() && file.exists()) {
            file.delete();
            flag = true;
        }
        return flag;
    }

    public void cleanupMissingFiles() {
        List<DownloadTask> previews = MediaRecords.getVideos();
        // A missing or unreadable camera folder leaves fileNames empty, so every record in state 3
        // or 5 is then treated as missing.
        File cameraDir = new File(MediaPathUtils.getDcimCameraPath());
        //get a  list of all files
        List<String> fileNames = new ArrayList<>();
        if (cameraDir.exists() && cameraDir.isDirectory()) {
            File[] cameraFiles = cameraDir.listFiles();
            if (cameraFiles != null) {
                for (File f : cameraFiles) {
                    fileNames.add(f.getName());
                }
            }
        }
        for (DownloadTask task : previews) {
            if (task.getState() == 3 || task.getState() == 5) {
                // As in deletePreview, the record's four-character extension is replaced by .mp4
                // before the name is searched for.
                String needle = task.getFileName().substring(0, task.getFileName().length() - 4) + ".mp4";
                boolean found = false;
                for (String f : fileNames) {
                    if (needle.equals(f)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    //clean up this missing file
                    HoverDbHelper.getInstance(context).delete("media", "file_name=?",
                            new String[]{task.getFileName()});
                }
            } else if (task.getFileName().endsWith("pre.jpg") && task.getState() == 1) {
                // Records whose names end in "pre.jpg" and are in state 1 are removed without
                // checking the disk.
                HoverDbHelper.getInstance(context).delete("media", "file_name=?",
                        new String[]{task.getFileName()});
            }
        }
    }

    /**
     * Returns null when the file does not exist; BitmapFactory.decodeFile also returns null for
     * data it cannot decode.
     */
    public Bitmap loadBitmap(String path) {
        File file = new File(path);
        if (file.exists())
            return BitmapFactory.decodeFile(path, getDecode(path));
        return null;
    }

    private BitmapFactory.Options getDecode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // An inSampleSize of 2 keeps every second pixel in each direction, so a 4000x3000 file
        // loads as 2000x1500. Names with a known filter suffix load at full size.
        if (!PathUtils.isKnownFilterName(path)) {
            options.inSampleSize = 2;
        } else {
            options.inSampleSize = 1;
        }
        return options;
    }

    /**
     * quality is the JPEG quality handed to compress, from 0 to 100. IO failures are logged, not
     * thrown.
     */
    public void saveBitmap(File imageFile, Bitmap resultBitmap, int quality) {
        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(imageFile);
            resultBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "saveImageToFile: ", e);
        }
    }
}
