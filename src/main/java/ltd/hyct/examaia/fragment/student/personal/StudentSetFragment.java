/*
 * Runs the student settings screen: it opens the about page, shows and clears the local caches,
 * and logs the user out. Logout asks for confirmation, then wipes every stored preference, closes
 * the activities tracked by ActivityUtil, and starts LoginActivity as a new task from the
 * application context.
 */
package ltd.hyct.examaia.fragment.student.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ltd.hyct.examaia.App;
import ltd.hyct.examaia.activity.LoginActivity;
import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.file.FileManager;
import ltd.hyct.examaia.file.ZipFileManager;
import ltd.hyct.examaia.fragment.AboutUsFragment;
import ltd.hyct.examaia.util.ActivityUtil;
import ltd.hyct.examaia.util.FileUtil;
import ltd.hyct.examaia.util.SharePUtils;
import ltd.hyct.examaia.weiget.ColorLinearLayout;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.ityll.pianopre_school_education.R;

public class StudentSetFragment extends BaseFragment {
    private ImageView ivBack;

    private TextView tvTitle;

    private ColorLinearLayout llAboutUs;

    private ColorLinearLayout llReward;

    private ColorLinearLayout llClearCache;

    private TextView tvCacheSize;

    private ColorTextView tvExit;

    public static StudentSetFragment newInstance() {
        Bundle bundle = new Bundle();
        StudentSetFragment fragment = new StudentSetFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_student_set;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        llAboutUs = findViewById(R.id.ll_about_us);
        llReward = findViewById(R.id.ll_reward);
        llClearCache = findViewById(R.id.ll_clear_cache);
        tvCacheSize = findViewById(R.id.tv_cache_size);
        tvExit = findViewById(R.id.tv_exit);
        ivBack.setOnClickListener(v -> {
            getHostActivity().finish();
        });
        tvExit.setOnClickListener(v -> {
            showCommonConfirDialog(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissConfirDialog();
                    // Clears every key in the shared preferences file, not only the user keys;
                    // apply writes asynchronously.
                    SharePUtils.getInstence().settings.edit().clear().apply();
                    ActivityUtil.getInstance().clearActivitys();
                    Intent intent = new Intent(App.getINSTANCE(), LoginActivity.class);
                    // NEW_TASK is needed because the activity is started from the application
                    // context, not from an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getINSTANCE().startActivity(intent);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissConfirDialog();
                }
            }, null, null, "确定退出当前账号吗？", null, null, true);
        });


        llAboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentHolderActivity.startFragmentInNewActivity(
                        getHostActivity(),
                        AboutUsFragment.newInstance()
                );
            }
        });
        //清除缓存
        llClearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears both the zip cache and the FileManager cache, then sets the label to "0M"
                // instead of measuring again.
                ZipFileManager.getInstance().clearCache();
                FileManager.clearCache();
                toast("缓存清理成功!");
                tvCacheSize.setText("0M");
            }
        });

        // The size shown when the screen opens comes from ZipFileManager alone; the FileManager
        // cache cleared below is not counted.
        tvCacheSize.setText(FileUtil.formatFileSize(ZipFileManager.getInstance().getCacheSize()));
    }
}
