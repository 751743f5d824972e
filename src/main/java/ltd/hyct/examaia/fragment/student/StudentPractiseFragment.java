/*
 * Hosts a song's practice screen: an edition title, a gift animation, an optional video button,
 * and a three-tab ViewPager driven by a MagicIndicator. The four arguments are read in
 * onViewCreated. songId, edition and song go to two StudentSelfQuestionListFragment tabs that
 * differ only in their mode string, and the third tab is StudentPra3Fragment. titles and fragments
 * must keep the same length and order: the navigator counts titles, the pager counts fragments,
 * and a title click selects the page at the same index. The animation is paused in onStop and
 * resumed in onStart.
 */
package ltd.hyct.examaia.fragment.student;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.List;

import ltd.hyct.examaia.activity.VideoPlayActivity;
import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.enums.SongEditionEnum;
import ltd.hyct.examaia.fragment.student.exercise.self.StudentSelfQuestionListFragment;
import ltd.hyct.examaia.util.UIUtils;
import ltd.ityll.pianopre_school_education.R;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

//课堂训练
public class StudentPractiseFragment  extends BaseFragment {
    /**
     * Packs songId, edition, song and videoUrl under DATA1 to DATA4, the keys onViewCreated reads.
     */
    public static StudentPractiseFragment newInstance(String songId,String edition,String song,String videoUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("DATA1",songId);
        bundle.putString("DATA2",edition);
        bundle.putString("DATA3",song);
        bundle.putString("DATA4",videoUrl);
        StudentPractiseFragment fragment = new StudentPractiseFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    private ImageView ivBack;
    private TextView tvTitle;
    private MagicIndicator indicator;
    private String songId;
    private String edition;
    private String song;
    private ViewPager viewpager;
    private RelativeLayout rlAnni;
    private TextView tvComment;
    private LottieAnimationView ltGift;
    private String[] titles = new String[]{"识 谱","演 奏","编 创"};
    /**
     * Filled once in onViewCreated with three pages, which match titles by index.
     */
    private List<BaseFragment> fragments = new ArrayList<>(3);
    private String videoUrl;
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        songId = getArguments().getString("DATA1");
        edition = getArguments().getString("DATA2");
        song = getArguments().getString("DATA3");
        videoUrl = getArguments().getString("DATA4");
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        indicator = findViewById(R.id.indicator);
        viewpager = findViewById(R.id.viewpager);
        rlAnni = findViewById(R.id.rl_anni);
        tvComment = findViewById(R.id.tv_comment);
        ltGift = findViewById(R.id.lt_gift);

        ivBack.setOnClickListener(view1 -> {
            getHostActivity().finish();
        });
        // The title shows the edition's display name from SongEditionEnum.
        tvTitle.setText(SongEditionEnum.getMapValueByKey(edition));

        ltGift.playAnimation();

        // With no video URL the button is made INVISIBLE rather than GONE, so it keeps its space
        // in the layout.
        rlAnni.setVisibility(TextUtils.isEmpty(videoUrl)?View.INVISIBLE:View.VISIBLE);

        rlAnni.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the video player with a fixed caption and the URL passed in.
                if(!TextUtils.isEmpty(videoUrl)) {
                    VideoPlayActivity.startMySlef("动画演示", videoUrl, null, getHostActivity());
                }

            }
        });

        indicator = findViewById(R.id.indicator);
        viewpager = findViewById(R.id.viewpager);

        // Tab 0 uses mode "reading_music" and tab 1 uses "recite", both for the same song.
        fragments.add(StudentSelfQuestionListFragment.newInstance(songId,edition,song,"reading_music"));
        fragments.add(StudentSelfQuestionListFragment.newInstance(songId,edition,song,"recite"));
        fragments.add(StudentPra3Fragment.newInstance());
        // The child fragment manager ties the tab fragments to this fragment.
        viewpager.setAdapter(new MyAdapter(getChildFragmentManager()));
        CommonNavigator commonNavigator = new CommonNavigator(getHostActivity());
        commonNavigator.setSkimOver(true);
        // Adjust mode shares the indicator's width among the three titles.
        commonNavigator.setAdjustMode(true);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, int index) {
                SimplePagerTitleView pagerTitleView = new SimplePagerTitleView(context);
                // The size comes from getDimensionPixelSize in pixels, so it is applied with
                // COMPLEX_UNIT_PX.
                pagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(com.chad.library.R.dimen.sp_16));
                pagerTitleView.setNormalColor(Color.parseColor("#2C1C01"));
                pagerTitleView.setSelectedColor(Color.parseColor("#2C1C01"));
                pagerTitleView.setText(titles[index]);
                pagerTitleView.setBackgroundColor(getResources().getColor(com.uuzuche.lib_zxing.R.color.transparent));

                // Each of the three tabs gets its own icon above the text; any other index gets
                // none.
                if(index == 0){
                    pagerTitleView.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.mipmap.ic_student_shipu),null,null);
                }else if(index == 1){
                    pagerTitleView.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.mipmap.ic_student_yanzou),null,null);
                }else if(index == 2){
                    pagerTitleView.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.mipmap.ic_student_bianchuang),null,null);
                }

                pagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicking a title moves the pager to the same index.
                        viewpager.setCurrentItem(index);
                    }
                });
                return pagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator linePagerIndicator = new LinePagerIndicator(context);
                // MODE_EXACTLY draws the underline at the fixed 20 dp set below instead of the
                // title's width.
                linePagerIndicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                linePagerIndicator.setLineWidth(UIUtils.dip2px(getHostActivity(), 20));
                linePagerIndicator.setColors(Color.parseColor("#5AC5EB"));
                return linePagerIndicator;
            }
        });

        indicator.setNavigator(commonNavigator);
        // Binding forwards the pager's scroll and page-selection events to the indicator, keeping
        // it in step with swipes.
        ViewPagerHelper.bind(indicator, viewpager);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Resumes the gift animation that onStop paused.
        ltGift.resumeAnimation();
    }

    @Override
    public void onStop() {
        super.onStop();
        ltGift.pauseAnimation();
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_student_practise;
    }


    /**
     * getItem hands out the instances already built in fragments rather than creating new ones, so
     * the page count follows fragments.size().
     */
    private class MyAdapter extends FragmentStatePagerAdapter {

        public MyAdapter(FragmentManager fm){
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
