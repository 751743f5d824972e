/*
 * Draws a rounded, optionally outlined rectangle behind a text view's text. The constructor reads
 * four styleable values and builds the fill and stroke paints. onSizeChanged builds the
 * rectangles, inset by half the border width. onDraw copies the current colors into the paints,
 * paints the shape, then lets the text view draw its text on top. The fill color setter only
 * stores the value and relies on that copy in onDraw.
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

import androidx.appcompat.widget.AppCompatTextView;

import ltd.ityll.pianopre_school_education.R;

public class ColorTextView extends AppCompatTextView {
    private int ctvBackgroundColor;
    private int mCornerSize;

    private int cllBorderColor;
    private int cllBorderWidth;


    private Rect mtitleBound;

    private Paint mtitlePaint;

    Paint paint, paint2;
    RectF rec;
    RectF rec2;


    public ColorTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorTextView(Context context) {
        this(context, null);
    }

    public void setCtvBackgroundColor(int ctvBackgroundColor) {
        this.ctvBackgroundColor = ctvBackgroundColor;
        // The new color reaches the paint in onDraw, which runs as a result of this redraw
        // request.
        postInvalidate();
    }

    public ColorTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Styleable position 0 goes to the fill color, 1 to the border color, 2 to the border
        // width and 3 to the corner size; unset entries keep 0, which as a color is fully
        // transparent.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ColorTextView, defStyle, 0);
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


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With a border of 6, each edge moves in by 3, so the centred stroke of width 6 ends
        // exactly at the view's edge.
        rec = new RectF(cllBorderWidth * 1.0f / 2, cllBorderWidth * 1.0f / 2, getMeasuredWidth() - cllBorderWidth * 1.0f / 2, getMeasuredHeight() - cllBorderWidth * 1.0f / 2);
        rec2 = new RectF(cllBorderWidth * 1.0f / 2, cllBorderWidth * 1.0f / 2, getMeasuredWidth() - cllBorderWidth * 1.0f / 2, getMeasuredHeight() - cllBorderWidth * 1.0f / 2);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Copied on every draw, so a changed field takes effect without rebuilding the paints.
        paint.setColor(ctvBackgroundColor);
        paint2.setColor(cllBorderColor);

        if (cllBorderWidth != 0) {
            canvas.drawRoundRect(rec, mCornerSize, mCornerSize, paint);
            canvas.drawRoundRect(rec2, mCornerSize, mCornerSize, paint2);
        } else {
            canvas.drawRoundRect(rec, mCornerSize, mCornerSize, paint);
        }
        // Runs after the shapes so the text is painted over them.
        super.onDraw(canvas);
    }
}
