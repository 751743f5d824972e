package com.github.mikephil.charting.utils;

import android.content.Context;

/**
 * Stand-in for MPAndroidChart's Utils (not served by Maven Central). The code draws no chart, so
 * init has nothing to set up.
 */
public class Utils {

    public static void init(Context context) {
    }
}
