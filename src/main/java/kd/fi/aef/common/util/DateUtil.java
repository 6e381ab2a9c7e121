/*
 * Formats dates and moves a date to a day-boundary time, for use in inclusive date range filters.
 */
package kd.fi.aef.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * 按格式输出日期，日期为空时返回 null
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A new formatter is created per call, because SimpleDateFormat instances must not be
        // shared across threads.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 取日期当天的边界时刻：毫秒为 0 时取当天 00:00:00.000，否则取 23:59:59 加指定毫秒，
     * 例如 999 得到当天最后一刻，用作包含当天的起止条件
     */
    public static Date getDateWithSpecMills(Date date, int mills) {
        // Uses the default time zone. For example, mills 0 gives 00:00:00.000, 999 gives
        // 23:59:59.999, and 500 gives 23:59:59.500.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        boolean dayStart = mills == 0;
        c.set(Calendar.HOUR_OF_DAY, dayStart ? 0 : 23);
        c.set(Calendar.MINUTE, dayStart ? 0 : 59);
        c.set(Calendar.SECOND, dayStart ? 0 : 59);
        c.set(Calendar.MILLISECOND, mills);
        return c.getTime();
    }
}
