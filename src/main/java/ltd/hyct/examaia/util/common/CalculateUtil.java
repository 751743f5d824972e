/*
 * Turns a distance string in meters into display text with a Chinese unit suffix, picking meters,
 * thousands or ten-thousands by size.
 */
package ltd.hyct.examaia.util.common;

/**
 * 计算工具类
 */
public class CalculateUtil {

    private static final String[] units = {"米", "千米", "万米"};

    /**
     * 转换长度单位
     * @param string
     * @return
     */
    public static String getSmartDistance(String string)
    {
        long distance = 0;
        try {
            // Unparsable or null input leaves the distance at 0, which yields "0米".
            distance = Long.parseLong(string);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String result = "";
        if (distance >= 10000)
        {
            // For example, "12345" becomes 1.2345 and is formatted as "1.23万米". `String.format`
            // uses the default locale for the decimal mark.
            result = String.format("%.2f" + units[2], (float) distance / 10000);
        }
        else if (distance >= 1000)
        {
            // For example, "1500" becomes "1.5千米". Negative values fall through to the meters
            // branch.
            result = String.format("%.1f" + units[1], (float) distance / 1000);
        }
        else
        {
            result = String.format("%d" + units[0], distance);
        }
        return result;
    }

}
