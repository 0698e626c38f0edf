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
     * @param startTime 裁剪的起始时间（毫秒）
     * @param endTime 裁剪的结束时间（毫秒）
     */
    void onExported(Uri outputUri, long startTime, long endTime);

    /**
     * 导出开始
     */
    void onExportStarted();

    /**
     * 导出失败
     */
    void onFailed();
}
