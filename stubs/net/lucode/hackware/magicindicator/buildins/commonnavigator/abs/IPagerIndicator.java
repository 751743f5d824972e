package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.view.View;

/**
 * Stand-in for MagicIndicator's IPagerIndicator (not served by Maven Central): drawn over the
 * titles, it marks the selected title.
 */
public interface IPagerIndicator {

    void onPageSelected(View selectedTitle);
}
