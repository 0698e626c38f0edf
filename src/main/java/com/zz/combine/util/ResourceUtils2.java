/*
 * File helpers that copy a raw resource to a path, clear a path before writing, delete a file and
 * convert dp to pixels. Errors during the copy are logged and reported as a false result rather
 * than thrown.
 */
package com.zz.combine.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ResourceUtils2 {
  /**
   * Returns true only when the whole resource was copied; an IOException while opening or copying
   * leaves the result false and can leave a partial file at path.
   */
  public static boolean rawToFile(Context context, int id, String path) {
    boolean succ = false;
    File file = new File(path);
    if (file.exists() && file.isFile()) {
      file.delete();
    }
    // Creates missing parent directories so the output stream can open the path.
    if (!file.getParentFile().exists()) file.getParentFile().mkdirs();

    Resources r = context.getResources();
    try (OutputStream os = new FileOutputStream(path); InputStream is = r.openRawResource(id)) {
      byte[] tmp = new byte[4096];
      int count;
      int size = 0;

      // Reads in 4096-byte chunks until read stops returning bytes; a short chunk is written
      // through a trimmed copy so only count bytes reach the file.
      while ((count = is.read(tmp)) > 0) {
        //循环将输入流读入缓冲区
        if (tmp.length == count) {
          os.write(tmp);
        } else {
          byte[] tmp2 = new byte[count];
          System.arraycopy(tmp, 0, tmp2, 0, count);
          os.write(tmp2);
        }
        size += count;
      }
      is.close();
      os.flush();
      os.close();
      succ = true;
    } catch (IOException e) {
      Log.e("ResourceUtils", "rawToFile: ", e);
    }
    return succ;
  }

  /**
   * Clears path for a new file: deletes the file there and makes its parent directories.
   */
  public static void prepareFile(String path) {
    File file = new File(path);
    if (file.exists() && file.isFile()) {
      file.delete();
    }
    if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
  }

  public static boolean deleteFile(String path) {
    boolean succ = false;
    File file = new File(path);
    // Returns false when no regular file is at path or when the delete fails.
    if (file.isFile() && file.exists()) {
      succ = file.delete();
    }
    return succ;
  }

  public static float dpToPx(Resources res, float dp) {
    final float scale = res.getDisplayMetrics().density;
    // The 0.5 offset makes a later truncation to int round to nearest: 3.4 dp at density 1.5 gives
    // 5.1 + 0.5 = 5.6, truncated to 5, and 3.7 dp gives 6.05, truncated to 6.
    return dp * scale + 0.5f;
  }

}
