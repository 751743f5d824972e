/*
 * Formats dates with a pattern from the caller and parses the server's date-time text. Each call
 * builds a new SimpleDateFormat, so threads never share a formatter.
 */
package ltd.hyct.examaia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    // 接口返回的时间格式
    private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String formatTime(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /**
     * 解析接口时间字符串，失败返回 null
     */
    public static Date formatTimeStr2Date(String time) {
        try {
            // parse(String) stops after the last field it understands, so any text after the
            // seconds is ignored.
            return new SimpleDateFormat(SERVER_FORMAT, Locale.CHINA).parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
