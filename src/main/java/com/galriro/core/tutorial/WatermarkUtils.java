/*
 * Stamps a watermark, loaded once from the app's assets, onto the bottom-right corner of a photo
 * file, saves the result as JPEG at a destination path and then optionally deletes the source. The
 * watermark Bitmap is a static shared by all calls and loaded lazily under bitmapLock;
 * decodeOptions is shared as well. On an OutOfMemoryError or any other exception the source file
 * is moved to the destination via renameTo without a watermark, and the finally block handles
 * deletion.
 */
package com.galriro.core.tutorial;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.galriro.core.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 水印添加工具类
 * <p>
 * 核心功能：
 * 1. 向图片添加水印
 * 2. 各阶段耗时统计
 * 3. 支持源文件自动清理（删除失败时重试）
 * <p>
 * 使用流程：
 * 1. 调用addWatermark()方法
 * 2. 自动处理水印绘制和保存
 * 3. 可选源文件删除
 */
public class WatermarkUtils {
    private static final String tag = WatermarkUtils.class.getSimpleName();

    /**
     * 静态水印Bitmap缓存（懒加载，加载过程加锁）
     */
    private static Bitmap watermarkBitmap = null;
    /**
     * Guards only the lazy load of watermarkBitmap and the reset of processedCount; drawing and
     * saving run outside it.
     */
    private static final Object bitmapLock = new Object();

    /**
     * 处理计数器
     */
    private static int processedCount = 0;

    /**
     * Bitmap解码配置
     * <p>
     * 关键参数：
     * - inMutable=true：允许Bitmap像素数据修改
     * - inPreferredConfig：使用ARGB_8888
     */
    static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    static {
        // Canvas needs a mutable bitmap, so the photo is decoded mutable to be drawn on in place;
        // ARGB_8888 keeps 4 bytes per pixel.
        decodeOptions.inMutable = true;
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    /**
     * 快捷方法（删除源文件）
     *
     * @param sourcePath      原图路径
     * @param destinationPath 输出路径
     */
    public static void addWatermark(String sourcePath, String destinationPath) {
        addWatermark(sourcePath, destinationPath, true);
    }

    /**
     * 水印处理主方法
     * <p>
     * 处理流程：
     * 1. 初始化水印Bitmap（加锁）
     * 2. 解码源图片
     * 3. 计算水印位置（右下角）
     * 4. 绘制水印到Canvas
     * 5. 保存到目标路径
     * 6. 可选删除源文件
     *
     * @param sourcePath      原图路径
     * @param destinationPath 输出路径
     * @param deleteSource    是否删除源文件
     */
    public static void addWatermark(String sourcePath, String destinationPath, boolean deleteSource) {
        // 阶段1：初始化水印Bitmap
        synchronized (bitmapLock) {
            // A failed load leaves watermarkBitmap null, so the next call tries to load it again
            // and resets processedCount to 0.
            if (watermarkBitmap == null) {
                processedCount = 0;
                Log.d(tag, "mBitmapWatermark is null, init it");
                try (InputStream watermarkStream = BaseApplication.getAppContext()
                        .getAssets().open("watermark_hovercamera.png")) {
                    watermarkBitmap = BitmapFactory.decodeStream(watermarkStream);
                } catch (IOException e) {
                    Log.d(tag, "init mBitmapWatermark failed.");
                    e.printStackTrace();
                }
            }

        }

        try {
            long timeStart = System.currentTimeMillis();

            // 阶段2：解码源图片（使用配置的BitmapFactory.Options）
            Bitmap bitmap = BitmapFactory.decodeFile(sourcePath, decodeOptions);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            long timeDecode = System.currentTimeMillis();

            // 阶段3：绘制水印层
            Canvas canvas = new Canvas(bitmap);

            // 计算水印尺寸
            int originalWatermarkHeight = (int) (height / 9.6f);
            // For a 3000 px tall photo the height is 3000 / 9.6 = 312.5, cast to 312; width keeps
            // the asset's aspect ratio by multiplying before dividing, so a 600x200 asset gives
            // 600 * 312 / 200 = 936. If the asset failed to load, this line throws into the
            // Exception branch.
            int originalWatermarkWidth = watermarkBitmap.getWidth() * originalWatermarkHeight / watermarkBitmap.getHeight();

            // An odd width is rounded up by one, so 935 becomes 936.
            int watermarkWidth = originalWatermarkWidth % 2 != 0 ? originalWatermarkWidth + 1 : originalWatermarkWidth;
            int watermarkHeight = originalWatermarkHeight % 2 != 0 ? originalWatermarkHeight + 0 : originalWatermarkHeight;

            long timeNewCanvas = System.currentTimeMillis();

            // 计算右下角位置并绘制
            int left = width - watermarkWidth;
            int top = height - watermarkHeight;

            canvas.drawBitmap(watermarkBitmap, null, new Rect(left, top, left + watermarkWidth, top + watermarkHeight), null);

            long timeCanvasDraw = System.currentTimeMillis();

            // 阶段4：保存结果
            try (FileOutputStream fos = new FileOutputStream(destinationPath)) {
                // Always JPEG at quality 99, whatever extension destinationPath has; an existing
                // destination file is overwritten.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 99, fos);

                // 资源释放
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                fos.flush();
            }

            processedCount++;

            long timeSave = System.currentTimeMillis();

            // 性能监控日志
            Log.d(tag, "TIME: Decode=" + (timeDecode - timeStart) + ", newCanvas=" + (timeNewCanvas - timeDecode) + ", CanvasDraw=" + (timeCanvasDraw - timeNewCanvas) + ", Save=" + (timeSave - timeCanvasDraw) + ", Count=" + processedCount);

            if (!deleteSource) return;
        } catch (OutOfMemoryError e) {
            // Fallback: move the original image to the target path
            e.printStackTrace();
            // This path keeps deleteSource as passed; after a successful rename the source no
            // longer exists, so the finally block's exists check skips deletion.
            new File(sourcePath).renameTo(new File(destinationPath));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(tag, "doWatermark failed:" + destinationPath);
            // As on the OutOfMemoryError path, the original goes to the target path unmarked.
            new File(sourcePath).renameTo(new File(destinationPath));
            // Cleared so the finally block never deletes the source here, even when renameTo fails
            // and the file is still at sourcePath.
            deleteSource = false;
        } finally {
            // 删除源文件，失败时重试
            if (deleteSource) {
                // Runs after success and the OutOfMemoryError path; other exceptions have moved the
                // source to the target path instead. The delete is retried up to 21 times, 200 ms
                // apart, which blocks the calling thread for at most about 4.2 s of sleep.
                long timeStartDel = System.currentTimeMillis();

                File file = new File(sourcePath);
                if (file.exists()) {
                    boolean result = file.delete();
                    int retry = 0;
                    while (!result) {
                        try {
                            // An interrupt ends the sleep early and is only logged; the loop goes
                            // on to the next delete attempt with the thread's interrupt flag
                            // cleared.
                            Thread.currentThread().sleep(200);    //休眠一阵再删除
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        result = file.delete();
                        Log.e(tag, "delete image source failed, try again:" + sourcePath);
                        retry++;
                        if (retry > 20) break;
                    }
                    long timeEndDel = System.currentTimeMillis();
                    Log.d(tag, "DeleteSource=" + (timeEndDel - timeStartDel));
                }
            }
        }

    }
}
