/*
 * Process-wide list of activities that callers register and unregister themselves. clearActivitys
 * finishes every listed activity that is not already finishing and empties the list. exitSystem
 * does that first and then kills the process.
 */
package ltd.hyct.examaia.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开中的 Activity 栈
 */
public class ActivityUtil {
    private static ActivityUtil instance;
    /**
     * A plain ArrayList with no synchronization. Duplicates are kept, and remove drops only the
     * first match.
     */
    private final List<Activity> activitys = new ArrayList<>();

    public static synchronized ActivityUtil getInstance() {
        if (instance == null) {
            instance = new ActivityUtil();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activitys.add(activity);
    }

    public void removeActivity(Activity activity) {
        activitys.remove(activity);
    }

    /**
     * 关闭所有 Activity
     */
    public void clearActivitys() {
        // Loops over a copy, so removeActivity being called during the loop cannot break the
        // iteration.
        for (Activity activity : new ArrayList<>(activitys)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activitys.clear();
    }

    /**
     * 退出应用
     */
    public void exitSystem() {
        clearActivitys();
        // Finish is requested first, but killing the process right after may end it before the
        // activities' own teardown runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
