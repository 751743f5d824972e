/*
 * Validates phone-number text with one precompiled pattern that every call reuses.
 */
package ltd.hyct.examaia.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * 正则校验
 */
public class RegularUtils {
    // 大陆手机号：1开头，第二位3-9，共11位
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isPhoneNum(String phone) {
        // Null or empty input returns false before the matcher runs, and matches() needs the whole
        // string to fit.
        return !TextUtils.isEmpty(phone) && PHONE.matcher(phone).matches();
    }
}
