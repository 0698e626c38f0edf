/*
 * Callback contract for a clip editor. It reports add and delete requests, trim drags of a clip's
 * range while they run and when they end, seeks, a reordered clip list, and changes to the summed
 * duration of all clips.
 */
package com.galriro.hover.view.timeline;

import android.view.View;

import com.galriro.hover.newui.model.VideoClipInfo;

import java.util.List;

public interface ClipEditorListener {

    /**
     * 添加新的片段
     */
    void onAddClicked();

    /**
     * 删除片段
     */
    void onClipDeleted(int position);

    /**
     * 片段区域变化时触发
     */
    void onClipRectChanged(int position, long start, long end, View view, int[] startXY);

    /**
     * 停止拖动后触发
     */
    void onClipSlideStopped(int position, List<Long> durations, long start, long end, float playHeadOffsetPercent, long totalDuration);

    /**
     * 跳转到指定位置
     *
     * @param seekTimeMs 目标位置
     */
    void onSeek(long seekTimeMs);

    /**
     * 拖动操作片段完成
     */
    void onClipsReordered(List<VideoClipInfo> clips);

    /**
     * 所有视频片段总时长
     */
    void onTotalDurationChanged(long totalDuration);
}
