/*
 * Base activity that styles the status and navigation bars, locks portrait orientation and sets
 * the layout a subclass returns from getContentView. From onCreate until onDestroy each instance
 * is also tied to a network-change receiver, the default EventBus and ActivityUtil's activity
 * list. Shared helpers cover toasts, the soft keyboard, a reused loading dialog and one reused
 * confirmation dialog with two styles. The update flow runs checkVersion, which fetches version
 * info and may offer an install dialog. Its update button goes through setInstallPermission to
 * install, which downloads the package and posts progress to mHandler for the dialog built by
 * initUpdateDailog.
 */
package ltd.hyct.examaia.core;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;

import java.io.File;

import ltd.hyct.examaia.constant.Config;
import ltd.hyct.examaia.dialog.LoadDialog;
import ltd.hyct.examaia.dialog.ShareDialogUtils;
import ltd.hyct.examaia.file.FileManager;
import ltd.hyct.examaia.moudle.result.VersionInfoModel;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.receiver.NetworkChangeReceiver;
import ltd.hyct.examaia.util.ActivityUtil;
import ltd.hyct.examaia.util.DownLoadManagerUtils;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.OnDownLoadTaskListener;
import ltd.hyct.examaia.util.ToastUtils;
import ltd.hyct.examaia.util.UIUtils;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.ityll.pianopre_school_education.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Uses the runtime class, so each subclass logs under its own simple name.
     */
    protected String TAG = this.getClass().getSimpleName();

    public NetworkChangeReceiver networkChangeReceiver;
    private IntentFilter intentFilter;
    /**
     * Set only after registerReceiver succeeds; onDestroy checks it so unregisterReceiver is
     * called only for a receiver that was registered.
     */
    private boolean isRegistered = false;

    /**
     * Created lazily on the first showLoadingDialog call and reused afterwards.
     */
    private LoadDialog LoadingDialog;
    private ProgressBar lProgressBar;
    private TextView tv_showProgress;
    private Dialog mDialog;

    /**
     * Filled by checkVersion's response callback. install reads its download URL, so install
     * depends on a version response having been parsed first.
     */
    private VersionInfoModel mVersionInfoModel;
    /**
     * Request code for the unknown-sources settings screen; onActivityResult matches on it to
     * resume installing.
     */
    private static final int INSTALL_PERMISS_CODE = 256;

    /**
     * Shared key names available to subclasses.
     */
    protected static final String DATA1 ="DATA1";
    protected static final String DATA2 ="DATA2";
    protected static final String DATA3 ="DATA3";
    protected static final String DATA4 ="DATA4";
    protected static final String DATA5 ="DATA5";

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).statusBarDarkFont(true).navigationBarColor(R.color.white).navigationBarDarkIcon(true).init();

        /**
         * 软键盘和界面渲染
         */
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);//软件盘遮挡住
        //横竖屏设置 ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE为横屏， ActivityInfo.SCREEN_ORIENTATION_PORTRAIT为竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A subclass that returns 0 skips setContentView here and can set its content itself.
        int contentView = getContentView();
        if(contentView != 0){
            setContentView(contentView);
        }
        networkChangeReceiver = new NetworkChangeReceiver();

        // Listens for Wi-Fi state, network state and connectivity broadcasts; the receiver is
        // unregistered in onDestroy.
        intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, intentFilter);// 注册广播
        isRegistered = true;

        ActivityUtil.getInstance().addActivity(this);

        // EventBus throws if the same subscriber registers twice, so registration is guarded;
        // onMainThreadEvent supplies the @Subscribe method EventBus requires of a registered
        // class.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Returns the layout resource id for this screen, or 0 to skip setContentView in onCreate.
     */
    protected abstract int getContentView();

    protected BaseActivity getHostActivity() {
        return this;
    }


    /**
     * Created once and shared by both confirmation variants and dismissConfirDialog; later calls
     * reuse its inflated views.
     */
    protected Dialog confirmDialog;


    /**
     * Null or empty messages are ignored, so callers can pass optional text directly.
     */
    protected void toast(String msg){
        if(TextUtils.isEmpty(msg)){
            return;
        }
        ToastUtils.showToast(msg);
    }

    protected void showInput(EditText editText){
        if (editText == null) {
            return;
        }
        // Flag 0 asks for the keyboard without forcing it; a null view does nothing.
        InputMethodManager inputManager =
                (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.showSoftInput(editText, 0);
        }
    }

    /**
     * 关闭键盘
     */
    public void closeSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hiding needs a window token from the focused view, so nothing happens when no view has
        // focus.
        if (imm != null && imm.isActive() && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    // 在主线程中运行
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainThreadEvent(MyEvent eventInfo) {
        EventTag myEventTag = eventInfo.getTag();
        switch (myEventTag) {
            default:
                break;
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Every step here mirrors onCreate: it leaves EventBus, unregisters the receiver and
        // removes the activity from ActivityUtil's list.
        if (isRegistered) {
            unregisterReceiver(networkChangeReceiver);
        }
        ActivityUtil.getInstance().removeActivity(this);
    }

    public void showLoadingDialog() {
        if(LoadingDialog == null){
            LoadingDialog = new LoadDialog(this);
        }
        // A second call while the dialog is visible does nothing.
        if (LoadingDialog.isShowing()) {
            return;
        }
        // Skipped once the activity is finishing, because a dialog window attached to a finishing
        // activity can fail to show.
        if (!isFinishing()) {
            LoadingDialog.show();
        }
    }

    public void dismissLoadingDialog() {
        // Exceptions from dismiss are caught and printed, so this can be called during teardown
        // without crashing the caller.
        try {
            if (LoadingDialog != null && LoadingDialog.isShowing()) {
                LoadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    protected void dismissConfirDialog(){
        if(confirmDialog != null && confirmDialog.isShowing()){
            confirmDialog.dismiss();
        }
    }


    /**
     * -------------------------------
     * 老师端的确认提示
     * -------------------------------
     */
    public void showTeacherCommonConfirDialog(View.OnClickListener listener, View.OnClickListener listenertwo, DialogInterface.OnDismissListener dismissListener, String title, String description, String yes, String no, boolean isCanCel) {
        if (confirmDialog == null) {
            confirmDialog = new Dialog(getHostActivity(), R.style.animateDialog);
            ViewGroup viewRoot = (ViewGroup) LayoutInflater.from(getHostActivity()).inflate(R.layout.dialog_common_confirm, null);
            confirmDialog.setContentView(viewRoot);
        }
        LinearLayout ll_dialog_common_confirm_bg = confirmDialog.findViewById(R.id.ll_dialog_common_confirm_bg);
        ImageView iv_close = confirmDialog.findViewById(R.id.iv_close);
        LinearLayout ll_layout_logout_change_role_tv = confirmDialog.findViewById(R.id.ll_layout_logout_change_role_tv);
        TextView tv_title = confirmDialog.findViewById(R.id.tv_title);
        LinearLayout ll_layout_logout_change_role_pic = confirmDialog.findViewById(R.id.ll_layout_logout_change_role_pic);
        TextView tv_layout_logout_content = confirmDialog.findViewById(R.id.tv_layout_logout_content);
        TextView tv_layout_logout_des = confirmDialog.findViewById(R.id.tv_layout_logout_des);
        ColorTextView btn_layout_logout_sure = confirmDialog.findViewById(R.id.btn_layout_logout_sure);
        ColorTextView btn_layout_logout_cancel = confirmDialog.findViewById(R.id.btn_layout_logout_cancel);

        // The close icon only dismisses; the dismiss listener still runs, but neither button
        // listener does.
        iv_close.setOnClickListener(v -> {
            confirmDialog.dismiss();
        });


        // The shared dialog keeps this background and the colours below for later
        // showCommonConfirDialog calls, which do not set them.
        ll_dialog_common_confirm_bg.setBackgroundResource(R.mipmap.bg_teacher_tip_dialog);

        if (!TextUtils.isEmpty(yes)) {
            btn_layout_logout_sure.setText(yes);
        }
        if (!TextUtils.isEmpty(no)) {
            btn_layout_logout_cancel.setText(no);
        }
        if (!TextUtils.isEmpty(description)) {
            tv_layout_logout_des.setText(description);
        }
        if (!TextUtils.isEmpty(title)) {
            tv_layout_logout_content.setText(title);
        }

        tv_title.setTextColor(Color.parseColor("#2C1C01"));
        tv_layout_logout_content.setTextColor(Color.parseColor("#2C1C01"));
        tv_layout_logout_des.setTextColor(Color.parseColor("#2C1C01"));

        // One flag controls both the back key and touches outside the dialog.
        confirmDialog.setCancelable(isCanCel);//点击返回键取消
        confirmDialog.setCanceledOnTouchOutside(isCanCel);
        // Each button closes the dialog before calling its listener, so a listener that reopens it
        // sees a dismissed dialog.
        btn_layout_logout_sure.setOnClickListener(v -> {
            confirmDialog.dismiss();
            if (listener != null) {
                listener.onClick(v);
            }
        });
        btn_layout_logout_cancel.setOnClickListener(v -> {
            confirmDialog.dismiss();
            if (listenertwo != null) {
                listenertwo.onClick(v);
            }
        });
        // Replaced on every call, so only the most recent caller's dismiss listener is kept. It
        // runs for every close path: buttons, the close icon, back or an outside touch.
        confirmDialog.setOnDismissListener(dialog -> {
            if (dismissListener != null) {
                dismissListener.onDismiss(dialog);
            }
        });
        Window dialogWindow = confirmDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        Display defaultDisplay = dialogWindow.getWindowManager().getDefaultDisplay();
        //dialog的宽度设置为屏幕宽度减去40dp
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // Width is the display width less 40dp; at density 3, with dip2px giving 120 px, a 1080 px
        // display yields a 960 px dialog.
        p.width = defaultDisplay.getWidth() - UIUtils.dip2px(getHostActivity(),40);
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(p);
        confirmDialog.show();
    }



    /**
     * Plain confirmation on the same shared dialog: title goes to tv_title and description to the
     * content line, unlike the teacher variant, and no background or colour is set.
     */
    public void showCommonConfirDialog(View.OnClickListener listener, View.OnClickListener listenertwo, DialogInterface.OnDismissListener dismissListener, String title, String description, String yes, String no, boolean isCanCel) {
        if (confirmDialog == null) {
            confirmDialog = new Dialog(getHostActivity(), R.style.animateDialog);
            ViewGroup viewRoot = (ViewGroup) LayoutInflater.from(getHostActivity()).inflate(R.layout.dialog_common_confirm, null);
            confirmDialog.setContentView(viewRoot);
        }

        ImageView iv_close = confirmDialog.findViewById(R.id.iv_close);
        LinearLayout ll_layout_logout_change_role_tv = confirmDialog.findViewById(R.id.ll_layout_logout_change_role_tv);
        TextView tv_title = confirmDialog.findViewById(R.id.tv_title);
        LinearLayout ll_layout_logout_change_role_pic = confirmDialog.findViewById(R.id.ll_layout_logout_change_role_pic);
        TextView tv_layout_logout_content = confirmDialog.findViewById(R.id.tv_layout_logout_content);
        TextView tv_layout_logout_des = confirmDialog.findViewById(R.id.tv_layout_logout_des);
        ColorTextView btn_layout_logout_sure = confirmDialog.findViewById(R.id.btn_layout_logout_sure);
        ColorTextView btn_layout_logout_cancel = confirmDialog.findViewById(R.id.btn_layout_logout_cancel);

        iv_close.setOnClickListener(v -> {
            confirmDialog.dismiss();
        });

        if (!TextUtils.isEmpty(yes)) {
            btn_layout_logout_sure.setText(yes);
        }
        if (!TextUtils.isEmpty(no)) {
            btn_layout_logout_cancel.setText(no);
        }
        if (!TextUtils.isEmpty(description)) {
            tv_layout_logout_content.setText(description);
        }
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
        }

        confirmDialog.setCancelable(isCanCel);//点击返回键取消
        confirmDialog.setCanceledOnTouchOutside(isCanCel);
        btn_layout_logout_sure.setOnClickListener(v -> {
            confirmDialog.dismiss();
            if (listener != null) {
                listener.onClick(v);
            }
        });
        btn_layout_logout_cancel.setOnClickListener(v -> {
            confirmDialog.dismiss();
            if (listenertwo != null) {
                listenertwo.onClick(v);
            }
        });
        confirmDialog.setOnDismissListener(dialog -> {
            if (dismissListener != null) {
                dismissListener.onDismiss(dialog);
            }
        });
        Window dialogWindow = confirmDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        Display defaultDisplay = dialogWindow.getWindowManager().getDefaultDisplay();
        //dialog的宽度设置为屏幕宽度减去40dp
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = defaultDisplay.getWidth() - UIUtils.dip2px(getHostActivity(),40);
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(p);
        confirmDialog.show();
    }

    /**
     * 检测是否有安装未知来源应用的权限，有直接安装，没有重新请求打开权限
     */
    public void setInstallPermission() {
        // From Android 8.0 the user must allow this app to install packages; older versions
        // install straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //先获取是否有安装未知来源应用的权限
            boolean haveInstallPermission = getPackageManager().canRequestPackageInstalls();
            // 没有权限
            if (!haveInstallPermission) {
                // 跳转至开启未知来源界面设置
                toInstallPermissionSettingIntent();
            } else {
                install();
            }
        } else {
            install();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void toInstallPermissionSettingIntent() {
        // The package URI opens this app's own entry on the unknown-sources settings screen.
        Uri packageURI = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        // The user's choice returns through onActivityResult with INSTALL_PERMISS_CODE.
        startActivityForResult(intent, INSTALL_PERMISS_CODE);
    }

    /**
     * 软件更新---检测更新，获取信息
     */
    public void checkVersion(){

        // Asynchronous request keyed by the client id; the response is handled in responseInfo on
        // the callback's thread.
        HttpRequestUtil.mRequestInterface.updateApp(Config.APP_CLIENT_ID)
        .enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String responseDesc) {
                if(!isError){
                    // The JSON body replaces any earlier version model, so a later install uses
                    // the newest response's URL.
                    mVersionInfoModel = GsonUtil.getInstance().getGson().fromJson(responseDesc,VersionInfoModel.class);
                    try {
                        // The update dialog appears only when the server index is strictly greater
                        // than the installed versionCode: index 12 against versionCode 11 shows
                        // it, while 11 or lower does nothing. Any exception here is printed and
                        // the check ends silently.
                        if (mVersionInfoModel.getIndex() > getPackageManager()
                                .getPackageInfo(getPackageName(), 0).versionCode) {
                            ShareDialogUtils.installApk(BaseActivity.this, new ShareDialogUtils.DealListener() {
                                @Override
                                public void dealClick(View v) {
                                    // Only the update button starts the permission check and
                                    // download; other clicks handed to this listener are ignored.
                                    if (v.getId() == R.id.tv_update) {
                                        setInstallPermission();
                                    }
                                }
                            }, mVersionInfoModel.getDesc());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Installing resumes only for this request code with RESULT_OK; any other result leaves
        // the user to start the update again.
        if (resultCode == RESULT_OK) {//由于不知道是哪个应用的requestCode，假定RESULT_OK,则继续安装
            if (requestCode == INSTALL_PERMISS_CODE) {
                install();
            }
        }
    }

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 0 carries a percentage in arg1. Showing an already visible dialog has no
            // effect, so repeated progress messages keep one dialog open. Any other what value
            // dismisses it.
            if (msg.what == 0) {
                mDialog.show();
                lProgressBar.setProgress(msg.arg1);
                // At 100 the text reads as finished and the dialog closes; for 42 it shows the
                // text followed by 42%.
                if (msg.arg1 == 100) {
                    tv_showProgress.setText("下载完成");
                    mDialog.dismiss();
                } else {
                    tv_showProgress.setText("下载进度 " + msg.arg1 + "%");
                }
            } else {
                mDialog.dismiss();
            }
        }
    };

    /**
     * Builds the progress dialog and keeps its text and progress views for mHandler; width and
     * height come from UIUtils.getScreenInfo with true and false respectively.
     */
    public void initUpdateDailog() {
        mDialog = new Dialog(this, R.style.DailogStyle);
        final View layout = LayoutInflater.from(this).inflate(R.layout.installing_apk_dailog_view, null, false);
        mDialog.setContentView(layout);
        mDialog.setCanceledOnTouchOutside(true);
        Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = UIUtils.getScreenInfo(true,this);//设置宽度
        lp.height = UIUtils.getScreenInfo(false,this);//设置高度
        dialogWindow.setGravity(Gravity.CENTER);//设置居中显示
        dialogWindow.setAttributes(lp);
        tv_showProgress = layout.findViewById(R.id.tv_show_progress);
        lProgressBar = layout.findViewById(R.id.install_progressbar);
    }

    public void install() {
        // Downloads from the URL in mVersionInfoModel. Callbacks post to mHandler instead of
        // touching views directly.
        DownLoadManagerUtils.getInstance().startDownLoad(mVersionInfoModel.getUrl(), new OnDownLoadTaskListener() {
            @Override
            public void onSuccess() {
                File apkFile = new File(FileManager.UPDATEFILE);
                // Installation starts only if the downloaded file exists at
                // FileManager.UPDATEFILE; the dialog is dismissed either way.
                if (apkFile.exists()) {
                    DownLoadManagerUtils.getInstance().installApk(apkFile);
                }
                Message msg2 = new Message();
                msg2.what = 1;
                mHandler.sendMessage(msg2);
            }

            @Override
            public void onException() {

            }

            @Override
            public void onFailed() {
                // The retry dialog calls install again, which starts a new download with a fresh
                // listener.
                ShareDialogUtils.installApkAgain(BaseActivity.this, new ShareDialogUtils.DealListener() {
                    @Override
                    public void dealClick(View view) {

                        install();
                    }
                });
            }

            @Override
            public void onPaused() {

            }

            @Override
            public void onCanceled() {
                ToastUtils.showToast("下载取消");

            }

            @Override
            public void onProgress(int progress) {
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = progress;
                mHandler.sendMessage(msg);
            }
        }, this);
    }


}
