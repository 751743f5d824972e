/*
 * Login screen. Two text watchers keep the login button enabled only while the phone field holds
 * exactly 11 characters and the password at least 4. login() sends the trimmed credentials and the
 * device's ANDROID_ID through the token-less request interface. On success it saves the phone,
 * password and returned token to SharePUtils, and getUserInfo() then fetches the user detail,
 * stores its fields, routes by current role and finishes this activity. The loading dialog opened
 * in login() stays up across both requests. Until the user accepts, a non-cancelable agreement
 * dialog is shown at start; refusing exits the app.
 */
package ltd.hyct.examaia.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import ltd.hyct.examaia.core.BaseActivity;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.enums.SPEnum;
import ltd.hyct.examaia.file.ZipFileManager;
import ltd.hyct.examaia.fragment.account.ChooseRoleFragment;
import ltd.hyct.examaia.fragment.account.ReSetPwdFragment;
import ltd.hyct.examaia.fragment.account.RegisterFragment;
import ltd.hyct.examaia.moudle.result.ResultUserDetailModel;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.network.HttpRequestUtilWithoutToken;
import ltd.hyct.examaia.util.ActivityUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.SharePUtils;
import ltd.hyct.examaia.util.UIUtils;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.ityll.pianopre_school_education.R;

public class LoginActivity extends BaseActivity {

    private ColorTextView tvRegister;
    private EditText etPhone;
    private ImageView ivClear;
    private EditText etPwd;
    private TextView tvRegetPwd;
    private TextView tvLogin;
    /**
     * 弹框
     * 用户协议和隐私政策dlg
     */

    protected Dialog agreeDialog;

