/*
 * Formats millisecond timestamps as date strings in the default time zone, choosing the pattern
 * from the default locale. Each call builds a fresh SimpleDateFormat, so no formatter instance is
 * shared between threads.
 */
package com.galriro.core.tutorial;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日期格式化工具类
 * 提供多语言环境下的日期格式化支持
 * <p>
 * 核心功能：
 * 1. 支持中英文日期格式转换
 * 2. 标准日期格式处理
 */
public class DateFormatUtils {
    // 星期名称
    private static final String[] WEEKDAY_NAMES = {"\u661f\u671f\u65e5", "\u661f\u671f\u4e00", "\u661f\u671f\u4e8c",
            "\u661f\u671f\u56db", "\u661f\u671f\u4e94", "\u661f\u671f\u516d"};

    /**
     * 创建本地化日期格式
     * <p>
     * 逻辑流程：
     * 1. 根据系统语言环境判断格式
     * 2. 中文环境使用X年X月X日格式
     * 3. 美国英文环境使用d MMMM y格式
     * 4. 其他情况使用yyyy-MM-dd格式
     *
     * @return 根据语言环境生成的SimpleDateFormat实例
     */
    private static SimpleDateFormat createLocalizedDateFormat() {
        // equals matches zh_CN exactly, so zh_TW or a plain zh locale falls through to the
        // yyyy-MM-dd branch.
        if (Locale.getDefault().equals(Locale.CHINA)) {
            return new SimpleDateFormat("y年M月d日", Locale.CHINA);

        } else if (Locale.getDefault().equals(Locale.US)) {
            // Likewise only en_US gets the day-first d MMMM y pattern with the full month name;
            // other English locales get yyyy-MM-dd.
            return new SimpleDateFormat("d MMMM y", Locale.US);
        } else {
            return createIsoDateFormat();
        }
    }

    /**
     * 格式化日期（支持中英文环境）
     * <p>
     * 使用流程：
     * 1. 自动检测系统语言设置
     * 2. 将时间戳转换为对应格式字符串
     *
     * @param dateMillis 时间戳（毫秒）
     * @return 格式化后的日期字符串
     */
    public static String formatDate(long dateMillis) {
        SimpleDateFormat dateFormat = createLocalizedDateFormat();
        return dateFormat.format(new Date(dateMillis));
    }

    /**
     * 格式化标准日期
     * <p>
     * 生成yyyy-MM-dd格式的日期
     *
     * @param dateMillis 时间戳（毫秒）
     * @return 标准格式日期字符串
     */
    public static String formatIsoDate(long dateMillis) {
        SimpleDateFormat dateFormat = createIsoDateFormat();
        return dateFormat.format(new Date(dateMillis));
    }

    /**
     * 创建标准日期格式化对象
     *
     * @return 预配置的SimpleDateFormat实例（yyyy-MM-dd）
     */
    public static SimpleDateFormat createIsoDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    }

    /**
     * 获取默认时区ID
     *
     * @return 时区标识字符串
     */
    public static String getTimeZoneId() {
        // Returns the ID of the JVM's default zone, the same zone every formatter here uses.
        return TimeZone.getDefault().getID();
    }

    public static String formatLongDate(long dateMillis) {
        SimpleDateFormat dateFormat;
        // Only zh_CN gets the Chinese pattern; every other locale, not just US English, gets an
        // abbreviated English month name from Locale.US.
        if (Locale.getDefault().equals(Locale.CHINA)) {
            dateFormat = new SimpleDateFormat("M月d日, y", Locale.CHINA);
        } else {
            dateFormat = new SimpleDateFormat("MMM d, y", Locale.US);
        }
        return dateFormat.format(new Date(dateMillis));
    }

    public static String formatLongDateTime(long dateMillis) {
        SimpleDateFormat dateFormat;
        if (Locale.getDefault().equals(Locale.CHINA)) {
            // HH is the 24-hour clock from 00 to 23, and the time uses the same default time zone
            // as the date.
            dateFormat = new SimpleDateFormat("M月d日, y HH:mm", Locale.CHINA);
        } else {
            dateFormat = new SimpleDateFormat("MMM d, y HH:mm", Locale.US);
        }
        return dateFormat.format(new Date(dateMillis));
    }

}
