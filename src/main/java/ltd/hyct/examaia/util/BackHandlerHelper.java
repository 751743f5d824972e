/*
 * Offers the back key to the fragments of the activity's support FragmentManager, newest first.
 * The first visible FragmentBackHandler that returns true ends the walk. If handleBackPress
 * returns false, no fragment took the key and the activity should handle it itself.
 */
package ltd.hyct.examaia.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

/**
 * 把返回键先交给可见的、实现了 FragmentBackHandler 的 Fragment 处理
 */
public class BackHandlerHelper {

    public interface FragmentBackHandler {
        /**
         * @return true 表示已处理，Activity 不再处理返回键
         */
        boolean onBackPressed();
    }

    public static boolean handleBackPress(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // 后添加的在上层，先交给它
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            // Skips fragments that are hidden or don't implement the interface. Because &&
            // short-circuits, onBackPressed is never called on them.
            if (fragment instanceof FragmentBackHandler && fragment.isVisible()
                    && ((FragmentBackHandler) fragment).onBackPressed()) {
                return true;
            }
        }
        return false;
    }
}
