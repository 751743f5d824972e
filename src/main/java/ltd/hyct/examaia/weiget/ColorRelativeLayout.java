/*
 * Paints the same rounded fill and optional outline as the LinearLayout variant, this time behind
 * a RelativeLayout. Styleable values are read once in the constructor into fields and two paints.
 * onSizeChanged builds the rectangles from the new size and border width, and onDraw paints the
 * fill, then the outline, then calls the base drawing. Only the fill color can change later: its
 * setter updates the fill paint in place and redraws, while the border and corner values stay as
 * inflated.
 */
package ltd.hyct.examaia.weiget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import ltd.ityll.pianopre_school_education.R;

public class ColorRelativeLayout extends RelativeLayout {
    private int ctvBackgroundColor;
    private int mCornerSize;

    private int cllBorderColor;
    private int cllBorderWidth;


    private Rect mtitleBound;

    Paint paint, paint2;
    RectF rec;
    RectF rec2;


    public ColorRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorRelativeLayout(Context context) {
        this(context, null);
    }

    public void setCtvBackgroundColor(int ctvBackgroundColor) {
        this.ctvBackgroundColor = ctvBackgroundColor;
        // The paint is changed directly because onDraw never copies the field into it.
        paint.setColor(ctvBackgroundColor);
        postInvalidate();
    }

    public ColorRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Without this, a ViewGroup's onDraw is skipped and nothing custom is drawn.
        setWillNotDraw(false);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ColorRelativeLayout, defStyle, 0);
        int countIndex = a.getIndexCount();
        for (int i = 0; i < countIndex; i++) {
            int attr = a.getIndex(i);
            if (attr == 0) {
                ctvBackgroundColor = a.getColor(attr, Color.WHITE);
            } else if (attr == 3) {
                mCornerSize = a.getDimensionPixelSize(attr, 0);
            }
            if (attr == 1) {
                cllBorderColor = a.getColor(attr, Color.WHITE);
            }
            if (attr == 2) {
                cllBorderWidth = a.getDimensionPixelSize(attr, 0);
            }
        }
        a.recycle();

        mtitleBound = new Rect();
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        paint.setColor(ctvBackgroundColor);

        paint2 = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint2.setColor(cllBorderColor);
        paint2.setAntiAlias(true);
        paint2.setStrokeWidth(cllBorderWidth);
        paint2.setStyle(Paint.Style.STROKE);
    }

    private Paint mtitlePaint;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The half-border inset keeps the centred stroke inside the view; a zero border gives the
        // full view bounds.
        rec = new RectF(cllBorderWidth * 1.0f / 2, cllBorderWidth * 1.0f / 2, getMeasuredWidth() - cllBorderWidth * 1.0f / 2, getMeasuredHeight() - cllBorderWidth * 1.0f / 2);
        rec2 = new RectF(cllBorderWidth * 1.0f / 2, cllBorderWidth * 1.0f / 2, getMeasuredWidth() - cllBorderWidth * 1.0f / 2, getMeasuredHeight() - cllBorderWidth * 1.0f / 2);
    }


    @Override
    protected void onDraw(Canvas canvas) {

        // The fill is drawn first so the outline stays visible over its edge.
        if (cllBorderWidth != 0) {
            canvas.drawRoundRect(rec, mCornerSize, mCornerSize, paint);
            canvas.drawRoundRect(rec2, mCornerSize, mCornerSize, paint2);

        } else {
            canvas.drawRoundRect(rec, mCornerSize, mCornerSize, paint);
        }
        super.onDraw(canvas);
    }
}
