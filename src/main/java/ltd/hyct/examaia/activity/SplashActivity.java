/*
 * Shows the splash screen and then sends the user on once two things have both happened: a
 * 1.5-second timer has fired and an automatic login attempt has ended. onCreate sizes the
 * sheet-music page to the display, creates the shared BassMidi instance if there is none, and
 * starts the timer and the login together. A login with stored phone and password that returns a
 * non-empty body stores that body as the token, marks success and fetches user details into
 * SharePUtils. The timer and every login path end in checkGo. checkGo is synchronized and guarded
 * by hasGone, so only one call navigates: a successful login goes to a screen chosen by the stored
 * role, and anything else goes to the login screen.
 */
package ltd.hyct.examaia.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.un4seen.bass.my.BassMidi;

import java.util.HashMap;
import java.util.Map;

import ltd.hyct.examaia.core.BaseActivity;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.enums.SPEnum;
import ltd.hyct.examaia.fragment.account.ChooseRoleFragment;
import ltd.hyct.examaia.moudle.result.ResultUserDetailModel;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.network.HttpRequestUtilWithoutToken;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.SharePUtils;
import ltd.hyct.sheetliblibrary.sheet.application.MyApplication;
import ltd.hyct.sheetliblibrary.sheet.keyboard.SheetMusicKey;
import ltd.ityll.pianopre_school_education.R;

/**
 * Handles the app splash screen.
 */
