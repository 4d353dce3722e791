/*
 * Date helpers on java.util.Date: formatting and parsing with a pattern, adding hours, the
 * difference between two dates in a unit, and the start of the current week (Monday 00:00 in the
 * JVM's time zone). A new SimpleDateFormat is made on every call, since it is not thread-safe.
 */
package kd.tsc.recru.business.infra.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间工具类
 */
public final class HRDateTimeUtils {

    private static final long MILLIS_PER_SECOND = 1000L;
    private static final long MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    private static final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
    private static final long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;

    private HRDateTimeUtils() {
    }

    /**
     * 按格式格式化日期，日期为 null 时返回 null
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按格式解析日期（严格解析，"2024-02-30" 之类的非法日期会抛出 ParseException）
     */
    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null) {
            throw new ParseException("date text is null", 0);
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setLenient(false);
        return sdf.parse(text.trim());
    }

    /**
     * 增加小时数，可为负数
     */
    public static Date addHour(Date date, long hours) {
        if (date == null) {
            return null;
        }
        return new Date(date.getTime() + hours * MILLIS_PER_HOUR);
    }

    /**
     * 计算 end - start 的差值，单位：ms 毫秒、s 秒、m/mi 分钟、h 小时、d 天（向零取整）
     */
    public static long dateDiff(String unit, Date start, Date end) {
        if (start == null || end == null) {
            return 0L;
        }
        long diff = end.getTime() - start.getTime();
        String u = unit == null ? "s" : unit.trim().toLowerCase();
        switch (u) {
            case "ms":
                return diff;
            case "s":
                return diff / MILLIS_PER_SECOND;
            case "m":
            case "mi":
                return diff / MILLIS_PER_MINUTE;
            case "h":
                return diff / MILLIS_PER_HOUR;
            case "d":
                return diff / MILLIS_PER_DAY;
            default:
                throw new IllegalArgumentException("unknown date diff unit: " + unit);
        }
    }

    /**
     * 本周开始时间：本周一 00:00:00.000
     */
    public static Date getStartOfWeek() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // Calendar counts Sunday as 1; Monday is the first day of the week here.
        int daysFromMonday = (dayOfWeek + 5) % 7;
        cal.add(Calendar.DAY_OF_MONTH, -daysFromMonday);
        return cal.getTime();
    }
}
