/*
 * Converts dp to pixels and reads the screen size from the resources' display metrics.
 */
package ltd.hyct.examaia.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class UIUtils {

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10dp at
        // density 2.75 is 27.5, which gives 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * @param isWidth true 返回屏幕宽度，false 返回屏幕高度（px）
     */
    public static int getScreenInfo(boolean isWidth, Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return isWidth ? dm.widthPixels : dm.heightPixels;
    }
}
