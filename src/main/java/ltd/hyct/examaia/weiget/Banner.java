/*
 * A FrameLayout with no behaviour of its own; the one-argument constructor passes null attributes,
 * so both construction paths end in the same constructor.
 */
package ltd.hyct.examaia.weiget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 详情页顶部的横幅容器，页面只查找它，不向它设置内容。
 */
public class Banner extends FrameLayout {

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
