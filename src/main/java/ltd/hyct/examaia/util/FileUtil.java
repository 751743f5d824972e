/*
 * Two static helpers: one formats a byte count as megabytes, the other drains an input stream into
 * a UTF-8 string.
 */
package ltd.hyct.examaia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

public class FileUtil {

    /**
     * 字节数转为以 M 为单位的文字，如 1572864 -> 1.5M，0 -> 0M
     */
    public static String formatFileSize(long size) {
        // The pattern 0.## keeps at most two decimals and drops trailing zeros, so 1048576 gives
        // 1M and 1500000 gives 1.43M.
        return new DecimalFormat("0.##").format(size / 1024.0 / 1024.0) + "M";
    }

    /**
     * 读出流中全部文字（UTF-8）并关闭流，读取失败返回 null
     */
    public static String readInStream(InputStream in) {
        // Rebinding in to is puts the caller's stream under try-with-resources, so it is closed
        // whether reading succeeds or throws.
        try (InputStream is = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
