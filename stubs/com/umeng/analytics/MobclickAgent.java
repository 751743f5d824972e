package com.umeng.analytics;

/**
 * Stand-in for the Umeng analytics service (not served by Maven Central): collects and sends
 * nothing.
 */
public class MobclickAgent {

    public enum PageMode {
        AUTO
    }

    public static void setPageCollectionMode(PageMode mode) {
    }
}
