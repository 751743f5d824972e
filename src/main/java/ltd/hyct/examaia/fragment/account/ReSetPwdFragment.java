/*
 * Resets a password by phone number: the user requests an SMS code, waits out a 60-second
 * countdown, then submits the code and a new password without a token. Three text watchers apply
 * the same rule to enable Next, based on the phone, code and password lengths plus the smsSend
 * flag. Next can only become clickable after a code has been sent successfully. isCountingDown is
 * shared between the phone watcher, the get-code click handler and the timer, so the get-code
 * button stays shut while the countdown runs. A successful reset finishes the host activity.
 */
package ltd.hyct.examaia.fragment.account;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtilWithoutToken;
import ltd.hyct.examaia.util.RegularUtils;
import ltd.ityll.pianopre_school_education.R;

public class ReSetPwdFragment extends BaseFragment {
    private ImageView ivBack;
    private TextView tvTitle;
    private EditText etPhone;
    private ImageView ivClear;
    private EditText etCode;
    private TextView tvGetCode;
    private EditText etPwd;
    private TextView tvNext;

    /**
     * The Bundle is attached empty, and this class reads no arguments.
     */
    public static ReSetPwdFragment newInstance() {
        Bundle bundle = new Bundle();
        ReSetPwdFragment fragment = new ReSetPwdFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_reset_pwd;
    }

