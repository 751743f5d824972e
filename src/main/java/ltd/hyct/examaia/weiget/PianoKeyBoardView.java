/*
 * Draws one octave of a piano keyboard, seven white keys separated by six gaps plus five black
 * keys, and highlights the key chosen through setCurrent. Bitmaps for the normal and highlighted
 * keys are decoded once in init. onSizeChanged derives the key sizes from the view size, and
 * onDraw paints the white keys first and the black keys over them. The field current numbers the
 * keys 1 to 12 from left to right, taking white and black keys in their keyboard order; any other
 * value highlights nothing.
 */
package ltd.hyct.examaia.weiget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import ltd.hyct.examaia.util.common.DeviceUtil;
import ltd.ityll.pianopre_school_education.R;

public class PianoKeyBoardView extends View {

    /**
     * All set in onSizeChanged and read by onDraw.
     */
    private int h, w, blackW, whiteW, lineW, blackH;
    private Paint paint;
    private int current = 0;
    private Bitmap btBlack, btLeftWhite, btRightWhite;
    /**
     * Highlighted versions of the left-end white key, the right-end white key and the black key.
     */
    private Bitmap btRightWhiteChoose, btLeftWhiteChoose, btBalckKeyChoose;

    public PianoKeyBoardView(Context context) {
        super(context);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Black keys decode straight from image resources, while the two end white keys are
        // drawables passed through drawableToBitmap.
        btBlack = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_key_balck);
        btBalckKeyChoose = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_key_balck_choose);
        btLeftWhite = drawableToBitmap(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_keyboard_left_white, null));
        btLeftWhiteChoose = drawableToBitmap(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_keyboard_left_white_choose, null));
        btRightWhite = drawableToBitmap(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_keyboard_right_white, null));
        btRightWhiteChoose = drawableToBitmap(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_keyboard_right_white_choose, null));


    }

    /**
     * drawable转bitmap
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable hands back its own bitmap. Any other drawable is rendered into a new
        // ARGB bitmap at its intrinsic size, which must be positive or createBitmap throws.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // 取 drawable 的长宽
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;

    }


    public PianoKeyBoardView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PianoKeyBoardView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PianoKeyBoardView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.w = w;
        this.h = h;
        // With w 720 and lineW 4 px, whiteW is (720 - 24) / 7 = 99 after integer division and
        // blackW is 99 * 22 / 32 = 68; with h 186, blackH is 100.
        lineW = DeviceUtil.dip2px(getContext(), 2.0f);
        whiteW = (w - lineW * 6) / 7;
        blackW = whiteW * 22 / 32;
        blackH = h * 50 / 93;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(Color.WHITE);
        for (int i = 0; i < 7; i++) {
            // The left key uses its own bitmap, in its highlighted form when current is 1.
            if (i == 0) {
                if (current == 1) {
                    canvas.drawBitmap(btLeftWhiteChoose, null, new Rect(0, 0, whiteW, h), paint);
                } else {
                    canvas.drawBitmap(btLeftWhite, null, new Rect(0, 0, whiteW, h), paint);
                }
            } else {
                // The middle and right white keys match current values 3, 5, 6, 8, 10 and 12, in
                // that order.
                if ((current == 3 && i == 1)
                        || (current == 5 && i == 2)
                        || (current == 6 && i == 3)
                        || (current == 8 && i == 4)
                        || (current == 10 && i == 5)
                        || (current == 12 && i == 6)) {
                    paint.setColor(Color.parseColor("#85FEFE"));
                }

                if (i == 6) {
                    if (current == 12) {
                        // The right key stretches to w, absorbing the pixels lost when whiteW was
                        // rounded down.
                        canvas.drawBitmap(btRightWhiteChoose, null, new Rect((whiteW + lineW) * i, 0, w, h), paint);
                    } else {
                        canvas.drawBitmap(btRightWhite, null, new Rect((whiteW + lineW) * i, 0, w, h), paint);
                    }
                } else {
                    // Key i starts at (whiteW + lineW) * i, so with whiteW 99 and lineW 4 key 1
                    // spans 103 to 202, and the 4 px gaps between keys show the background.
                    canvas.drawRect((whiteW + lineW) * i, 0, whiteW + (whiteW + lineW) * i, h, paint);
                }
                // Reset so the highlight color does not carry over to the next key.
                paint.setColor(Color.WHITE);
            }
        }

        // black keys sit between white keys; there is none after the third white key
        for (int i = 0; i < 6; i++) {
            if (i != 2) {
                // Centres the black key on the gap between white keys i and i+1: with whiteW 99,
                // lineW 4 and blackW 68, i = 0 gives 103 - 2 - 34 = 67, so the key spans 67 to 135
                // around the gap's midpoint at 101.
                int startPos = (whiteW + lineW) * (i + 1) - lineW / 2 - (blackW / 2);

                // Black keys match current values 2, 4, 7, 9 and 11, in that order.
                if ((current == 2 && i == 0)
                        || (current == 4 && i == 1)
                        || (current == 7 && i == 3)
                        || (current == 9 && i == 4)
                        || (current == 11 && i == 5)) {
                    canvas.drawBitmap(btBalckKeyChoose, null, new Rect(startPos, 0, startPos + blackW, blackH), paint);
                } else {
                    canvas.drawBitmap(btBlack, null, new Rect(startPos, 0, startPos + blackW, blackH), paint);
                }
            }
        }
    }

    public void setCurrent(int current) {
        this.current = current;
        // invalidate must be called on the UI thread, unlike the postInvalidate used by the other
        // widgets.
        invalidate();
    }
}
