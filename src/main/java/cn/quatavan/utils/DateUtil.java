package cn.quatavan.utils;

import com.quatavan.util.TimeUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date formatting in the device's default time zone. Times come from TimeUtil.
 */
public class DateUtil {

    private static final String[] WEEK_DAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Parses the whole text with the pattern, strictly: "202401011260" with "yyyyMMddHHmm" throws.
     */
    public static Date parse(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" of a millisecond time.
     */
    public static String formatNormalDateString(long millis) {
        return format(new Date(millis), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Today's date as "yyyy-MM-dd".
     */
    public static String today() {
        return format(TimeUtil.newDate(), "yyyy-MM-dd");
    }

    /**
     * Day of the week of a millisecond time, e.g. "星期一".
     */
    public static String getWeek2(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return WEEK_DAYS[c.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * Today's local midnight in seconds since the epoch.
     */
    public static int getTodayBeginTime() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(TimeUtil.currentTimeMillis());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return (int) (c.getTimeInMillis() / 1000);
    }
}
