/*
 * Robolectric tests drive the sign-in, registration, password reset, role choice and splash
 * screens by typing into fields and clicking views, then check toasts, started activities and the
 * values stored through SharePUtils. Users live in the server's Store and sent SMS codes are read
 * back from AccountApi; canSignIn and call use the same HTTP interfaces directly to see what the
 * server now accepts. nextStarted waits for the intent an activity fires and open builds the
 * activity it names, which chains one screen to the next. Replies are awaited with waitUntil,
 * inherited from AppTest along with the TEACHER and STUDENT phones, and most tests create fresh
 * users so they don't share state.
 */
package ltd.hyct.examaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import ltd.hyct.examaia.activity.LoginActivity;
import ltd.hyct.examaia.activity.SplashActivity;
import ltd.hyct.examaia.activity.StudentHomeActivity;
import ltd.hyct.examaia.activity.TeacherHomeActivity;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.enums.SPEnum;
import ltd.hyct.examaia.fragment.account.ChooseRoleFragment;
import ltd.hyct.examaia.network.BaseResultModel;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.network.HttpRequestUtilWithoutToken;
import ltd.hyct.examaia.util.SharePUtils;
import ltd.ityll.pianopre_school_education.R;
import retrofit2.Call;
import server.AccountApi;
import server.Store;

/** Sign in, agreement, register, reset password, choose role, start-up routing, 401. */
public class AccountTest extends AppTest {

    /**
     * Shared by freshPhone and not seeded, so numbers differ between runs; freshPhone checks Store
     * for collisions.
     */
    private static final Random random = new Random();

