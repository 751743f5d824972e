/*
 * A RateIngView1 without grey stars; showEmpty is cleared after the parent constructor runs and
 * before anything is drawn.
 */
package ltd.hyct.examaia.weiget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 只画得到的星（与 RateIngView 一样，星数随分数变化），用于求助列表。
 */
public class RateIngView2 extends RateIngView1 {

    public RateIngView2(Context context) {
        this(context, null);
    }

    public RateIngView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        showEmpty = false;
    }
}
