package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

/**
 * Stand-in for MagicIndicator's IPagerTitleView (not served by Maven Central): a tab title, told
 * whether its page is the selected one.
 */
public interface IPagerTitleView {

    void onSelected(boolean selected);
}
