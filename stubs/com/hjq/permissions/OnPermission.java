package com.hjq.permissions;

import java.util.List;

/**
 * Stand-in for XXPermissions' OnPermission (not served by Maven Central): told which of the
 * requested permissions were granted and which were denied.
 */
public interface OnPermission {

    /**
     * @param isAll whether every requested permission was granted
     */
    void hasPermission(List<String> granted, boolean isAll);

    /**
     * @param quick whether a denied permission may not be asked for again (the system shows no
     *              dialog any more), so only the settings page can grant it
     */
    void noPermission(List<String> denied, boolean quick);
}
