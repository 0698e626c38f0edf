package com.galriro.hover.videoeditor.callback;

import android.net.Uri;

/**
 * 导出结果回调
 */
public interface ExportListener {
    /**
     * 导出完成时帧条的滚动偏移
     *
     * @param offset 滚动偏移（像素）
     */
    void onScrollOffset(int offset);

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
