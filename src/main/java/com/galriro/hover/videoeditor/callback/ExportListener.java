package com.galriro.hover.videoeditor.callback;

import android.net.Uri;

/**
 * 导出结果回调
 */
public interface ExportListener {
    /**
     * 导出进度
     *
     * @param progress 进度
     */
    void onProgress(int progress);

    /**
     * 导出结束
     *
     * @param outputUri 导出后的视频地址
     * @param videoSize 导出后的视频文件大小
     * @param videoDuration 导出后的视频时长
     */
    void onExported(Uri outputUri, long videoSize, long videoDuration);

    /**
     * 导出取消
     */
    void onCancelled();

    /**
     * 导出失败
     */
    void onFailed();
}
