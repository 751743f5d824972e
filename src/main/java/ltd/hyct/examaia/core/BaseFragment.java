/*
 * Base for the app's fragments: it inflates the layout id a subclass returns from setContentView,
 * keeps that root for findViewById, and calls lazyLoad only once the view exists and the fragment
 * is marked visible to the user. The host is cast to BaseActivity on attach, and most helpers need
 * that host. Loading and confirm dialogs are created once, then reused until the view is destroyed
 * or the fragment goes away. The LoadingAble callbacks send their work to the UI thread. EventBus
 * registration runs from onStart to onDestroyView, and events arrive in onMainThreadEvent.
 */
package ltd.hyct.examaia.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.gyf.immersionbar.ImmersionBar;

import ltd.hyct.examaia.constant.Config;
import ltd.hyct.examaia.dialog.LoadDialog;
import ltd.hyct.examaia.enums.SPEnum;
import ltd.hyct.examaia.file.ZipFileManager;
import ltd.hyct.examaia.util.GlideApp;
import ltd.hyct.examaia.util.SharePUtils;
import ltd.hyct.examaia.util.ToastUtils;
import ltd.hyct.examaia.util.UIUtils;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.ityll.pianopre_school_education.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseFragment extends Fragment implements ZipFileManager.LoadingAble {

    protected static final String DATA1 = "DATA1";
    protected static final String DATA2 = "DATA2";
    protected static final String DATA3 = "DATA3";
    protected static final String DATA4 = "DATA4";
    protected static final String DATA5 = "DATA5";
    /**
     * Created on the first showLoadingDialog call, bound to the activity at that time, and reused
     * after that.
     */
    private LoadDialog LoadingDialog;

    /**
     * Evaluated per instance, so each subclass gets its own simple class name.
     */
    protected String TAG = getClass().getSimpleName();

    /**
     * Set in onAttach and null before it, so getHostActivity and the helpers that use it need an
     * attached fragment.
     */
    private BaseActivity host;

    /**
     * Root view from onCreateView; findViewById returns null until it is set.
     */
    private View view;
    /**
     * One Dialog shared by both confirm methods; each call rebinds its texts and listeners before
     * showing it.
     */
    protected Dialog confirmDialog;
    //区分Fragment是否初始化完成
    protected boolean isInit = false;
    //判断Fragment是否已经加载过数据
    protected boolean isLoad = false;

    /**
     * The cast throws ClassCastException if the hosting activity is not a BaseActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (BaseActivity) context;
    }

    public BaseActivity getHostActivity() {
        return host;
    }


    /**
     * attachToRoot is false because the fragment manager adds the view to the container itself.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(setContentView(), container, false);
        // A clickable root consumes taps on its empty areas, so they do not reach views behind
        // this fragment.
        view.setClickable(true);
        // isInit must be true before the check below, or a fragment that is already visible would
        // never run lazyLoad.
        isInit = true;
        isCanLoadData();
        ImmersionBar.with(getActivity()).statusBarDarkFont(true).init();
        return view;
    }

    /**
     * 通过id查找控件
     */
    protected <T extends View> T findViewById(int viewId) {
        if (view == null)
            return null;
        return view.findViewById(viewId);
    }

    /**
     * 显示输入法
     *
     * @param editText 输入框控件
     */
    protected void showInput(EditText editText) {
        if (editText == null)
            return;
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, 0);
        }
    }

    /**
     * 关闭输入法
     */
    public void closeSoftInput() {
        InputMethodManager imm = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive()) {
            if (getHostActivity().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getHostActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Each visibility change runs the lazy-load check again; a change that comes before
     * onCreateView stops at the isInit guard and is checked again when the view is created.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isCanLoadData();
    }

    /**
     * Fragment数据的懒加载
     */
    private void isCanLoadData() {
        //所以判断是否进行懒加载
        if (!isInit) {
            return;
        }
        if (getUserVisibleHint()) {
            lazyLoad();
            isLoad = true;
        } else {
            if (isLoad) {
                stopLoad();
            }
        }
    }

    /**
     * Hook for subclasses; it may run more than once, once for each time the fragment becomes
     * visible.
     */
    protected void lazyLoad() {
    }

    /**
     * Hook for subclasses; it runs only after at least one lazyLoad since the view was created.
     */
    protected void stopLoad() {
    }

    /**
     * 设置布局
     * @return 返回布局
     */
    protected abstract int setContentView();

    /**
     * 销毁控件
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isInit = false;
        isLoad = false;
        dismissLoadingDialog();
        // The isRegistered guard keeps unregister from being called on a fragment that never
        // reached onStart.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void toast(String msg){
        ToastUtils.showToast(msg);
    }


    /**
     * The placeholder depends on the stored role and sex: role "TEACHER" with sex 1 gives the male
     * teacher portrait; any other role, including a missing one, uses the student portraits; sex 0
     * or missing gives female.
     */
    protected void loadHeadImg(String picUrl, ImageView imageView){
        String role = SharePUtils.getInstence().getStringData(getHostActivity(),
                SPEnum.USER_ROLE.getKey(), "");
        if ("TEACHER".equals(role)) {
            GlideApp.with(getContext()).load(Config.ROOT_PIC_URL + picUrl)
                    .error(SharePUtils.getInstence().getIntData(getHostActivity(), SPEnum.USER_SEX.getKey(), 0) == 0 ?
                            R.mipmap.portrait_teacher_female_1 : R.mipmap.portrait_teacher_male_1)
                    .into(imageView);
        } else {
            GlideApp.with(getContext()).load(Config.ROOT_PIC_URL+picUrl)
                    .error(SharePUtils.getInstence().getIntData(getHostActivity(), SPEnum.USER_SEX.getKey(), 0) == 0 ?
                            R.mipmap.portrait_student_female_1 : R.mipmap.portrait_student_male_1)
                    .into(imageView);
        }
    }

    /**
     * 老师看学生头像
     * @param picUrl
     * @param imageView
     */
    protected void teacherLoadStuHeadImg(String picUrl, ImageView imageView){
        // Always uses student portraits; male or female follows the stored USER_SEX value in the
        // same way as loadHeadImg.
        GlideApp.with(getContext()).load(Config.ROOT_PIC_URL+picUrl)
                .error(SharePUtils.getInstence().getIntData(getHostActivity(), SPEnum.USER_SEX.getKey(), 0) == 0 ?
                        R.mipmap.portrait_student_female_1 : R.mipmap.portrait_student_male_1)
                .into(imageView);
    }

    /**
     * 显示加载提示
     */
    public void showLoadingDialog() {
        if (getActivity() == null) {
            return;
        }
        if (null == LoadingDialog) {
            LoadingDialog = new LoadDialog(getActivity());
        }
        if (LoadingDialog.isShowing()) {
            return;
        }
        if (getActivity() != null) {
            LoadingDialog.show();
        }

    }

    /**
     * 隐藏加载提示
     */
    public void dismissLoadingDialog() {
        // Exceptions from dismiss are caught and printed, so cleanup in onDestroyView keeps going.
        try {
            if (LoadingDialog != null && LoadingDialog.isShowing()) {
                LoadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissConfirDialog(){
        if (confirmDialog!=null&&confirmDialog.isShowing()){
            confirmDialog.dismiss();
        }
    }


    /**
     * LoadingAble callback; posting to the UI thread lets background code call it, but the host
     * must still be attached.
     */
    @Override
    public void showLoading() {
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog();
            }
        });
    }

    @Override
    public void dismissLoading() {
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
            }
        });
    }

    /**
     * Same flow as showCommonConfirDialog, with a teacher background and dark text colours added.
     */
    public void showTeacherCommonConfirDialog(View.OnClickListener sureListener,
                                              View.OnClickListener cancelListener,
                                              DialogInterface.OnDismissListener onDismissListener,
                                              String text, String des, String sureBtnText, String cancelBtnText, boolean isCanCancel) {

        // Only the first call builds the dialog. Since showCommonConfirDialog does not reset the
        // background or colours set here, they stay on the shared dialog.
        if (null == confirmDialog) {
            confirmDialog = new Dialog(getHostActivity(), R.style.animateDialog);
            ViewGroup view = (ViewGroup) LayoutInflater.from(getHostActivity()).
                    inflate(R.layout.dialog_common_confirm, null);
            confirmDialog.setContentView(view);
        }
        LinearLayout bgLayout = confirmDialog.findViewById(R.id.ll_dialog_common_confirm_bg);
        ImageView closeDialog = confirmDialog.findViewById(R.id.iv_close);
        LinearLayout textContainer = confirmDialog.findViewById(R.id.ll_layout_logout_change_role_tv);
        TextView dialogTitleTv = confirmDialog.findViewById(R.id.tv_title);
        LinearLayout picContainer = confirmDialog.findViewById(R.id.ll_layout_logout_change_role_pic);
        TextView textContent = confirmDialog.findViewById(R.id.tv_layout_logout_content);
        TextView desContent = confirmDialog.findViewById(R.id.tv_layout_logout_des);
        ColorTextView sureBtn = confirmDialog.findViewById(R.id.btn_layout_logout_sure);
        ColorTextView cancelBtn = confirmDialog.findViewById(R.id.btn_layout_logout_cancel);
        // The close icon dismisses without calling cancelListener; the dismiss listener still
        // runs.
        closeDialog.setOnClickListener(v -> {
            confirmDialog.dismiss();
        });
        bgLayout.setBackgroundResource(R.mipmap.bg_teacher_tip_dialog);
        // An empty or null string keeps the text the view already shows, either from the layout or
        // from an earlier call.
        if (!TextUtils.isEmpty(sureBtnText)) {
            sureBtn.setText(sureBtnText);
        }
        if (!TextUtils.isEmpty(cancelBtnText)) {
            cancelBtn.setText(cancelBtnText);
        }
        if (!TextUtils.isEmpty(des)) {
            desContent.setText(des);
        }
        if (!TextUtils.isEmpty(text)) {
            textContent.setText(text);
        }

        dialogTitleTv.setTextColor(Color.parseColor("#2C1C01"));
        textContent.setTextColor(Color.parseColor("#2C1C01"));
        desContent.setTextColor(Color.parseColor("#2C1C01"));
        // One flag controls both the back key and outside touches.
        confirmDialog.setCancelable(isCanCancel);
        confirmDialog.setCanceledOnTouchOutside(isCanCancel);
        // Each button dismisses first and then calls its listener, so onDismissListener also runs
        // for every button press.
        sureBtn.setOnClickListener(v -> {
            confirmDialog.dismiss();
            if (sureListener != null) {
                sureListener.onClick(v);
            }
        });
        cancelBtn.setOnClickListener(v -> {
            confirmDialog.dismiss();
            if (cancelListener != null) {
                cancelListener.onClick(v);
            }
        });

        // The wrapper is replaced on each call and allows a null listener.
        confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(dialog);
                }
            }
        });

        Window window = confirmDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        Display d = window.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Width is the display width minus UIUtils.dip2px(…, 40); if that returns 120, a
        // 1080-pixel display gives 960.
        attributes.width = d.getWidth() - UIUtils.dip2px(getHostActivity(), 40);
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);
        confirmDialog.show();
    }

    /**
     * Binds the given texts and listeners to the shared dialog, sizes its window and shows it.
     */
    public void showCommonConfirDialog(View.OnClickListener sureListener,
                                       View.OnClickListener cancelListener,
                                       DialogInterface.OnDismissListener onDismissListener,
                                       String text, String des, String sureBtnText, String cancelBtnText, boolean isCanCancel) {

        if (null == confirmDialog) {
            confirmDialog = new Dialog(getHostActivity(), R.style.animateDialog);
            ViewGroup view = (ViewGroup) LayoutInflater.from(getHostActivity()).
                    inflate(R.layout.dialog_common_confirm, null);
            confirmDialog.setContentView(view);
        }
        ImageView closeDialog = confirmDialog.findViewById(R.id.iv_close);
        LinearLayout textContainer = confirmDialog.findViewById(R.id.ll_layout_logout_change_role_tv);
        TextView dialogTitleTv = confirmDialog.findViewById(R.id.tv_title);
        LinearLayout picContainer = confirmDialog.findViewById(R.id.ll_layout_logout_change_role_pic);
        TextView textContent = confirmDialog.findViewById(R.id.tv_layout_logout_content);
        TextView desContent = confirmDialog.findViewById(R.id.tv_layout_logout_des);
        ColorTextView sureBtn = confirmDialog.findViewById(R.id.btn_layout_logout_sure);
        ColorTextView cancelBtn = confirmDialog.findViewById(R.id.btn_layout_logout_cancel);
        closeDialog.setOnClickListener(v -> {
            confirmDialog.dismiss();
        });
        if (!TextUtils.isEmpty(sureBtnText)) {
            sureBtn.setText(sureBtnText);
        }
        if (!TextUtils.isEmpty(cancelBtnText)) {
            cancelBtn.setText(cancelBtnText);
        }
        if (!TextUtils.isEmpty(des)) {
            desContent.setText(des);
        }
        if (!TextUtils.isEmpty(text)) {
            textContent.setText(text);
        }
        confirmDialog.setCancelable(isCanCancel);
        confirmDialog.setCanceledOnTouchOutside(isCanCancel);
        sureBtn.setOnClickListener(v -> {
            confirmDialog.dismiss();
            if (sureListener != null) {
                sureListener.onClick(v);
            }
        });
        cancelBtn.setOnClickListener(v -> {
            confirmDialog.dismiss();
            if (cancelListener != null) {
                cancelListener.onClick(v);
            }
        });

        confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(dialog);
                }
            }
        });

        Window window = confirmDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        Display d = window.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = d.getWidth() - UIUtils.dip2px(getHostActivity(), 40);
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);
        confirmDialog.show();
    }

    /**
     * onStart can run many times, so the guard prevents a second registration; the fragment stays
     * registered while stopped, until onDestroyView.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainThreadEvent(MyEvent event) {
        EventTag tag = event.getTag();
        switch (tag) {
            case NoEvent:
                break;
            case EventSomething:
                break;
            default:
        }
    }
}
