/*
 * Looks up a process name by pid in ActivityManager's running-process list, and converts dp to
 * pixels the same way UIUtils does.
 */
package ltd.hyct.examaia.util.common;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class DeviceUtil {

    /**
     * 按进程 id 取进程名，取不到返回 null
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A null list is handled like a pid that is not found: both return null.
        if (processes == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // The first entry with a matching pid wins.
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive results to the nearest pixel.
        return (int) (dpValue * scale + 0.5f);
    }
}
