/*
 * Hosts the student home screen as two tabs, a home fragment and a practice fragment. Both
 * fragments sit in one container and are switched with show and hide, so neither is recreated on a
 * switch. After recreation the fragments are found again by tag, and the current tab is restored
 * from whether the practice fragment is hidden. Every onStart sends users without the stored VIP
 * flag to VipProductActivity. For VIP users, onCreate sets up the update dialog and version check
 * and asks for VIP details, showing an expiry notice when 30 or fewer days remain.
 */
package ltd.hyct.examaia.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ltd.hyct.examaia.core.BaseActivity;
import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.enums.SPEnum;
import ltd.hyct.examaia.fragment.student.StudentHomeFragment;
import ltd.hyct.examaia.fragment.student.StudentPractiseFragmentNew;
import ltd.hyct.examaia.moudle.result.ResultPayUserDetail;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtils;
import ltd.hyct.examaia.util.SharePUtils;
import ltd.hyct.examaia.util.TimeUtils;
import ltd.hyct.examaia.util.UIUtils;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.ityll.pianopre_school_education.R;

public class StudentHomeActivity extends BaseActivity {

    private FrameLayout holder;
    private ImageView ivClass;
    private TextView tvClass;
    private ImageView ivReadOver;
    private TextView tvReadOver;
    private LinearLayout llClass;
    private LinearLayout llReadOver;
    private long TOUCH_TIME = 0;
    private static final long WAIT_TIME = 2000L;
    private int current = 0;//当前选中页卡
    /**
     * Index 0 holds the home fragment and index 1 the practice fragment, matching FIRST and
     * SECOND.
     */
    private BaseFragment[] mFragments = new BaseFragment[2];
    private static final int FIRST = 0;
    private static final int SECOND = 1;
    private static final int THIRD = 2;
    private static final int FOUR = 3;
    private static final int FIVE = 4;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        holder = findViewById(R.id.holder);
        llClass = findViewById(R.id.ll_class);
        ivClass = findViewById(R.id.iv_class);
        tvClass = findViewById(R.id.tv_class);
        llReadOver = findViewById(R.id.ll_read_over);
        ivReadOver = findViewById(R.id.iv_read_over);
        tvReadOver = findViewById(R.id.tv_read_over);

        if (savedInstanceState != null) {
            // These tags must match the ones used in the add calls below, including the literal
            // "StudentPractiseFragment" for StudentPractiseFragmentNew.
            mFragments[0] = (BaseFragment) getSupportFragmentManager().findFragmentByTag(StudentHomeFragment.class.getSimpleName());
            mFragments[1] = (BaseFragment) getSupportFragmentManager().findFragmentByTag("StudentPractiseFragment");
        }
        // If either fragment is missing, both are created fresh with practice hidden, and current
        // stays FIRST.
        if (mFragments[0] == null || mFragments[1] == null) {
            mFragments[0] = StudentHomeFragment.newInstance();
            mFragments[1] = StudentPractiseFragmentNew.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.holder, mFragments[0], StudentHomeFragment.class.getSimpleName())
                    .add(R.id.holder, mFragments[1], "StudentPractiseFragment")
                    .hide(mFragments[1])
                    .commit();
        } else if (!mFragments[1].isHidden()) {
            // The restored state had practice visible, so the tab index is set to match.
            current = SECOND;
        }
        llClass.setOnClickListener(view -> {
            // Tapping the tab that is already current does nothing and commits no transaction.
            if (current == FIRST) return;
            getSupportFragmentManager().beginTransaction()
                    .show(mFragments[0])
                    .hide(mFragments[1])
                    .commit();
            current = FIRST;
            ivClass.setImageResource(R.mipmap.ic_student_home_check);
            ivReadOver.setImageResource(R.mipmap.ic_student_pra_un);
            tvClass.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            tvReadOver.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        });
        llReadOver.setOnClickListener(view -> {
            if (current == SECOND) return;
            getSupportFragmentManager().beginTransaction()
                    .show(mFragments[1])
                    .hide(mFragments[0])
                    .commit();
            current = SECOND;
            ivClass.setImageResource(R.mipmap.ic_student_home_un);
            ivReadOver.setImageResource(R.mipmap.ic_student_pra_check);
            tvClass.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            tvReadOver.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        });
        // The update dialog, version check and VIP expiry request run only when the stored VIP
        // flag is true.
        if (SharePUtils.getInstence().getBooleanData(SPEnum.USER_VIP,false)){
            initUpdateDailog();
            checkVersion();
            loadVipInfo();
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_student_home;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every return to this screen, so the purchase screen opens again each time while
        // the stored flag stays false.
        if (!SharePUtils.getInstence().getBooleanData(SPEnum.USER_VIP,false)){
            startActivity(new Intent(this,VipProductActivity.class));
        }
    }

    //检测是否会员到期
    private void loadVipInfo() {
        HttpRequestUtil.mRequestInterface.userVipDetail().enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String body) {
                if (!isError) {
                    try {
                        // A parse failure is swallowed by the empty catch, so no dialog is shown.
                        ResultPayUserDetail userDetail = GsonUtils.gson.fromJson(body, ResultPayUserDetail.class);
                        // The threshold is inclusive: 30 days shows the notice, 31 does not, and
                        // zero or negative values also show it.
                        if (userDetail.getDays() <= 30) {
                            showVipDialog(userDetail);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Created on first use and then reused; the listeners and expiry text are set again on each
     * show.
     */
    protected Dialog vipDialog;
    public void showVipDialog(ResultPayUserDetail userDetail) {
        if (vipDialog == null) {
            vipDialog = new Dialog(getHostActivity(), R.style.animateDialog);
            ViewGroup mainView = (ViewGroup) LayoutInflater.from(getHostActivity()).inflate(R.layout.dialog_student_vip_notice, null);
            vipDialog.setContentView(mainView);
        }
        ImageView ivNotice = vipDialog.findViewById(R.id.iv_dialog_student_vip_notice);
        TextView tvNotice = vipDialog.findViewById(R.id.tv_dialog_student_vip_notice);
        ColorTextView ctvNotice = vipDialog.findViewById(R.id.ctv_dialog_student_vip_notice);
        vipDialog.setCancelable(true);
        vipDialog.setCanceledOnTouchOutside(true);
        // The end time is parsed and reformatted as a Chinese date, then wrapped in full-width
        // parentheses followed by 到期.
        tvNotice.setText("（"+ TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(userDetail.getEndTime()),"yyyy年MM月dd号")+"到期）");
        // Closes the notice and opens the VIP purchase screen.
        ctvNotice.setOnClickListener(v -> {
            vipDialog.dismiss();
            startActivity(new Intent(this, VipProductActivity.class));
        });
        ivNotice.setOnClickListener(v -> vipDialog.dismiss());
        Window window = vipDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        Display display = window.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = window.getAttributes();

        // Width is the display width minus UIUtils.dip2px(…, 40); for example, if that returns 120
        // on a 1080-pixel display, the dialog is 960 wide.
        layoutParams.width = display.getWidth() - UIUtils.dip2px(getHostActivity(), 40);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        vipDialog.show();
    }

}
