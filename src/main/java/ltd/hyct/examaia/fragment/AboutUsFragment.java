/*
 * Shows the installed version name and opens the user agreement or the privacy policy page in
 * MyWebActivity. Each page URL is built from a base URL plus a file name.
 */
package ltd.hyct.examaia.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ltd.hyct.examaia.activity.MyWebActivity;
import ltd.hyct.examaia.core.BaseFragment;
import ltd.ityll.pianopre_school_education.R;

/**
 * 关于我们：当前版本号，用户协议与隐私条款（与登录页协议弹窗的链接相同）。
 */
public class AboutUsFragment extends BaseFragment {

    // 协议页面所在地址，可由系统属性 examaia.web_url 指定（替身后台启动时设为本机）
    private static final String WEB_URL = "http://203.0.113.1/";

    public static AboutUsFragment newInstance() {
        Bundle bundle = new Bundle();
        AboutUsFragment fragment = new AboutUsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_about_us;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView ivBack = findViewById(R.id.iv_back);
        TextView tvVersion = findViewById(R.id.tv_about_us_version);
        LinearLayout llAgreement = findViewById(R.id.ll_about_us_agreement);
        LinearLayout llPrivacy = findViewById(R.id.ll_about_us_privacy);

        // Back closes the host activity, not just this fragment.
        ivBack.setOnClickListener(v -> getHostActivity().finish());
        // If the package lookup fails, the version text is left as the layout set it.
        try {
            tvVersion.setText("当前版本 V" + getHostActivity().getPackageManager()
                    .getPackageInfo(getHostActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The system property, when set, replaces the default base. It is read once per view
        // creation and must end in "/", because page names are appended to it directly.
        String webUrl = System.getProperty("examaia.web_url", WEB_URL);
        llAgreement.setOnClickListener(v -> openWeb("用户协议", webUrl + "useragreement.html"));
        llPrivacy.setOnClickListener(v -> openWeb("隐私条款", webUrl + "privacypolicy.html"));
    }

    /**
     * The title and URL reach MyWebActivity as extras built by initParam.
     */
    private void openWeb(String title, String url) {
        Intent intent = new Intent(getHostActivity(), MyWebActivity.class);
        intent.putExtras(MyWebActivity.initParam(title, url));
        startActivity(intent);
    }
}
