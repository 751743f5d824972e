/*
 * Draws a row of five-pointed stars: setScore maps a score to a star count and invalidates, and
 * onDraw paints earned stars yellow and the rest grey. The protected star and showEmpty fields are
 * shared with subclasses, which can hide the grey stars.
 */
package ltd.hyct.examaia.weiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 五颗星的评分：得到的星为黄色，其余为灰色。分数按 RateIngView 的每20分一档换算成星数。
 */
public class RateIngView1 extends View {

    protected int star = 0;
    protected boolean showEmpty = true;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public RateIngView1(Context context) {
        this(context, null);
    }

    public RateIngView1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScore(double score) {
        // Bands of 20: 85 gives 5 stars, 59.9 gives 3 and 0 gives 1; a negative or NaN score
        // matches no branch and keeps the previous count.
        if (score >= 80) {
            star = 5;
        } else if (score >= 60) {
            star = 4;
        } else if (score >= 40) {
            star = 3;
        } else if (score >= 20) {
            star = 2;
        } else if (score >= 0) {
            star = 1;
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each star cell is 14dp square, so the wanted size is five cells wide and one high, then
        // resolveSize fits it to the parent's limits.
        int size = (int) (14 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size * 5, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The cell side is the smaller of the height and a fifth of the width, so all five cells
        // fit in either direction.
        float size = Math.min(getHeight(), getWidth() / 5f);
        // With showEmpty false only the earned stars are drawn, so a count of 0 draws nothing.
        int count = showEmpty ? 5 : star;
        for (int i = 0; i < count; i++) {
            paint.setColor(i < star ? Color.parseColor("#FFC107") : Color.parseColor("#DDDDDD"));
            // A radius of 0.45 of the cell leaves a small gap between neighbours.
            drawStar(canvas, size * i + size / 2, getHeight() / 2f, size / 2 * 0.9f);
        }
    }

    private void drawStar(Canvas canvas, float cx, float cy, float r) {
        path.reset();
        for (int i = 0; i < 10; i++) {
            // Ten points 36 degrees apart, starting at the top (-90 degrees), alternate between
            // the outer radius and an inner radius of 0.4r.
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float len = i % 2 == 0 ? r : r * 0.4f;
            float x = (float) (cx + len * Math.cos(angle));
            float y = (float) (cy + len * Math.sin(angle));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}
