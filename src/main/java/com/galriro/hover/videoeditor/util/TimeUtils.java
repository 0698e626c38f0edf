/*
 * Formats a millisecond duration as minutes:seconds, or as hours:minutes:seconds once it reaches
 * an hour, discarding leftover milliseconds.
 */
package com.galriro.hover.videoeditor.util;

import java.util.Formatter;

/**
 * 时间工具类
 */
@Deprecated
public class TimeUtils {
    private static final String TAG = TimeUtils.class.getSimpleName();


    /**
     * 换成时间格式字符串
     *
     * @param millisecond 单位 毫秒
     * @return 格式化后的时间
     */
    public static String formatDuration(long millisecond) {
        // For example, 3,725,000 ms is 3725 s, which gives 1 h 2 min 5 s and "1:02:05". 65,000 ms
        // gives "01:05".
        int seconds = (int) (millisecond / 1000);
        int secs = seconds % 60;
        int minutes = seconds / 60 % 60;
        int hours = seconds / 3600;
        //分：秒 / 时：分：秒 格式
        Formatter formatter = new Formatter();
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, minutes, secs).toString();
        } else {
            return formatter.format("%02d:%02d", minutes, secs).toString();
        }
    }


}