    @Override
    protected void lazyLoad() {

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These lookups must come before the listeners and the timer, because both touch these
        // views.
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        etPhone = findViewById(R.id.et_phone);
        ivClear = findViewById(R.id.iv_clear);
        etCode = findViewById(R.id.et_code);
        tvGetCode = findViewById(R.id.tv_get_code);
        etPwd = findViewById(R.id.et_pwd);
        tvNext = findViewById(R.id.tv_next);

        // Back finishes the whole host activity rather than popping this fragment.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHostActivity().finish();
            }
        });

        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty phone field hides the clear icon and closes the get-code button,
                // whatever its countdown state.
                if (s == null || s.toString().length() <= 0) {
                    ivClear.setVisibility(View.GONE);
                    tvGetCode.setEnabled(false);
                    tvGetCode.setBackgroundResource(R.drawable.shape_bt_pri_disable);
                    tvGetCode.setTextColor(Color.parseColor("#2C1C01"));
                } else {
                    ivClear.setVisibility(View.VISIBLE);
                    // The get-code button opens only at exactly 11 untrimmed characters and not
                    // while a countdown runs; an emptied field closes it too.
                    if (s.toString().length() == 11 && !isCountingDown) {
                        tvGetCode.setEnabled(true);
                        tvGetCode.setBackgroundResource(R.drawable.shape_bt_main);
                        tvGetCode.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        tvGetCode.setEnabled(false);
                        tvGetCode.setBackgroundResource(R.drawable.shape_bt_pri_disable);
                        tvGetCode.setTextColor(Color.parseColor("#2C1C01"));
                    }
                }
                // Next opens only when the phone is exactly 11 characters, the code exactly 6, a
                // code has been sent, and the password is at least 6, all counted untrimmed. For
                // example, 11/6/5 keeps it closed. The same rule is repeated in all three watchers
                // so that editing any field re-evaluates it.
                if (s.toString().length() == 11 && etCode.getEditableText().toString().length() == 6 && smsSend && etPwd.getEditableText().toString().length()>=6) {
                    tvNext.setBackgroundResource(R.drawable.shape_bt_main);
                    tvNext.setClickable(true);
                } else {
                    tvNext.setClickable(false);
                    tvNext.setBackgroundResource(R.drawable.shape_bt_main_disable);
                }
            }
        });
        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The same Next rule, evaluated with the code field as s.
                if (s.toString().length() == 6 && etPhone.getEditableText().toString().length() == 11 && smsSend && etPwd.getEditableText().toString().length()>=6) {
                    tvNext.setBackgroundResource(R.drawable.shape_bt_main);
                    tvNext.setClickable(true);
                } else {
                    tvNext.setClickable(false);
                    tvNext.setBackgroundResource(R.drawable.shape_bt_main_disable);
                }
            }
        });
        etPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The same Next rule, evaluated with the password field as s.
                if (s.toString().length()>=6 && etPhone.getEditableText().toString().length() == 11 && smsSend && etCode.getEditableText().toString().length() == 6) {
                    tvNext.setBackgroundResource(R.drawable.shape_bt_main);
                    tvNext.setClickable(true);
                } else {
                    tvNext.setClickable(false);
                    tvNext.setBackgroundResource(R.drawable.shape_bt_main_disable);
                }
            }
        });

        // Setting empty text fires the phone watcher, which hides this icon and closes the
        // get-code button.
        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etPhone.setText("");
            }
        });
        //获取验证码
        tvGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click repeats the watcher's check because onFinish re-enables the button
                // without looking at the phone length.
                if (etPhone.getEditableText().toString().length() == 11 && !isCountingDown) {
                    toGetVerificationCode();
                } else {
                    toast("请先填写手机号");
                }
            }
        });
        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmResetPassword();
            }
        });
    }

    /**
     * Only checks that the trimmed code and password are non-empty. Their exact lengths are
     * enforced earlier by the Next enable rule.
     */
    private void confirmResetPassword() {
        if (etCode.getText().toString().trim().length() <= 0) {
            toast("请输入验证码");
            return;
        }
        if (etPwd.getText().toString().trim().length() <= 0) {
            toast("请输入新密码");
            return;
        }
        showLoadingDialog();
        Map<String, String> map = new HashMap<>();
        // The values are trimmed here, while the enable rule counted untrimmed lengths.
        map.put("checkCode", etCode.getText().toString().trim());
        map.put("phoneNum", etPhone.getText().toString().trim());
        map.put("password", etPwd.getText().toString().trim());
        HttpRequestUtilWithoutToken.mRequestInterface.userChangePwd(map).enqueue(new BaseCallback() {
            @Override

            public void responseInfo(boolean isError, String urlStr, String msg) {
                // The dialog is dismissed before branching, so it closes on both success and
                // failure.
                dismissLoadingDialog();
                if (!isError) {
                    // Finishing the host returns the user to the previous screen to log in with
                    // the new password.
                    toast("密码设置成功，请重新登录");
                    getHostActivity().finish();
                } else {
                    toast(msg);
                }
            }
        });

    }

    /**
     * Stores the trimmed number in phoneNum and checks its format before sending. The countdown
     * starts only on a successful send, so after a failure the button stays usable and smsSend is
     * unchanged.
     */
    private void toGetVerificationCode() {
        phoneNum = etPhone.getText().toString().trim();
        if (!RegularUtils.isPhoneNum(phoneNum)) {
            toast("手机号格式不正确，请重新输入");
            return;
        }
        HttpRequestUtilWithoutToken.mRequestInterface.sendSms(phoneNum).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String msg) {
                if (!isError) {
                    toast("验证码已发送");
                    countdown();
                    etCode.requestFocus();
                } else {
                    toast("验证码发送失败");
                }
            }
        });
    }

    /**
     * The timer is kept so onDestroy can cancel it. Once smsSend is set it stays true for the
     * fragment's lifetime, so a later resend does not close Next.
     */
    private CountDownTimer timer;
    String phoneNum;
    private boolean isCountingDown = false;
    private boolean smsSend = false;

    private void countdown() {
        // Counts down 60000 ms with 1000 ms ticks. The label shows whole seconds by integer
        // division, for example 59500 ms becomes 59.
        timer = new CountDownTimer(1000 * 60, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvGetCode.setEnabled(false);
                tvGetCode.setClickable(false);
                tvGetCode.setText(millisUntilFinished / 1000 + "秒");
                tvGetCode.setTextColor(Color.parseColor("#2C1C01"));
            }

            @Override
            public void onFinish() {
                // Re-enables the button without checking the phone length, which is why the click
                // handler checks the length again.
                isCountingDown = false;
                tvGetCode.setText("重新获取");
                tvGetCode.setEnabled(true);
                tvGetCode.setClickable(true);
                tvGetCode.setTextColor(Color.parseColor("#ffffff"));
                tvGetCode.setBackgroundResource(R.drawable.shape_bt_main);
            }
        };
        // Setting isCountingDown stops the phone watcher from reopening the button mid-countdown.
        // Setting smsSend lets Next open, but Next is only re-evaluated on the next edit of any
        // field.
        timer.start();
        tvGetCode.setClickable(false);
        tvGetCode.setBackgroundResource(R.drawable.shape_bt_pri_disable);
        tvGetCode.setTextColor(Color.parseColor("#2C1C01"));
        isCountingDown = true;
        smsSend = true;
        etCode.setEnabled(true);
    }

    /**
     * Cancelling the timer keeps its ticks from updating views after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != timer) {
            timer.cancel();
            isCountingDown = false;
        }
    }
}
