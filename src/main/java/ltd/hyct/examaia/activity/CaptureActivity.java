package ltd.hyct.examaia.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import ltd.hyct.examaia.core.BaseActivity;
import ltd.ityll.pianopre_school_education.R;

/**
 * Scans a code and returns its text to the caller, using the result code the caller passed in.
 */
public class CaptureActivity extends BaseActivity {

    /**
     * 手电筒是否开启
     */
    public static boolean isOpen = false;
    /**
     * -1 equals RESULT_OK, so when no code is passed, a scan is reported as RESULT_OK.
     */
    private int resultCode = -1;

    private CaptureFragment cfm;

    @Override
    protected int getContentView() {
        return R.layout.activity_capture;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be read before the callback can fire, because a successful scan replies with
        // resultCode.
        getParam();
        // A new camera starts with the light off, so the static flag must match it.
        isOpen = false;
        cfm = new CaptureFragment();
        CodeUtils.setFragmentArgs(cfm, R.layout.my_capture);
        CodeUtils.AnalyzeCallback analyzeCallback = new CodeUtils.AnalyzeCallback() {
            @Override
            public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt(CodeUtils.RESULT_TYPE, CodeUtils.RESULT_SUCCESS);
                bundle.putString(CodeUtils.RESULT_STRING, result);
                intent.putExtras(bundle);
                // A successful scan and a failed one both use the caller's code. Callers tell
                // the two apart by RESULT_TYPE.
                setResult(resultCode, intent);
                finish();
                // isOpen is static and outlives this activity. Here, only a successful scan clears
                // it; onCreate also clears it for each new scan.
                isOpen = false;
            }

            @Override
            public void onAnalyzeFailed() {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt(CodeUtils.RESULT_TYPE, CodeUtils.RESULT_FAILED);
                bundle.putString(CodeUtils.RESULT_STRING, "");
                intent.putExtras(bundle);
                setResult(resultCode, intent);
                finish();
            }
        };
        cfm.setAnalyzeCallback(analyzeCallback);
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_container, cfm).commit();
        initView();
    }

    /**
     * Builds the extras for starting this activity. The key must match the one read in getParam.
     */
    public static Bundle initParam(int resultCode) {
        Bundle param = new Bundle();
        param.putInt("resultCode", resultCode);
        return param;
    }

    private void getParam() {
        resultCode = getIntent().getIntExtra("resultCode", -1);
    }

    private void initView() {
        ConstraintLayout constraintLayout = findViewById(R.id.constraintlayout);
        // Tapping anywhere on the layout toggles the flashlight, and isOpen tracks its state.
        constraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 切换闪光灯
                if (!isOpen) {
                    CodeUtils.isLightEnable(true);
                    isOpen = true;
                } else {
                    CodeUtils.isLightEnable(false);
                    isOpen = false;
                }
            }
        });

    }

    /**
     * 返回事件
     */
    public void BackAction(View view) {
        finish();
    }


}
