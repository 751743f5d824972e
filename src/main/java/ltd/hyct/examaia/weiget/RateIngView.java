/*
 * Shows a one-to-five star rating as a row of five image views: the first star images are visible
 * and the rest are gone. init inflates the row into this frame, looks up the five images, reads an
 * optional starting rating from a styleable attribute and applies it through change. setStar and
 * setScore update the rating later. Both pass through the same range check and then change, which
 * sets the visibility of each image.
 */
package ltd.hyct.examaia.weiget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ltd.ityll.pianopre_school_education.R;

public class RateIngView extends FrameLayout {

    private View mView;
    private Context mContext;

    /**
     * 0 means no rating; after construction, setStar can store only 1 to 5.
     */
    private int star = 0;

    private ImageView iv1, iv2, iv3, iv4, iv5;

    public RateIngView(@NonNull Context context) {
        this(context, null);
    }

    public RateIngView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RateIngView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public RateIngView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }


    /**
     * 初始化该组件的信息
     */
    private void init(Context context, AttributeSet attrs) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the row to this view lets the findViewById calls below find the inflated
        // images.
        mView = inflater.inflate(R.layout.view_rateing, this, true);

        iv1 = findViewById(R.id.iv_1);
        iv2 = findViewById(R.id.iv_2);
        iv3 = findViewById(R.id.iv_3);
        iv4 = findViewById(R.id.iv_4);
        iv5 = findViewById(R.id.iv_5);

        //获取值是否有传过来
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.RateIngView);
        int count = typedArray.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = typedArray.getIndex(i);
            // Position 0 of the styleable holds the starting rating.
            if (attr == 0) {
                star = typedArray.getInteger(attr, 1);
            }
        }
        // An out-of-range value such as 7 becomes 0, so no case in change matches and the images
        // keep the visibility set in the layout.
        if (star < 1 || star > 5) {
            star = 0;
        }
        typedArray.recycle();
        change();
    }

    /**
     * 获取评分星级
     */
    public int getStar() {
        return star;
    }

    /**
     * 设置评分级别
     */
    public void setStar(int star) {
        // Out-of-range values are ignored, so once a rating is set it can never return to 0.
        if (star >= 1 && star <= 5) {
            this.star = star;

            change();
        }
    }

    public void setScore(double score) {

        // The thresholds step by 20 points: 85 gives 5, 59.5 gives 3 and 19.9 gives 1, while
        // negative scores and NaN fail every test and leave the rating unchanged.
        if (score >= 80) {
            setStar(5);
        } else if (score >= 60) {
            setStar(4);
        } else if (score >= 40) {
            setStar(3);
        } else if (score >= 20) {
            setStar(2);
        } else if (score >= 0) {
            setStar(1);
        }
    }


    private void change() {
        // Each case sets all five images, so going from 5 stars down to 2 hides the three extra
        // ones.
        switch (star) {
            case 5:
                iv1.setVisibility(VISIBLE);
                iv2.setVisibility(VISIBLE);
                iv3.setVisibility(VISIBLE);
                iv4.setVisibility(VISIBLE);
                iv5.setVisibility(VISIBLE);
                break;
            case 4:
                iv1.setVisibility(VISIBLE);
                iv2.setVisibility(VISIBLE);
                iv3.setVisibility(VISIBLE);
                iv4.setVisibility(VISIBLE);
                iv5.setVisibility(GONE);
                break;
            case 3:
                iv1.setVisibility(VISIBLE);
                iv2.setVisibility(VISIBLE);
                iv3.setVisibility(VISIBLE);
                iv4.setVisibility(GONE);
                iv5.setVisibility(GONE);
                break;
            case 2:
                iv1.setVisibility(VISIBLE);
                iv2.setVisibility(VISIBLE);
                iv3.setVisibility(GONE);
                iv4.setVisibility(GONE);
                iv5.setVisibility(GONE);
                break;
            case 1:
                iv1.setVisibility(VISIBLE);
                iv2.setVisibility(GONE);
                iv3.setVisibility(GONE);
                iv4.setVisibility(GONE);
                iv5.setVisibility(GONE);
                break;
        }
        this.postInvalidate();
    }

}