    @Override
    protected int getContentView() {
        return R.layout.activity_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tvRegister = findViewById(R.id.tv_register);
        etPhone = findViewById(R.id.et_phone);
        ivClear = findViewById(R.id.iv_clear);
        etPwd = findViewById(R.id.et_pwd);
        tvRegetPwd = findViewById(R.id.tv_reget_pwd);
        tvLogin = findViewById(R.id.tv_login);

        // Besides gating the button, this watcher shows the clear icon only while the phone field
        // has text. An empty field turns the button off without looking at the password.
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s == null || s.toString().length() <= 0) {
                    ivClear.setVisibility(View.GONE);
                    tvLogin.setEnabled(false);
                    tvLogin.setBackgroundResource(R.drawable.shape_bt_main_disable);
                } else {
                    ivClear.setVisibility(View.VISIBLE);
                    // This is the same rule as the password watcher, checked from the other side,
                    // so whichever field changes last decides. For example, an 11-character phone
                    // with password "1234" enables the button, and with "123" it disables it.
                    if (s.toString().length() == 11 && etPwd.getEditableText().toString().length() >= 4) {
                        tvLogin.setEnabled(true);
                        tvLogin.setBackgroundResource(R.drawable.shape_bt_main);
                    } else {
                        tvLogin.setEnabled(false);
                        tvLogin.setBackgroundResource(R.drawable.shape_bt_main_disable);
                    }
                }
            }
        });

        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etPhone.getEditableText().clear();
            }
        });

        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        tvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), RegisterFragment.newInstance());
            }
        });

        // This mirrors the phone watcher's check, because editing only the password must also
        // re-evaluate the button. It does not touch the clear icon.
        etPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() >= 4 && etPhone.getEditableText().toString().length() == 11) {
                    tvLogin.setEnabled(true);
                    tvLogin.setBackgroundResource(R.drawable.shape_bt_main);
                } else {
                    tvLogin.setEnabled(false);
                    tvLogin.setBackgroundResource(R.drawable.shape_bt_main_disable);
                }
            }
        });
        // The keyboard's Done key on the password field calls login() directly, not through the
        // button, so the length rules are not applied on this path and login() only rejects empty
        // fields. Returning true consumes the action.
        etPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.e(TAG, "onEditorAction: " + "IME_ACTION_DONE");
                    login();
                    return true;
                }
                return false;
            }
        });

        tvRegetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), ReSetPwdFragment.newInstance());
            }
        });

        // This runs after the watchers are attached, so restoring the saved phone here already
        // updates the clear icon and the button state.
        initData();

        // The flag defaults to false, so the dialog shows until the agree button writes true.
        if (!SharePUtils.getInstence().getBooleanData(SPEnum.FIRST_OPEN_AGREE, false)) {
            showAgreementAndPrivacy();
        }
    }


    /**
     * 描述：用户协议和隐私政策
     */
    private void showAgreementAndPrivacy() {
        // Showing a dialog for a missing or finishing host can fail, so the method returns early.
        if (getHostActivity() == null || getHostActivity().isFinishing()) {
            return;
        }
        String str;
        str = "感谢您信任并使用示例云的产品与服务。依据相关法律要求，我们更新了用户协议与隐私条款，并建议您仔细阅读相关条款。\n\n\n点击“同意”，即代表您已阅读、理解并接受《用户协议》与《隐私条款》的全部内容。";
        SpannableString spannableString = new SpannableString(str);
        // 链接覆盖文中的《用户协议》与《隐私条款》
        String webUrl = System.getProperty("examaia.web_url", "http://203.0.113.1/");
        // The start/end pairs 78–84 and 85–91 are character offsets into str, so editing the text
        // without updating them moves the links onto other characters. Each link URL joins the
        // base read from the system property, with its fallback, and a page name.
        spannableString.setSpan(new URLSpan(webUrl + "useragreement.html"), 78, 84, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new URLSpan(webUrl + "privacypolicy.html"), 85, 91, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The dialog and its inflated layout are built once and kept in the field. Later calls
        // reuse it and only rebind the texts and listeners.
        if (agreeDialog == null) {
            agreeDialog = new Dialog(getHostActivity(), R.style.animateDialog);
            final ViewGroup contentView = (ViewGroup) LayoutInflater.from(getHostActivity()).inflate(R.layout.dialog_common_confirm, null);
            agreeDialog.setContentView(contentView);
        }
        ImageView btnCancel = agreeDialog.findViewById(R.id.iv_close);
        LinearLayout llDialogCommonConfirmBg = agreeDialog.findViewById(R.id.ll_dialog_common_confirm_bg);
        LinearLayout llLayoutLogoutChangeRoleTv = agreeDialog.findViewById(R.id.ll_layout_logout_change_role_tv);
        TextView tvTitle = agreeDialog.findViewById(R.id.tv_title);
        ImageView ivDialogCommonConfirm = agreeDialog.findViewById(R.id.iv_dialog_common_confirm);
        LinearLayout llLayoutLogoutChangeRolePic = agreeDialog.findViewById(R.id.ll_layout_logout_change_role_pic);
        TextView tvLayoutLogoutContent = agreeDialog.findViewById(R.id.tv_layout_logout_content);
        TextView tvLayoutLogoutDes = agreeDialog.findViewById(R.id.tv_layout_logout_des);
        ColorTextView btnLayoutLogoutSure = agreeDialog.findViewById(R.id.btn_layout_logout_sure);
        ColorTextView btnLayoutLogoutCancel = agreeDialog.findViewById(R.id.btn_layout_logout_cancel);
        // The shared confirm layout is relabelled here as an agree button and an exit button.
        btnLayoutLogoutSure.setText("我同意");
        btnLayoutLogoutCancel.setText("退出应用");

        tvLayoutLogoutContent.setText(spannableString);
        // Without LinkMovementMethod the URLSpans would be drawn but would not respond to taps.
        tvLayoutLogoutContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvTitle.setText("用户协议和隐私条款");
        // Neither the back key nor an outside tap can close it, so the user must pick one of the
        // two buttons.
        agreeDialog.setCancelable(false);
        agreeDialog.setCanceledOnTouchOutside(false);

        btnLayoutLogoutSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreeDialog.dismiss();
                // This path is the only one that writes FIRST_OPEN_AGREE as true, which stops
                // onCreate from showing the dialog again.
                SharePUtils.getInstence().putBooleanData(getHostActivity(), SPEnum.FIRST_OPEN_AGREE.getKey(), true);
            }
        });
        btnLayoutLogoutCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreeDialog.dismiss();
                // Declining leaves the flag false, so the dialog appears again on the next start.
                ActivityUtil.getInstance().exitSystem();
            }
        });

        Window window = agreeDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        Display display = window.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The width is the display width minus 40 dp in pixels. For example, on a 1080 px display
        // where dip2px returns 120, the dialog is 960 px wide; its height wraps its content.
        lp.width = display.getWidth() - UIUtils.dip2px(getHostActivity(), 40);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        agreeDialog.show();
    }

    /**
     * This only checks for empty trimmed fields; the length rules live in the watchers that gate
     * the button.
     */
    private void login() {
        String phone = etPhone.getText().toString().trim();
        String pwd = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            toast("请输入用户名");
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            toast("请输入密码");
            return;
        }
        // The callback dismisses this dialog only on failure or an empty token. On success it
        // stays open until getUserInfo's callback closes it.
        showLoadingDialog();
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("deviceId", getDeviceId_2());
        hashMap.put("password", pwd);
        hashMap.put("username", phone);
        HttpRequestUtilWithoutToken.mRequestInterface.login(hashMap).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String body) {
                if (!isError) {
                    // Phone and password are saved as soon as the server accepts them, before the
                    // token is checked. The saved phone is what initData and onResume fill back
                    // in.
                    SharePUtils.getInstence().putStringData(SPEnum.USER_PHONE, phone);
                    SharePUtils.getInstence().putStringData(SPEnum.USER_PWD, pwd);
                    if (!TextUtils.isEmpty(body)) {
                        // The body itself is the token, with every double quote removed (for
                        // example "\"abc\"" is stored as abc). It is saved before getUserInfo()
                        // issues the detail request.
                        SharePUtils.getInstence().putStringData(getHostActivity(), SPEnum.AUTHORIZATION.getKey(), body.replaceAll("\"", ""));
                        getUserInfo();
                    } else {
                        dismissLoadingDialog();
                        toast("Token为空");
                    }
                } else {
                    dismissLoadingDialog();
                    // On error the response body itself is shown as the toast text.
                    toast(body);
                }
            }
        });
    }

    /**
     * 描述：获取用户信息
     */
    private void getUserInfo() {
        // The callback dismisses the loading dialog first, so both success and error close the
        // dialog opened in login().
        HttpRequestUtil.mRequestInterface.userDetial().enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String body) {
                dismissLoadingDialog();
                if (!isError) {
                    // The body is parsed with the shared Gson, and the id, name, sex, role, image
                    // and VIP flag are cached in SharePUtils before navigating.
                    ResultUserDetailModel resultModel = GsonUtil.getInstance().getGson().fromJson(body, ResultUserDetailModel.class);
                    SharePUtils.getInstence().putStringData(getHostActivity(), SPEnum.USER_ID.getKey(), resultModel.getId());
                    SharePUtils.getInstence().putStringData(getHostActivity(), SPEnum.USER_NAME.getKey(), resultModel.getUsername());
                    SharePUtils.getInstence().putIntData(getHostActivity(), SPEnum.USER_SEX.getKey(), resultModel.getSex());
                    SharePUtils.getInstence().putStringData(getHostActivity(), SPEnum.USER_ROLE.getKey(), resultModel.getCurrentRole());
                    SharePUtils.getInstence().putStringData(getHostActivity(), SPEnum.USER_HEAD.getKey(), resultModel.getImage());
                    SharePUtils.getInstence().putBooleanData(getHostActivity(), SPEnum.USER_VIP.getKey(), resultModel.isHasVip());
                    // "STUDENT" and "TEACHER" open their home activities, while any other role or
                    // an empty role goes to role choice. Each branch finishes this activity, so
                    // going back does not return to login.
                    if (!TextUtils.isEmpty(resultModel.getCurrentRole())) {
                        switch (resultModel.getCurrentRole()) {
                            case "STUDENT":
                                startActivity(new Intent(getHostActivity(), StudentHomeActivity.class));
                                LoginActivity.this.finish();
                                break;
                            case "TEACHER":
                                startActivity(new Intent(getHostActivity(), TeacherHomeActivity.class));
                                LoginActivity.this.finish();
                                break;
                            default:
                                FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), ChooseRoleFragment.newInstance());
                                LoginActivity.this.finish();
                                break;
                        }
                    } else {
                        FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), ChooseRoleFragment.newInstance());
                        LoginActivity.this.finish();
                    }
                } else {
                    toast(body);
                }
            }
        });
    }

    /**
     * This fills in the last saved phone and moves focus and the keyboard to the password field.
     * With nothing saved, focus goes to the phone field.
     */
    private void initData() {
        String phone = SharePUtils.getInstence().getStringData(SPEnum.USER_PHONE, "");
        if (!TextUtils.isEmpty(phone)) {
            // Both clear() and setText() pass through the phone watcher, so the button ends up
            // reflecting the restored phone and the current password.
            etPhone.getEditableText().clear();
            etPhone.setText(phone);
            etPwd.requestFocus();
            showInput(etPwd);
        } else {
            etPhone.requestFocus();
            showInput(etPhone);
        }
    }

    @SuppressLint("MissingPermission")
    public String getDeviceId_2() {
        // This reads the ANDROID_ID secure setting, which login() sends as deviceId.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    String IMEI = "";

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The application context is passed because it outlives this activity, which is being torn
        // down.
        ZipFileManager.init(getApplicationContext());
    }

    @Override
    protected void onResume() {
        // This repeats initData's fill-in each time the activity returns to the foreground, so the
        // field matches whatever phone is saved at that moment.
        super.onResume();
        //如果已存在登录用户，则自动填入
        String phone = SharePUtils.getInstence().getStringData(SPEnum.USER_PHONE, "");
        if (!TextUtils.isEmpty(phone)) {
            etPhone.getEditableText().clear();
            etPhone.setText(phone);
            etPwd.requestFocus();
            showInput(etPwd);
        } else {
            etPhone.requestFocus();
            showInput(etPhone);
        }
    }
}
