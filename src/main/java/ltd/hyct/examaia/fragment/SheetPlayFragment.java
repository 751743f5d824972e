/*
 * newInstance stores the page, the precount ranges and the target size in arguments and also reads
 * them at once, so setDur works before the fragment is attached. onCreate reads them again when
 * the fragment was made without newInstance. onViewCreated decodes the page image, downsampled
 * towards the target size, and records its original pixel size. setDur finds the beat under the
 * play position and, only when that beat changes, passes its rectangle to mark. mark stores the
 * rectangle and redraws it through showMarks as overlay drawables, using the same centred fit as
 * the image.
 */
package ltd.hyct.examaia.fragment;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.EventTag;
import ltd.hyct.examaia.core.MyEvent;
import ltd.hyct.examaia.xmldata.BeatBean;
import ltd.hyct.examaia.xmldata.MusicDatabean;
import ltd.hyct.examaia.xmldata.PrecountBean;
import ltd.ityll.pianopre_school_education.R;

/**
 * 一页乐谱：页面图片按给定的宽高等比缩放居中显示，setDur 给出的时间所在的拍子用色块标出。
 * 拍子的坐标是原图像素。预备拍（序号落在 PrecountBean 的 startBeat~endBeat 内）用黄色标出，其余拍子用橙红色。
 * 点击页面发出 EventStudentPlayClick。
 */
public class SheetPlayFragment extends BaseFragment {

    protected static final int COLOR_BEAT = Color.parseColor("#66FF5722");
    private static final int COLOR_PRECOUNT = Color.parseColor("#80FFD600");

    private MusicDatabean.PageInfo pageInfo;
    private ArrayList<PrecountBean> precountBeans;
    /**
     * The beat currently marked, compared by reference, so repeated setDur calls within one beat
     * do not redraw.
     */
    private BeatBean currentBeat;

    protected String pagePath;
    protected int width;
    protected int height;
    private ImageView ivSheet;
    /**
     * Original image size from the bounds-only decode. It stays 0 or less until then, or if
     * decoding fails, and that suppresses all marks.
     */
    private int originalW;
    private int originalH;
    /**
     * The last rectangles passed to mark, in original pixels, kept so showMarks can redraw them
     * after layout.
     */
    private List<RectF> marks = new ArrayList<>();
    private int markColor;

    public static SheetPlayFragment newInstance(MusicDatabean.PageInfo pageInfo, ArrayList<PrecountBean> precountBeans, int width, int height) {
        Bundle args = new Bundle();
        args.putSerializable(DATA1, pageInfo);
        args.putSerializable(DATA2, precountBeans);
        args.putInt(DATA3, width);
        args.putInt(DATA4, height);
        SheetPlayFragment fragment = new SheetPlayFragment();
        fragment.setArguments(args);
        // Reading the arguments here as well fills the fields at once, before onCreate runs.
        fragment.readArguments(args);
        return fragment;
    }

    protected void readArguments(Bundle args) {
        pageInfo = (MusicDatabean.PageInfo) args.getSerializable(DATA1);
        precountBeans = (ArrayList<PrecountBean>) args.getSerializable(DATA2);
        pagePath = pageInfo.path;
        width = args.getInt(DATA3);
        height = args.getInt(DATA4);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pagePath is null only when the fragment was constructed without newInstance, such as
        // when the system recreates it.
        if (pagePath == null) {
            readArguments(getArguments());
        }
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_sheet_play;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ivSheet = findViewById(R.id.iv_sheet_play);
        view.setOnClickListener(v -> EventBus.getDefault().post(new MyEvent(EventTag.EventStudentPlayClick)));

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pagePath, options);
        originalW = options.outWidth;
        originalH = options.outHeight;
        // 按显示大小降采样，避免整页大图占用过多内存
        int sample = 1;
        // Doubles while half the current sample still covers the target. For 2400x3200 into
        // 600x800 it goes 1 → 2 → 4 and stops at 4, since 2400/8 = 300 < 600. With no target size
        // it stays 1.
        while (width > 0 && height > 0 && originalW / (sample * 2) >= width && originalH / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        ivSheet.setImageBitmap(BitmapFactory.decodeFile(pagePath, options));
        // Posted so showMarks runs after layout, when the view has its real size.
        ivSheet.post(this::showMarks);
    }

    /**
     * dur 为播放位置（毫秒），-1 清除标记。返回该时间是否落在本页。
     */
    public boolean setDur(long dur) {
        BeatBean beat = null;
        if (dur >= 0) {
            for (BeatBean bean : pageInfo.beatBeans) {
                // The interval is half-open, so a time equal to endTime belongs to the next beat.
                if (dur >= bean.startTime && dur < bean.endTime) {
                    beat = bean;
                    break;
                }
            }
        }
        if (beat != currentBeat) {
            currentBeat = beat;
            List<RectF> rects = new ArrayList<>();
            if (beat != null) {
                rects.add(new RectF(beat.x, beat.y, beat.x + beat.width, beat.y + beat.height));
            }
            // With no beat the list is empty, which clears the marks.
            mark(rects, beat != null && isPrecount(beat) ? COLOR_PRECOUNT : COLOR_BEAT);
        }
        return beat != null;
    }

    private boolean isPrecount(BeatBean beat) {
        if (precountBeans == null) return false;
        for (PrecountBean precountBean : precountBeans) {
            // Beat sequence numbers match inclusively at both ends of a precount range.
            if (beat.sn >= precountBean.startBeat && beat.sn <= precountBean.endBeat) {
                return true;
            }
        }
        return false;
    }

    /**
     * 以原图像素给出的区域，换算到缩放后的页面上画出色块。
     */
    protected void mark(List<RectF> rects, int color) {
        // Before the view exists this only stores the marks; the showMarks posted in onViewCreated
        // draws them later.
        marks = rects;
        markColor = color;
        showMarks();
    }

    private void showMarks() {
        if (ivSheet == null || originalW <= 0 || originalH <= 0) return;
        ivSheet.getOverlay().clear();
        // Falls back to the requested size while the view is not yet measured.
        int w = ivSheet.getWidth() > 0 ? ivSheet.getWidth() : width;
        int h = ivSheet.getHeight() > 0 ? ivSheet.getHeight() : height;
        // Centred aspect fit. An original of 1200x1600 in a 600x900 view gives scale min(0.5,
        // 0.5625) = 0.5, dx 0 and dy 50. A beat at (100,200)-(300,260) is then drawn at
        // (50,150)-(150,180).
        float scale = Math.min((float) w / originalW, (float) h / originalH);
        float dx = (w - originalW * scale) / 2;
        float dy = (h - originalH * scale) / 2;
        for (RectF rect : marks) {
            ColorDrawable drawable = new ColorDrawable(markColor);
            drawable.setBounds((int) (dx + rect.left * scale), (int) (dy + rect.top * scale),
                    (int) (dx + rect.right * scale), (int) (dy + rect.bottom * scale));
            ivSheet.getOverlay().add(drawable);
        }
    }
}
