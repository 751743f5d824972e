/*
 * A RoundProcessView with the range 0 to 1000; setProgress only forwards to setCurrent, so it
 * clamps the same way.
 */
package ltd.hyct.examaia.weiget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 录音倒计时的圆形进度，进度范围 0~1000。
 */
public class TeacherSendExerCircleProgressBar extends RoundProcessView {

    public TeacherSendExerCircleProgressBar(Context context) {
        this(context, null);
    }

    public TeacherSendExerCircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set in the constructor, before any value is stored, so 250 then draws a quarter ring.
        max = 1000;
    }

    public void setProgress(int progress) {
        setCurrent(progress);
    }
}
