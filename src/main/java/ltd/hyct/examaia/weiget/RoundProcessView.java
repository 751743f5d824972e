/*
 * A progress ring: setCurrent stores a value clamped to 0..max and invalidates, and onDraw sizes a
 * grey full ring and an orange arc from the view's shorter side.
 */
package ltd.hyct.examaia.weiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度：灰色圆环上按 current/max 画出橙色圆弧，从12点方向顺时针增长。
 */
public class RoundProcessView extends View {

    /**
     * Protected so that a subclass can change the range in its constructor.
     */
    protected int max = 100;
    private int current = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public RoundProcessView(Context context) {
        this(context, null);
    }

    public RoundProcessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setCurrent(int current) {
        // With max 100, 150 is stored as 100 and -5 as 0.
        this.current = Math.max(0, Math.min(current, max));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        // The radius is inset by half the stroke so the ring stays inside the view: a 100px view
        // gives stroke 10, radius 45 and a rect from 5 to 95.
        float r = Math.min(getWidth(), getHeight()) / 2f - stroke / 2;
        rect.set(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
        paint.setColor(Color.parseColor("#E5E5E5"));
        canvas.drawOval(rect, paint);
        paint.setColor(Color.parseColor("#FF8A3D"));
        // The sweep is 360 times the fraction, computed as a float: current 25 of max 100 gives 90
        // degrees.
        canvas.drawArc(rect, -90, 360f * current / max, false, paint);
    }
}
