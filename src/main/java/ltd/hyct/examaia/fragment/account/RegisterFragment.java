/*
 * Drives the first registration step. The user enters an 11-character phone number, requests an
 * SMS code, types the 6-character code, and goes on. Two text watchers recompute the button states
 * from the phone length, the code length and two flags. isCountingDown blocks new code requests
 * during the 60-second wait. smsSend stays false until a send succeeds, so the next button cannot
 * be enabled before that. sendSms stores the checked number in phoneNum, and checkCode later
 * verifies against that stored number rather than the current field text. After verification it
 * opens the password screen in a new activity with the number and code, then finishes this one.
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

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.enums.SPEnum;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtilWithoutToken;
import ltd.hyct.examaia.util.RegularUtils;
import ltd.hyct.examaia.util.SharePUtils;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.ityll.pianopre_school_education.R;

public class RegisterFragment extends BaseFragment {

    private ColorTextView tvToLogin;
    private EditText etPhone;
    private ImageView ivClear;
    private EditText etCode;
    private TextView tvGetCode;
    private TextView tvNext;
    /**
     * Set only by sendSms to the trimmed phone text. checkCode and the next screen read this
     * value, so editing the field after sending does not change which number is verified.
     */
    private String phoneNum;
    private CountDownTimer timer;
    /**
     * True from a successful send until the timer finishes or the fragment is destroyed. While it
     * is true, both the phone watcher and the get-code click handler refuse new requests.
     */
    private boolean isCountingDown = false;
    /**
     * Becomes true after the first successful send and is never reset in this class. After that,
     * later watcher runs can enable next without another send.
     */
    private boolean smsSend = false;

    public static RegisterFragment newInstance() {
        Bundle bundle = new Bundle();
        RegisterFragment fragment = new RegisterFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void initData() {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvToLogin = findViewById(R.id.tv_to_login);
        etPhone = findViewById(R.id.et_phone);
        ivClear = findViewById(R.id.iv_clear);
        etCode = findViewById(R.id.et_code);
        tvGetCode = findViewById(R.id.tv_get_code);
        tvNext = findViewById(R.id.tv_next);
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && s.toString().length() > 0) {
                    ivClear.setVisibility(View.VISIBLE);
                    // The get-code button is enabled only at exactly 11 characters. For example,
                    // 10 or 12 characters disable it, and a running countdown disables it even at
                    // 11.
                    if (s.toString().length() == 11 && !isCountingDown) {
                        tvGetCode.setEnabled(true);
                        tvGetCode.setBackgroundResource(R.drawable.shape_bt_main);
                        tvGetCode.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        tvGetCode.setEnabled(false);
                        tvGetCode.setBackgroundResource(R.drawable.shape_bt_pri_disable);
                        tvGetCode.setTextColor(Color.parseColor("#2C1C01"));
                    }
                } else {
                    ivClear.setVisibility(View.GONE);
                    tvGetCode.setEnabled(false);
                    tvGetCode.setBackgroundResource(R.drawable.shape_bt_pri_disable);
                    tvGetCode.setTextColor(Color.parseColor("#2C1C01"));
                }
                // Next needs all three conditions at once. The code watcher below repeats the same
                // check, so an edit to either field updates the button.
                if (s.toString().length() == 11 && etCode.getEditableText().toString().length() == 6 && smsSend) {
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
                if (s.toString().length() == 6 && etPhone.getEditableText().toString().length() == 11 && smsSend) {
                    tvNext.setBackgroundResource(R.drawable.shape_bt_main);
                    tvNext.setClickable(true);
                } else {
                    tvNext.setClickable(false);
                    tvNext.setBackgroundResource(R.drawable.shape_bt_main_disable);
                }
            }
        });
        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etPhone.setText("");
            }
        });
        tvGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the watcher's guard because onFinish re-enables the button without
                // looking at the phone length.
                if (etPhone.getEditableText().toString().length() != 11 || isCountingDown) {
                    return;
                }
                sendSms();
            }
        });
        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCode();
            }
        });
        tvToLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHostActivity().finish();
            }
        });
        initData();
    }

    @Override
    protected int setContentView() {
        return R.layout.activity_register;
    }

    @Override
    protected void lazyLoad() {

    }

    /**
     * The loading dialog is shown first, so the early return must dismiss it. The response
     * callback dismisses it on both success and error.
     */
    private void checkCode() {
        showLoadingDialog();
        if (etCode.getText().toString().trim().length() <= 0) {
            dismissLoadingDialog();
            toast("请输入验证码");
            return;
        }
        // Verifies against phoneNum, the number captured by the last sendSms, paired with the
        // trimmed code text.
        HttpRequestUtilWithoutToken.mRequestInterface.verifySms(phoneNum, etCode.getText().toString().trim()).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String msg) {
                dismissLoadingDialog();
                if (!isError) {
                    // The stored phone and the next screen both use phoneNum, the verified number.
                    SharePUtils.getInstence().putStringData(SPEnum.USER_PHONE, phoneNum);
                    // The code handed on is the trimmed field text read when the response arrives.
                    FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), RegisterSetPwdFragment.newInstance(phoneNum, etCode.getText().toString().trim()));
                    // Finishing the host activity means this screen is not left behind the
                    // password screen.
                    getHostActivity().finish();
                } else {
                    toast(msg);
                }
            }
        });
    }

    private void sendSms() {
        showLoadingDialog();
        // Captured before validation. RegularUtils.isPhoneNum decides the format, beyond the plain
        // 11-character length the UI checks.
        phoneNum = etPhone.getText().toString().trim();
        if (!RegularUtils.isPhoneNum(phoneNum)) {
            dismissLoadingDialog();
            toast("手机号格式不正确，请重新输入");
            return;
        }
        HttpRequestUtilWithoutToken.mRequestInterface.sendSms(phoneNum).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String msg) {
                dismissLoadingDialog();
                if (!isError) {
                    toast("验证码已发送");
                    // Blocks taps at once. From then on, each tick also sets enabled to false
                    // until onFinish restores the button.
                    tvGetCode.setClickable(false);
                    tvGetCode.setBackgroundResource(R.drawable.shape_bt_pri_disable);
                    tvGetCode.setTextColor(Color.parseColor("#2C1C01"));
                    isCountingDown = true;
                    smsSend = true;
                    etCode.setEnabled(true);
                    etCode.requestFocus();
                    // Runs 60000 ms in total with a tick every 1000 ms, so the label counts down
                    // roughly once per second.
                    timer = new CountDownTimer(60000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            tvGetCode.setEnabled(false);
                            tvGetCode.setClickable(false);
                            // Integer division drops the fraction. For example, 45500 ms remaining
                            // shows as 45 followed by the seconds suffix.
                            tvGetCode.setText(millisUntilFinished / 1000 + "秒");
                            tvGetCode.setTextColor(Color.parseColor("#2C1C01"));
                        }

                        @Override
                        public void onFinish() {
                            // Clearing the flag lets the phone watcher and click handler accept a
                            // new request. The label switches to a retry text.
                            isCountingDown = false;
                            tvGetCode.setText("重新获取");
                            tvGetCode.setEnabled(true);
                            tvGetCode.setClickable(true);
                            tvGetCode.setTextColor(Color.parseColor("#ffffff"));
                            tvGetCode.setBackgroundResource(R.drawable.shape_bt_main);
                        }
                    };
                    timer.start();
                } else {
                    toast(msg);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from updating the views of a destroyed fragment. timer
        // stays null if no send ever succeeded.
        if (timer != null) {
            timer.cancel();
            isCountingDown = false;
        }
    }
}
