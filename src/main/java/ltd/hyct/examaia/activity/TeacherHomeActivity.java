/*
 * Teacher home screen with three tabs (class, help, mine), each backed by a fragment. All three
 * fragments stay added in one container and are switched by hiding and showing them. onCreate
 * reuses the fragments the FragmentManager restored by tag, or adds fresh ones, then selects the
 * tab that was visible. Each time the screen starts it fetches the count of untreated help
 * requests and shows it as a badge on the help tab.
 */
package ltd.hyct.examaia.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import ltd.hyct.examaia.core.BaseActivity;
import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.fragment.teacher.TeacherHomeClassFragment;
import ltd.hyct.examaia.fragment.teacher.TeacherHomeHelpFragment;
import ltd.hyct.examaia.fragment.teacher.TeacherHomeMineFragment;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.ityll.pianopre_school_education.R;

public class TeacherHomeActivity extends BaseActivity {

    private TextView tvClass;
    private RelativeLayout rlHelp;
    private TextView tvHelp;
    private TextView tvHelpNum;
    private TextView tvMine;
    /**
     * Index of the visible tab, matching positions in mFragments, TAGS and the tab views in
     * showTab; -1 forces showTab to redraw.
     */
    private int current = 0;//当前选中页卡
    private BaseFragment[] mFragments = new BaseFragment[3];
    /**
     * Tags used to find the restored fragments after recreation; their order matches mFragments.
     */
    private static final String[] TAGS = {"TeacherHomeClassFragment", "TeacherHomeHelpFragment", "TeacherHomeMineFragment"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tvClass = findViewById(R.id.tv_teacher_home_class);
        rlHelp = findViewById(R.id.rl_teacher_home_help);
        tvHelp = findViewById(R.id.tv_teacher_home_help);
        tvHelpNum = findViewById(R.id.tv_teacher_home_help_num);
        tvMine = findViewById(R.id.tv_teacher_home_mine);

        // After recreation, the restored fragment that is not hidden decides the tab; if none is
        // visible, it stays 0.
        int shown = 0;
        if (savedInstanceState != null) {
            for (int i = 0; i < TAGS.length; i++) {
                mFragments[i] = (BaseFragment) getSupportFragmentManager().findFragmentByTag(TAGS[i]);
                if (mFragments[i] != null && !mFragments[i].isHidden()) shown = i;
            }
        }
        // On first launch, or if any tag was not restored, all three fragments are created and
        // added with only the class tab visible.
        if (mFragments[0] == null || mFragments[1] == null || mFragments[2] == null) {
            mFragments[0] = new TeacherHomeClassFragment();
            mFragments[1] = new TeacherHomeHelpFragment();
            mFragments[2] = new TeacherHomeMineFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.holder, mFragments[0], TAGS[0])
                    .add(R.id.holder, mFragments[1], TAGS[1])
                    .add(R.id.holder, mFragments[2], TAGS[2])
                    .hide(mFragments[1])
                    .hide(mFragments[2])
                    .commit();
        }
        // Resetting current stops showTab from returning early, so it applies both the fragment
        // visibility and the tab styling.
        if (shown != current) {
            current = -1;
            showTab(shown);
        }
        tvClass.setOnClickListener(view -> showTab(0));
        rlHelp.setOnClickListener(view -> showTab(1));
        tvMine.setOnClickListener(view -> showTab(2));

        initUpdateDailog();
        checkVersion();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_teacher_home;
    }

    @Override
    public void onStart() {
        super.onStart();
        // 每次回到首页刷新未处理的求助数量
        loadUntreatedNum();
    }

    /**
     * Shows the fragment at index and hides the other two in one transaction, then bolds and
     * colours the matching tab label. Asking for the current index again does nothing.
     */
    private void showTab(int index) {
        if (current == index) return;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The help tab is styled through its text view, while its clicks go to the surrounding
        // layout rlHelp.
        TextView[] tabs = {tvClass, tvHelp, tvMine};
        for (int i = 0; i < mFragments.length; i++) {
            if (i == index) {
                transaction.show(mFragments[i]);
            } else {
                transaction.hide(mFragments[i]);
            }
            tabs[i].setTypeface(Typeface.defaultFromStyle(i == index ? Typeface.BOLD : Typeface.NORMAL));
            tabs[i].setTextColor(Color.parseColor(i == index ? "#FF8A3D" : "#999999"));
        }
        transaction.commit();
        current = index;
    }

    private void loadUntreatedNum() {
        HttpRequestUtil.mRequestInterface.queryUntreatedNum().enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String body) {
                int num = 0;
                if (!isError) {
                    try {
                        // The body is parsed as a number and truncated, so "3.0" gives 3; an error
                        // or an unparseable body leaves num at 0.
                        num = (int) Double.parseDouble(body);
                    } catch (Exception e) {
                    }
                }
                // Zero hides the badge; counts above 99 are capped, so 120 shows as "99+".
                if (num == 0) {
                    tvHelpNum.setVisibility(View.GONE);
                } else {
                    tvHelpNum.setVisibility(View.VISIBLE);
                    tvHelpNum.setText(num > 99 ? "99+" : num + "");
                }
            }
        });
    }
}
