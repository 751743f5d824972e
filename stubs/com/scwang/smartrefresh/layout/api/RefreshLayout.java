package com.scwang.smartrefresh.layout.api;

/**
 * Stand-in for SmartRefreshLayout 1.x's RefreshLayout (not served by Maven Central): the type the
 * refresh and load-more listeners receive. The callers call nothing on it.
 */
public interface RefreshLayout {
}