public class SplashActivity extends BaseActivity {
    /**
     * Holds the delayed splash timer; onDestroy clears its pending callbacks and nulls it.
     */
    private Handler sHandler = new Handler();
    private LottieAnimationView ltGift;
    private ImageView ivSplash;
    /**
     * These three flags are set by the timer runnable and the login callback and read together in
     * checkGo.
     */
    private volatile boolean onTime = false;
    private volatile boolean loginBack = false;
    private volatile boolean loginSuccess = false;
    /**
     * Only read and written inside the synchronized checkGo, which makes navigation a one-time
     * action.
     */
    private boolean hasGone = false;
    private TextView tv_activity_splash_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 21) {
            //5.0 以上 透明状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The platform applies setStatusBarColor only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
            // set and FLAG_TRANSLUCENT_STATUS cleared, so both flag changes must come before it.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        ivSplash = findViewById(R.id.iv_splash);
        ltGift = findViewById(R.id.lt_gift);
        // Width is the display width minus the R.dimen.dp_60 dimension in pixels, truncated to
        // int; for example, if that dimension resolves to 180 on a 1080-pixel display, PageWidth
        // becomes 900.
        SheetMusicKey.PageWidth = (int) (getWindow().getWindowManager().getDefaultDisplay().getWidth() - getResources().getDimension(R.dimen.dp_60));
        SheetMusicKey.PageHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
        // The instance lives on MyApplication, so it is created once per process and later
        // launches of this screen reuse it.
        if (MyApplication.bassMidi == null) {
            MyApplication.bassMidi = new BassMidi(getApplicationInfo(), this.getAssets(), getApplication());
        }
        // The timer and the login run in parallel; whichever finishes last lets checkGo navigate.
        goMainOrGuide();
        autoLogin();
    }

    private void goMainOrGuide() {
        // read existing value
        SharePUtils.getInstence().getBooleanData(this, SPEnum.HAS_OPENED.getKey(), false);
        // The 1500 ms delay is the minimum time the splash stays up, even if login answers at
        // once.
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onTime = true;
                checkGo();
            }
        }, 1500);
    }

    private void enterGuideMainActivity() {
    }

    private void autoLogin() {
        String username = SharePUtils.getInstence().getStringData(SPEnum.USER_PHONE.getKey(), "");
        String pwd = SharePUtils.getInstence().getStringData(SPEnum.USER_PWD.getKey(), "");
        // Credentials are read with an empty default, so a missing phone or password skips the
        // network call entirely.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(pwd)) {
            Map<String, String> map = new HashMap<>();
            map.put("deviceId", getDeviceId_2());
            map.put("password", pwd);
            map.put("username", username);
            HttpRequestUtilWithoutToken.mRequestInterface.login(map)
                    .enqueue(new BaseCallback() {
                        @Override
                        public void responseInfo(boolean isError, String urlStr, String body) {
                            // Set before the outcome is checked, so a failed or empty reply still
                            // lets checkGo move on to the login screen.
                            loginBack = true;
                            if (!isError) {
                                if (!TextUtils.isEmpty(body)) {
                                    // Every double quote is stripped from the body before it is
                                    // stored as the token, so a quoted string reply such as "abc"
                                    // is saved as abc.
                                    SharePUtils.getInstence().putStringData(getHostActivity(),SPEnum.AUTHORIZATION.getKey(), body.replaceAll("\"", ""));
                                    loginSuccess = true;
                                    // checkGo is not called on this path; the user-detail callback
                                    // calls it once the details arrive.
                                    getUserInfo();
                                } else {
                                    checkGo();
                                }
                            } else {
                                checkGo();
                            }
                        }
                    });
        } else {
            // With no stored credentials the login counts as finished but not successful, so the
            // timer's checkGo opens LoginActivity.
            loginBack = true;
            checkGo();
        }
    }

    private void getUserInfo() {
        // Uses HttpRequestUtil rather than the HttpRequestUtilWithoutToken client used for the
        // login call.
        HttpRequestUtil.mRequestInterface.userDetial().enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String body) {
                dismissLoadingDialog();
                if (!isError) {
                    // The role saved here is what enterMainActivity reads to choose the home
                    // screen.
                    ResultUserDetailModel model = GsonUtil.getInstance().getGson().fromJson(body, ResultUserDetailModel.class);
                    SharePUtils.getInstence().putStringData(getHostActivity(),SPEnum.USER_ID.getKey(), model.getId());
                    SharePUtils.getInstence().putStringData(getHostActivity(),SPEnum.USER_NAME.getKey(), model.getUsername());
                    SharePUtils.getInstence().putIntData(getHostActivity(),SPEnum.USER_SEX.getKey(), model.getSex());
                    SharePUtils.getInstence().putStringData(getHostActivity(),SPEnum.USER_ROLE.getKey(), model.getCurrentRole());
                    SharePUtils.getInstence().putStringData(getHostActivity(),SPEnum.USER_HEAD.getKey(), model.getImage());
                    SharePUtils.getInstence().putBooleanData(getHostActivity(),SPEnum.USER_VIP.getKey(), model.isHasVip());
                    checkGo();
                } else {
                    // On error the body is shown as a toast, and navigation still goes ahead with
                    // loginSuccess true, using whatever role was already stored.
                    toast(body);
                    checkGo();
                }
            }
        });
    }

    /**
     * Called by the timer and by the network callbacks. Only the first call that finds both onTime
     * and loginBack set navigates away.
     */
    private synchronized void checkGo() {
        // Example: the timer fires at 1500 ms while login is still pending, so loginBack is false
        // and nothing happens; the later callback then finds both flags set and navigates.
        if (onTime && loginBack && !hasGone) {
            hasGone = true;
            if (loginSuccess) {
                enterMainActivity();
            } else {
                startActivity(new Intent(getHostActivity(), LoginActivity.class));
                finish();
            }
        }
    }

    private void enterMainActivity() {
        // With no token it goes to LoginActivity; the role STUDENT or TEACHER opens that home
        // screen; an empty or other role opens ChooseRoleFragment. Every branch finishes the
        // splash, so Back does not return to it.
        if (!TextUtils.isEmpty(SharePUtils.getInstence().getStringData(SPEnum.AUTHORIZATION.getKey(),""))){
            if (!TextUtils.isEmpty(SharePUtils.getInstence().getStringData(SPEnum.USER_ROLE.getKey(),""))){
                switch (SharePUtils.getInstence().getStringData(SPEnum.USER_ROLE.getKey(),"")){
                    case "STUDENT":
                        startActivity(new Intent(getHostActivity(), StudentHomeActivity.class));
                        finish();
                        break;
                    case "TEACHER":
                        startActivity(new Intent(getHostActivity(), TeacherHomeActivity.class));
                        finish();
                        break;
                    default:
                        FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), ChooseRoleFragment.newInstance());
                        finish();
                        break;
                }
            }else {
                FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), ChooseRoleFragment.newInstance());
                finish();
            }
        }else {
            startActivity(new Intent(getHostActivity(), LoginActivity.class));
            finish();
        }
    }

    @SuppressLint("MissingPermission")
    public String getDeviceId_2() {
        // Returns the platform ANDROID_ID, sent as deviceId with the login request.
        return Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    @Override
    protected int getContentView() {
        // onCreate looks up iv_splash and lt_gift in this layout after super.onCreate.
        return R.layout.activity_splash;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sHandler != null) {
            // Removing the pending runnable stops the timer from calling checkGo after the
            // activity is destroyed.
            sHandler.removeCallbacksAndMessages(null);
            sHandler = null;
        }
    }
}
