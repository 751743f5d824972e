package com.hjq.toast;

import android.app.Application;

/**
 * Stand-in for the ToastUtils toast library (not served by Maven Central). Only init is called:
 * the app shows its toasts with Android's Toast in its own util.ToastUtils.
 */
public class ToastUtils {

    public static void init(Application application) {
    }
}