    /**
     * Accepting the agreement dialog on first launch stores consent, so a second LoginActivity
     * shows no new dialog; with consent reset to false, cancelling must finish the activity and
     * kill the process.
     */
    @Test
    public void agreementIsStoredOnceAndExitLeaves() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_layout_logout_sure).performClick();
        assertFalse(dialog.isShowing());
        Robolectric.buildActivity(LoginActivity.class).setup();
        // The shown-dialog count stays at 1, which proves that the second launch skipped the
        // dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Setting FIRST_OPEN_AGREE to false brings the dialog back for the cancel path.
        sp().putBooleanData(SPEnum.FIRST_OPEN_AGREE, false);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_layout_logout_cancel).performClick();
        assertTrue(login.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * The agreement text must carry exactly two URLSpans in this order, and each click must start
     * ACTION_VIEW on the base URL from the examaia.web_url system property plus the page name.
     */
    @Test
    public void agreementLinksOpenThePagesOnThisMachine() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.tv_layout_logout_content);
        URLSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), URLSpan.class);
        String[] pages = {"useragreement.html", "privacypolicy.html"};
        assertEquals(2, links.length);
        for (int i = 0; i < 2; i++) {
            links[i].onClick(content);
            Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(System.getProperty("examaia.web_url") + pages[i], view.getDataString());
        }
    }

    /**
     * Signing in as TEACHER must store the user id and a token and open the teacher home; a new
     * LoginActivity then shows the same phone.
     */
    @Test
    public void signInStoresTokenAndOpensHomeOfRole() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_phone, TEACHER);
        type(login, R.id.et_pwd, "123456");
        login.findViewById(R.id.tv_login).performClick();
        // the home is chosen by user/detail's role, answered for the token just stored
        assertEquals(TeacherHomeActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(Store.userByPhone(TEACHER).id, sp().getStringData(SPEnum.USER_ID, ""));
        // Checks only that some token was stored, because its content comes from the server.
        assertFalse(sp().getStringData(SPEnum.AUTHORIZATION, "").isEmpty());

        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(TEACHER, text(again, R.id.et_phone));
    }

    /**
     * The button needs a valid phone and a long enough password: a 10-digit phone with 1234 stays
     * disabled, STUDENT with 1234 enables it, and 123 disables it again; an empty password and a
     * wrong one each give their own toast.
     */
    @Test
    public void signInRefusesShortEmptyAndWrongInput() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView button = login.findViewById(R.id.tv_login);
        type(login, R.id.et_phone, "1380000000");
        type(login, R.id.et_pwd, "1234");
        assertFalse(button.isEnabled());
        type(login, R.id.et_phone, STUDENT);
        assertTrue(button.isEnabled());
        type(login, R.id.et_pwd, "123");
        assertFalse(button.isEnabled());

        // The keyboard's Done action still validates even though the button is disabled for an
        // empty password.
        type(login, R.id.et_pwd, "");
        ((EditText) login.findViewById(R.id.et_pwd)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        type(login, R.id.et_pwd, "654321");
        button.performClick();
        // A wrong password must leave no started activity and no stored token.
        waitUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", sp().getStringData(SPEnum.AUTHORIZATION, ""));
    }

    /**
     * Walks through registration: a malformed phone is refused at once without waiting for a
     * reply, a code goes to a fresh phone, a wrong code is refused after the server answers, and
     * the right code leads to the set-password screen, after which the new account can sign in.
     */
    @Test
    public void registerWithSmsCodeThenSignIn() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_register).performClick();
        Activity register = open(nextStarted(login));
        type(register, R.id.et_phone, "12345678901");
        register.findViewById(R.id.tv_get_code).performClick();
        assertEquals("手机号格式不正确，请重新输入", ShadowToast.getTextOfLatestToast());
        String phone = freshPhone();
        type(register, R.id.et_phone, phone);
        register.findViewById(R.id.tv_get_code).performClick();
        waitUntil(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // AccountApi keeps the code sent to each phone, so the test can type the right one.
        String code = AccountApi.lastSmsCode(phone);
        // the number sent the code is the one registered and stored, whatever the field says now
        type(register, R.id.et_phone, freshPhone());

        // Any six-digit code other than the real one: 111111 if the real code is 000000, otherwise
        // 000000.
        type(register, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        register.findViewById(R.id.tv_next).performClick();
        waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(register).getNextStartedActivity());

        type(register, R.id.et_code, code);
        register.findViewById(R.id.tv_next).performClick();
        Activity setPwd = open(nextStarted(register));
        type(setPwd, R.id.et_pwd, "abc123");
        setPwd.findViewById(R.id.tv_next).performClick();
        waitUntil(setPwd::isFinishing);
        assertTrue(canSignIn(phone, "abc123"));
        // USER_PHONE must hold the phone that received the code, not the second fresh number left
        // in the field.
        assertEquals(phone, sp().getStringData(SPEnum.USER_PHONE, ""));
    }

    /**
     * Resets a fresh user's password through SMS; afterwards the server must refuse the old 123456
     * and accept newpwd1.
     */
    @Test
    public void resetPasswordReplacesTheOldOne() {
        Store.User user = newUser(null);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_reget_pwd).performClick();
        Activity reset = open(nextStarted(login));
        type(reset, R.id.et_phone, user.phone);
        reset.findViewById(R.id.tv_get_code).performClick();
        waitUntil(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        type(reset, R.id.et_code, AccountApi.lastSmsCode(user.phone));
        type(reset, R.id.et_pwd, "newpwd1");
        reset.findViewById(R.id.tv_next).performClick();
        waitUntil(reset::isFinishing);
        assertEquals("密码设置成功，请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(canSignIn(user.phone, "123456"));
        assertTrue(canSignIn(user.phone, "newpwd1"));
    }

    /**
     * A user without a role signs in and is sent to role choice; picking student and boy without a
     * name is refused, and with a name the role, name and sex must reach both the local settings
     * and the server.
     */
    @Test
    public void chooseRoleAfterFirstSignIn() {
        Store.User user = newUser(null);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_phone, user.phone);
        type(login, R.id.et_pwd, "123456");
        login.findViewById(R.id.tv_login).performClick();
        Activity choose = open(nextStarted(login));
        choose.findViewById(R.id.rl_student).performClick();
        choose.findViewById(R.id.tv_boy).performClick();
        choose.findViewById(R.id.tv_next).performClick();
        assertEquals("请输入真实姓名", ShadowToast.getTextOfLatestToast());
        type(choose, R.id.et_name, "小红");
        choose.findViewById(R.id.tv_next).performClick();

        assertEquals(StudentHomeActivity.class.getName(), nextStarted(choose).getComponent().getClassName());
        assertEquals("STUDENT", sp().getStringData(SPEnum.USER_ROLE, ""));
        Map<?, ?> detail = (Map<?, ?>) call(HttpRequestUtil.mRequestInterface.userDetial()).getData();
        assertEquals("STUDENT", detail.get("currentRole"));
        assertEquals("小红", detail.get("username"));
        // Gson reads JSON numbers into an untyped Map as Double, so the sex chosen with tv_boy is
        // compared as 1.0.
        assertEquals(1.0, detail.get("sex"));
    }

    /**
     * Stored credentials decide where the splash leads: a student who signs in goes home, a user
     * without a role gets the role fragment, and a wrong password or an empty store leads to
     * login.
     */
    @Test
    public void splashRoutesByStoredSignIn() {
        assertEquals(StudentHomeActivity.class.getName(), splash(STUDENT, "123456", true).getComponent().getClassName());
        Intent noRole = splash(newUser(null).phone, "123456", true);
        // Role choice opens inside a fragment host activity, so the test finds it by fragment tag
        // and not by activity class.
        assertNotNull(((FragmentActivity) open(noRole)).getSupportFragmentManager().findFragmentByTag("ChooseRoleFragment"));
        assertEquals(LoginActivity.class.getName(), splash(TEACHER, "wrong1", false).getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), splash("", "", false).getComponent().getClassName());
    }

    /**
     * A request made with a token the server refuses must clear every setting, finish the screen,
     * show the timeout toast and open LoginActivity.
     */
    @Test
    public void expiredTokenClearsSettingsAndOpensLogin() {
        signIn(newUser(null).phone);
        // Overwrites the real token after signIn, so the next request carries a value the server
        // refuses.
        sp().putStringData(SPEnum.AUTHORIZATION, "expired");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Opens ChooseRoleFragment directly; submitting it is the request that meets the bad
        // token.
        FragmentHolderActivity.startFragmentInNewActivity(login, ChooseRoleFragment.newInstance());
        Activity choose = open(shadowOf(login).getNextStartedActivity());
        type(choose, R.id.et_name, "小红");
        choose.findViewById(R.id.tv_next).performClick();
        waitUntil(choose::isFinishing);
        assertEquals("登录超时", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
        // An empty getAll shows that the whole preferences file was cleared, not only the token.
        assertTrue(sp().settings.getAll().isEmpty());
    }

    /** Starts SplashActivity with this phone and password stored; the activity it opens. */
    private static Intent splash(String phone, String pwd, boolean signsIn) {
        // Starts from empty preferences so earlier tests' sign-in data cannot steer the routing;
        // commit has finished before the puts that follow.
        sp().settings.edit().clear().commit();
        sp().putStringData(SPEnum.USER_PHONE, phone);
        sp().putStringData(SPEnum.USER_PWD, pwd);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // the replies first, as a network faster than the splash delay brings them, then the delay
        long end = System.currentTimeMillis() + 5000;
        // Only when a sign-in is expected, the main looper is drained every 5 ms until USER_ID
        // appears or 5 seconds pass; waitUntil then waits for the splash to finish.
        while (signsIn && System.currentTimeMillis() < end && sp().getStringData(SPEnum.USER_ID, "").isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(5);
        }
        waitUntil(splash::isFinishing);
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * Adds a user straight to the server's Store with password 123456 and the given role; with
     * null, sign-in routes the user to role choice.
     */
    private static Store.User newUser(String role) {
        Store.User user = new Store.User();
        user.id = Store.newId();
        user.phone = freshPhone();
        user.password = "123456";
        user.currentRole = role;
        Store.users().add(user);
        return user;
    }

    private static String freshPhone() {
        String phone;
        do {
            // 139 plus eight zero-padded digits always makes 11 digits that RegularUtils accepts;
            // a draw of 42 gives 13900000042.
            phone = "139" + String.format("%08d", random.nextInt(100000000));
        } while (Store.userByPhone(phone) != null);
        return phone;
    }

    /**
     * Asks the login endpoint directly, without a token; code 200 means accepted and anything else
     * returns false.
     */
    private static boolean canSignIn(String phone, String pwd) {
        Map<String, String> map = new HashMap<>();
        map.put("username", phone);
        map.put("password", pwd);
        return call(HttpRequestUtilWithoutToken.mRequestInterface.login(map)).getCode() == 200;
    }

    /**
     * Runs the Retrofit call synchronously on the test thread, turning an IOException into an
     * AssertionError so the test fails there.
     */
    private static BaseResultModel call(Call<BaseResultModel> call) {
        try {
            return call.execute().body();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the activity to start another one and builds that one. */
    private static Intent nextStarted(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so the one-element array keeps the
        // intent that the polling lambda found.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Builds and fully sets up the activity class the intent names, passing the intent along so
     * its extras arrive; an unknown class fails the test.
     */
    private static Activity open(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * setText runs the field's text watchers, so views that react to typing, such as the sign-in
     * button, update.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The same SharePUtils singleton the app uses, so the test reads and writes the app's own
     * stored values.
     */
    private static SharePUtils sp() {
        return SharePUtils.getInstence();
    }
}
