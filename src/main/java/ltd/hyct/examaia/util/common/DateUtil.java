/*
 * Converts between server date-time text, millisecond timestamps and shorter date strings. Each
 * call builds its own SimpleDateFormat and uses the device's default time zone.
 */
package ltd.hyct.examaia.util.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    private static final String YMDHMS = "yyyy-MM-dd HH:mm:ss";

    /**
     * "yyyy-MM-dd HH:mm:ss" 转毫秒时间戳
     */
    public static long getLong(String time) throws ParseException {
        // Unlike the other methods here, a parse failure is thrown to the caller instead of being
        // handled.
        return new SimpleDateFormat(YMDHMS, Locale.CHINA).parse(time).getTime();
    }

    public static String getStringMMdd(long time) {
        // The month and day come from the device's time zone, so the same timestamp can show a
        // different day elsewhere.
        return new SimpleDateFormat("MM-dd", Locale.CHINA).format(new Date(time));
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" 转 "yyyy-MM-dd"，无法解析时原样返回
     */
    public static String formYMDHmsToYMD(String time) {
        try {
            Date date = new SimpleDateFormat(YMDHMS, Locale.CHINA).parse(time);
            return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
        } catch (ParseException e) {
            // Unparseable text is passed back unchanged, so a non-null input always produces a
            // string.
            return time;
        }
    }
}
