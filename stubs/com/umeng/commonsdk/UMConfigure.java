package com.umeng.commonsdk;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics service's set-up (not served by Maven Central): connects to
 * nothing.
 */
public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, int deviceType, String pushSecret) {
    }

    public static void setLogEnabled(boolean enabled) {
    }
}
