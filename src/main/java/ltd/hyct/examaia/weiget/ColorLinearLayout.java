/*
 * Paints a rounded rectangle behind a LinearLayout's content: a filled shape in one color and,
 * when a border width is set, a stroked outline over it. The constructor reads four styleable
 * values into fields and builds the fill and stroke paints; onSizeChanged builds the two
 * rectangles; onDraw paints them before the base class draws. The color and width setters update
 * their field, rebuild the paints through init and request a redraw. The corner size is passed in
 * at draw time, so its setter only requests a redraw.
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
import android.widget.LinearLayout;

import ltd.ityll.pianopre_school_education.R;

public class ColorLinearLayout extends LinearLayout {
    private int ctvBackgroundColor;
    private int mCornerSize;

    private int cllBorderColor;
    private int cllBorderWidth;


    private Rect mtitleBound;

    Paint paint, paint2;
    RectF rec;
    RectF rec2;

    public void setCllBorderColor(int cllBorderColor) {
        this.cllBorderColor = cllBorderColor;
        init();
        postInvalidate();
    }

    public void setCllBorderWidth(int cllBorderWidth) {
        this.cllBorderWidth = cllBorderWidth;
        init();
        // Rebuilt here because the inset depends on the width; it uses the current measured size,
        // and onSizeChanged rebuilds it whenever the size changes.
        rec = new RectF(cllBorderWidth * 1.0f / 2, cllBorderWidth * 1.0f / 2, getMeasuredWidth() - cllBorderWidth * 1.0f / 2, getMeasuredHeight() - cllBorderWidth * 1.0f / 2);
        rec2 = new RectF(cllBorderWidth * 1.0f / 2, cllBorderWidth * 1.0f / 2, getMeasuredWidth() - cllBorderWidth * 1.0f / 2, getMeasuredHeight() - cllBorderWidth * 1.0f / 2);
        postInvalidate();
    }

    public void setmCornerSize(int mCornerSize) {
        this.mCornerSize = mCornerSize;
        postInvalidate();
    }

    public ColorLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorLinearLayout(Context context) {
        this(context, null);
    }

    public void setCtvBackgroundColor(int ctvBackgroundColor) {
        this.ctvBackgroundColor = ctvBackgroundColor;
        init();
        postInvalidate();
    }

    public ColorLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // ViewGroups skip onDraw unless this flag is cleared, so without it no rounded shape would
        // appear.
        setWillNotDraw(false);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ColorLinearLayout, defStyle, 0);
        int countIndex = a.getIndexCount();
        // getIndex returns the styleable position of each attribute actually set, and the code
        // compares it to the fixed positions 0 to 3; unset values keep 0, which as a color is
        // fully transparent.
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

    /**
     * Builds fresh paints from the current fields, so a setter must store its new value before
     * calling this.
     */
    private void init() {
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        paint.setColor(ctvBackgroundColor);
        paint2 = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint2.setColor(cllBorderColor);
        paint2.setAntiAlias(true);
        paint2.setStrokeWidth(cllBorderWidth);
        paint2.setStyle(Paint.Style.STROKE);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Each edge is inset by half the border width because a stroke is centred on its path;
        // with width 100 and border 4 the rect runs from 2 to 98, and the stroke covers 0 to 100.
        rec = new RectF(cllBorderWidth * 1.0f / 2, cllBorderWidth * 1.0f / 2, getMeasuredWidth() - cllBorderWidth * 1.0f / 2, getMeasuredHeight() - cllBorderWidth * 1.0f / 2);
        rec2 = new RectF(cllBorderWidth * 1.0f / 2, cllBorderWidth * 1.0f / 2, getMeasuredWidth() - cllBorderWidth * 1.0f / 2, getMeasuredHeight() - cllBorderWidth * 1.0f / 2);

    }


    @Override
    protected void onDraw(Canvas canvas) {

        // A zero border width skips the outline; the fill then uses an uninset rect covering the
        // whole view.
        if (cllBorderWidth != 0) {
            canvas.drawRoundRect(rec, mCornerSize, mCornerSize, paint);
            canvas.drawRoundRect(rec2, mCornerSize, mCornerSize, paint2);
        } else {
            canvas.drawRoundRect(rec, mCornerSize, mCornerSize, paint);
        }


        // Called last so whatever the base class paints lands over the rounded shape.
        super.onDraw(canvas);
    }


}
