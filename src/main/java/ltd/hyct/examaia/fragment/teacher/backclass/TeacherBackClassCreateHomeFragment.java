/*
 * Hosts two tabbed pages for one student, with a header showing the student's name and portrait.
 * onViewCreated finds the views, reads the arguments and calls initView. initView builds
 * TeacherBackClassCreateExerFragment and TeacherBackClassCreateBookFragment with the same class,
 * class hour and student arguments and puts them in a ViewPager. It then binds a MagicIndicator
 * tab bar to that pager. The host activity closes when the back icon is tapped or when a
 * TeacherBackClassWholeSongEvent arrives.
 */
package ltd.hyct.examaia.fragment.teacher.backclass;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.shehuan.niv.NiceImageView;

import java.util.ArrayList;
import java.util.List;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.moudle.event.TeacherBackClassWholeSongEvent;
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

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TeacherBackClassCreateHomeFragment extends BaseFragment {
    private ImageView iv_fragment_teacher_back_class_create_back;
    private NiceImageView niv_fragment_teacher_back_class_create_portrait;
    private TextView tv_fragment_teacher_back_class_create_name;
    private MagicIndicator indicator_fragment_teacher_back_class_create;
    private ViewPager viewpager_fragment_teacher_back_class_create;
    /**
     * Tab titles by index; the navigator counts titles while the pager counts fragments, so both
     * must hold two entries in the same order (0 is the exercise page, 1 the book page).
     */
    private String[] titles = new String[]{"上次布置", "  自    选  "};
    private List<BaseFragment> fragments = new ArrayList<>(2);

    /**
     * Runs on the main thread and closes the whole host activity whenever a
     * TeacherBackClassWholeSongEvent is delivered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainThreadEvent(TeacherBackClassWholeSongEvent event) {
        getHostActivity().finish();
    }

    private String studentId ;
    private String studentName ;
    private String studentImg ;
    private String classId ;
    private String classHourId;

    /**
     * Packs the five values under fixed Bundle keys that getParam reads back, so the keys must
     * match in both places.
     */
    public static TeacherBackClassCreateHomeFragment newInstance(String classId, String classHourId,
                        String studentId, String studentName, String studentImg) {

        Bundle bundle = new Bundle();
        bundle.putString("studentId", studentId);
        bundle.putString("studentName", studentName);
        bundle.putString("studentImg", studentImg);
        bundle.putString("classId", classId);
        bundle.putString("classHourId", classHourId);

        TeacherBackClassCreateHomeFragment fragment = new TeacherBackClassCreateHomeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void getParam() {
        studentId = getArguments().getString("studentId");
        studentName = getArguments().getString("studentName");
        studentImg = getArguments().getString("studentImg");
        classId = getArguments().getString("classId");
        classHourId = getArguments().getString("classHourId");
    }


    /**
     * Views are found before arguments are read, and both must happen before initView, which uses
     * the views and the student values.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
        getParam();
        initView();
    }

    private void findView() {
        iv_fragment_teacher_back_class_create_back = findViewById(R.id.iv_fragment_teacher_back_class_create_back);
        niv_fragment_teacher_back_class_create_portrait = findViewById(R.id.niv_fragment_teacher_back_class_create_portrait);
        tv_fragment_teacher_back_class_create_name = findViewById(R.id.tv_fragment_teacher_back_class_create_name);
        indicator_fragment_teacher_back_class_create = findViewById(R.id.indicator_fragment_teacher_back_class_create);
        viewpager_fragment_teacher_back_class_create = findViewById(R.id.viewpager_fragment_teacher_back_class_create);
    }

    private void initView() {
        iv_fragment_teacher_back_class_create_back.setOnClickListener(v -> {
            getHostActivity().finish();
        });

        tv_fragment_teacher_back_class_create_name.setText(studentName);
        teacherLoadStuHeadImg(studentImg, niv_fragment_teacher_back_class_create_portrait);

        // Both pages get the same class, class hour and student values, and their order in the
        // list decides which tab shows them.
        TeacherBackClassCreateExerFragment exerFragment = TeacherBackClassCreateExerFragment.newInstance(classId, classHourId,
                studentId, studentName, studentImg);
        fragments.add(exerFragment);
        TeacherBackClassCreateBookFragment bookFragment = TeacherBackClassCreateBookFragment.newInstance(classId, classHourId,
                studentId, studentName, studentImg);
        fragments.add(bookFragment);

        // Uses the child fragment manager so the pages are nested inside this fragment.
        viewpager_fragment_teacher_back_class_create.setAdapter(new MyAdapter(getChildFragmentManager()));

        CommonNavigator commonNavigator = new CommonNavigator(getHostActivity());
        // Adjust mode lays the titles out to fill the bar instead of scrolling.
        commonNavigator.setSkimOver(true);
        commonNavigator.setAdjustMode(true);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, int index) {
                SimplePagerTitleView simplePagerTitleView = new SimplePagerTitleView(context);
                // The size comes from a dimension resource already in pixels, so the unit is
                // COMPLEX_UNIT_PX.
                simplePagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(com.chad.library.R.dimen.sp_16));
                // Normal and selected colours are the same, so the selected tab is marked only by
                // the line indicator.
                simplePagerTitleView.setNormalColor(Color.parseColor("#2C1C01"));
                simplePagerTitleView.setSelectedColor(Color.parseColor("#2C1C01"));
                simplePagerTitleView.setText(titles[index]);
                simplePagerTitleView.setBackgroundColor(getResources().getColor(com.uuzuche.lib_zxing.R.color.transparent));
                // Each tab gets its own icon drawn above the text; only indexes 0 and 1 have one.
                if (index == 0) {
                    simplePagerTitleView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.ic_student_pra1), null, null);
                }else if (index == 1) {
                    simplePagerTitleView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.mipmap.ic_student_pra2), null, null);
                }
                // Tapping a title switches the pager to that tab; the index is captured per title
                // view.
                simplePagerTitleView.setOnClickListener(view -> {
                    viewpager_fragment_teacher_back_class_create.setCurrentItem(index);
                });
                return simplePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator linePagerIndicator = new LinePagerIndicator(context);
                // MODE_EXACTLY draws the line at the fixed width set below, 20dp turned into
                // pixels with dip2px, whatever the title width.
                linePagerIndicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                linePagerIndicator.setLineWidth(UIUtils.dip2px(getHostActivity(), 20));
                linePagerIndicator.setColors(Color.parseColor("#5AC5EB"));
                return linePagerIndicator;
            }
        });
        indicator_fragment_teacher_back_class_create.setNavigator(commonNavigator);
        // Links the indicator to the pager so swipes and page changes move the line and selection.
        ViewPagerHelper.bind(indicator_fragment_teacher_back_class_create, viewpager_fragment_teacher_back_class_create);
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_teacher_back_class_create_home;
    }

    /**
     * Returns the instances already built in initView instead of creating pages on demand.
     */
    private class MyAdapter extends FragmentStatePagerAdapter {

        public MyAdapter(FragmentManager fm) {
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
