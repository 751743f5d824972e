/*
 * Holds a Gson in a static field, separate from the instance held by GsonUtil.
 */
package ltd.hyct.examaia.util;

import com.google.gson.Gson;

public class GsonUtils {
    public static Gson gson = new Gson();
}
