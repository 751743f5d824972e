/*
 * Draws an audio progress track: a light gray horizontal line whose length comes from
 * `AudioLineData`, with orange segments on top taken from its `kSizeInfo` entries. `onMeasure`
 * makes the view exactly `lineLength` wide and always `dp_100` tall, whatever the parent asks for.
 * `setData` only repaints when the length is unchanged, and requests a new layout when it changes.
 * `mLineHeight` sets the stroke width for both the track and the segments.
 */
package ltd.hyct.examaia.util.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import ltd.ityll.pianopre_school_education.R;

/**
 * 音频的线
 */
public class AudioXianView extends View {

    private Paint mPaint,mStopLinePaint;
    /**
     * Field initializers run before the constructor body, so this resource value is already set
     * when `initData` copies it into the paint's stroke width.
     */
    private int mLineHeight =(int) getResources().getDimension(R.dimen.dp_5) ;
    private AudioLineData mData;

    public AudioXianView(Context context) {
        this(context, null);
    }

    public AudioXianView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioXianView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initData();
        initAttrs(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AudioXianView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initData();
        initAttrs(attrs);
    }


    /**
     * 初始化画笔
     */
    public void initData(){
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);///绘画方式为实心
        mPaint.setStrokeWidth(mLineHeight);//设置画笔的宽度为线的宽度
        //线是红色
        mStopLinePaint = new Paint();
        mStopLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mStopLinePaint.setStrokeWidth(5f);
        mStopLinePaint.setColor(0xFFFF9528);
    }

    public void initAttrs(@Nullable AttributeSet attrs) {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no data or a non-positive length the width collapses to 0. The height is forced to
        // `dp_100` in both branches, ignoring the parent's measure specs.
        if (mData==null||mData.lineLength<=0) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec((int) getResources().getDimension(R.dimen.dp_100), MeasureSpec.EXACTLY));
        }else {
            super.onMeasure(MeasureSpec.makeMeasureSpec(mData.lineLength, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec((int) getResources().getDimension(R.dimen.dp_100), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // When `noData` is set, even the gray track is skipped and the view stays blank.
        if (mData==null||mData.noData) {
            return;
        }

        int i2 = mLineHeight / 2;  //画线宽得一半,让分割线左右匀称

        // Shifting by half the stroke width keeps the thick stroke inside the view. For example, a
        // width of 5 gives `i2` = 2 by integer division.
        mPaint.setColor(0xFFDDDDDD);
        //画线
        canvas.drawLine( i2,mData.lineY + i2, mData.lineLength + i2, mData.lineY +  i2, mPaint);

        if (mData.kSizeInfo==null) {
            return;
        }
        mPaint.setColor(0xFFFF9528);
        //画红色的线
        for (int[] aKSizeInfo : mData.kSizeInfo){
            // Each entry is read as [startX, endX, y]. The x values get the same half-width shift
            // as the track, but y is used as given.
            canvas.drawLine( aKSizeInfo[0]+ i2, aKSizeInfo[2],aKSizeInfo[1] + i2, aKSizeInfo[2], mPaint);
        }
    }

    /**
     * 刷新数据
     * @param data
     */
    public void setData(AudioLineData data) {

        // An equal length means the measured width is still right, so repainting is enough. A
        // first call or a changed length must rerun `onMeasure` through `requestLayout`. This
        // branch reads `data.lineLength`.
        if (mData!=null&&mData.lineLength==data.lineLength) {
            this.mData = data;
            invalidate();
        }else {
            this.mData = data;
            requestLayout();
        }
    }


    /**
     * 设置线的粗细度
     * @param lineHeight
     */
    public void setLineHeight(int lineHeight) {
        // Only `mPaint` is updated here, and nothing is invalidated, so the new width shows on the
        // next draw.
        mLineHeight = lineHeight;
        mPaint.setStrokeWidth(mLineHeight);//设置画笔的宽度为线的宽度
    }
}
