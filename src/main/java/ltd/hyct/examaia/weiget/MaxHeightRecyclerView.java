/*
 * Caps a RecyclerView's height at a value read from a styleable attribute, and leaves the height
 * uncapped when that value is zero or negative.
 */
package ltd.hyct.examaia.weiget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ltd.ityll.pianopre_school_education.R;

/**
 * 集成RecyclerView 实现限制最大高度
 */
public class MaxHeightRecyclerView extends RecyclerView {

    private int mMaxHeight;

    public MaxHeightRecyclerView(Context context) {
        super(context);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The one-argument constructor skips this step, so views built in code keep mMaxHeight at
        // 0 and have no cap.
        initialize(context, attrs);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.MaxHeightRecyclerView);
        // Reads position 0 of the styleable; match_parent and wrap_content come back negative, so
        // they also mean no cap.
        mMaxHeight = a.getLayoutDimension(0, mMaxHeight);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The parent's height spec is replaced outright: with a cap of 600 px, 400 px of content
        // measures 400 and 900 px of content measures 600.
        heightSpec = mMaxHeight > 0 ? View.MeasureSpec
                .makeMeasureSpec(mMaxHeight, View.MeasureSpec.AT_MOST) : heightSpec;
        super.onMeasure(widthSpec, heightSpec);
    }
}
