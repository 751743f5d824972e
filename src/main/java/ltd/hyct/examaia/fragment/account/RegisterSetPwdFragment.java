/*
 * Second registration step. It takes the phone number and SMS code passed in the arguments and
 * collects a password of at least six characters. All three go out in one register request. The
 * password watcher controls the next button and the clear icon. register re-checks the trimmed
 * length before sending. A successful response finishes the host activity, and a failure shows the
 * server message.
 */
package ltd.hyct.examaia.fragment.account;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.provider.Settings;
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
import ltd.ityll.pianopre_school_education.R;

public class RegisterSetPwdFragment extends BaseFragment {

    private ImageView ivBack;
    private EditText etPwd;
    private ImageView ivClear;
    private TextView tvNext;
    /**
     * Filled from getDeviceId during onViewCreated.
     */
    String IMEI = "";
    private String code;
    private String phone;

    /**
     * The keys DATA1 and DATA2 must match the reads in onViewCreated. RegisterFragment calls this
     * with the verified number and code.
     */
    public static RegisterSetPwdFragment newInstance(String phone,String code) {
        Bundle bundle = new Bundle();
        bundle.putString("DATA1",phone);
        bundle.putString("DATA2",code);
        RegisterSetPwdFragment fragment = new RegisterSetPwdFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments is non-null when the fragment is created through newInstance, which always
        // sets a bundle.
        phone = getArguments().getString("DATA1");
        code = getArguments().getString("DATA2");
        ivBack = findViewById(R.id.iv_back);
        etPwd = findViewById(R.id.et_pwd);
        ivClear = findViewById(R.id.iv_clear);
        tvNext = findViewById(R.id.tv_next);
        IMEI = getDeviceId();
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHostActivity().finish();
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
                // The length counts spaces. For example, "abc" followed by three spaces has six
                // characters and enables next.
                if (s.toString().length() >= 6) {
                    tvNext.setClickable(true);
                    tvNext.setBackgroundResource(R.drawable.shape_bt_main);
                } else {
                    tvNext.setClickable(false);
                    tvNext.setBackgroundResource(R.drawable.shape_bt_main_disable);
                }
                // The clear icon shows for any non-empty text, independent of the six-character
                // rule.
                if (s.toString().length() > 0) {
                    ivClear.setVisibility(View.VISIBLE);
                } else {
                    ivClear.setVisibility(View.GONE);
                }
            }
        });
        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etPwd.setText("");
            }
        });
        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_register_setpwd;
    }

    @Override
    protected void lazyLoad() {

    }

    private void register() {
        // Because the length above is untrimmed, an entry padded with spaces to six characters can
        // reach this point. It is rejected here unless six characters remain after trimming.
        if(etPwd.getText().toString().trim().length()<6){
            toast("请输入密码");
            return;
        }
        // The request body carries the code, the trimmed password and the phone number under these
        // three keys.
        Map<String,String> map = new HashMap<>();
        map.put("checkCode",code);
        map.put("password",etPwd.getText().toString().trim());
        map.put("phoneNum",phone);
        HttpRequestUtilWithoutToken.mRequestInterface.register(map).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String msg) {
                // On success nothing is stored locally; only the host activity is closed.
                if(!isError){
                    getHostActivity().finish();
                }else {
                    toast(msg);
                }
            }
        });
    }

    /**
     * Reads Settings.Secure.ANDROID_ID through the host activity's content resolver, so the
     * fragment must be attached to that activity when this is called.
     */
    @SuppressLint("MissingPermission")
    public String getDeviceId() {
        String deviceId = Settings.Secure.getString(getHostActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceId;
    }

    private void goToRoleSelectActivity() {
    }
}
