/*
 * Drives the student side of the app through Robolectric against the Store backend, which the
 * tests also read and change directly. Each test signs in a fresh student with a chosen VIP span,
 * builds the real activities, clicks their views, and then checks both the screens and the Store
 * tables the clicks changed. Navigation helpers chain together: openSettings goes from home to
 * profile to settings, and next follows the intent an activity just started into a new activity of
 * the asserted class. The update test changes the shared app version row and restores it in a
 * finally block, because the other tests rely on that row being the current version.
 */
package ltd.hyct.examaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;

import ltd.hyct.examaia.activity.LoginActivity;
import ltd.hyct.examaia.activity.MyWebActivity;
import ltd.hyct.examaia.activity.StudentHomeActivity;
import ltd.hyct.examaia.activity.VipProductActivity;
import ltd.hyct.examaia.enums.SPEnum;
import ltd.hyct.examaia.file.FileManager;
import ltd.hyct.examaia.util.SharePUtils;
import ltd.ityll.pianopre_school_education.R;
import server.PayApi;
import server.Store;
import server.StudentApi;

/** Student home: the VIP gate and items, the update check, profile and settings. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StudentHomeTest extends AppTest {

    /**
     * Parses the end times the Store keeps on VIP rows, so a test can reformat them the way the
     * screen under test does. The expiry dialog ends the day with 号 and the profile ends it with
     * 日.
     */
    private static final SimpleDateFormat SERVER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /** A new student, signed in; VIP until an hour past that many days from now, none if days < 0. */
    private static Store.User student(int vipDays) {
        Store.User user = newUser("STUDENT", "学生");
        // A negative count skips vip entirely, so the student has no VIP row at all. Zero or more
        // gives one.
        if (vipDays >= 0) {
            vip(user, vipDays);
        }
        // Sign-in runs after the VIP step, so any home built afterwards starts with the VIP state
        // already in the Store.
        signIn(user.phone);
        return user;
    }

    /**
     * Takes the first row of appVersions as the one version row. Raising its index makes the home
     * offer an update, as the update test shows.
     */
    private static StudentApi.AppVersion appVersion() {
        return Store.table("appVersions", StudentApi.AppVersion.class).get(0);
    }

    /** The activity the given one started, built as the system would. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call to next
        // needs its own start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building with the very intent that was started hands the new activity the extras the app
        // put on it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Home, then the profile opened from the portrait at its top. */
    private static Activity openProfile() {
        StudentHomeActivity home = Robolectric.buildActivity(StudentHomeActivity.class).setup().get();
        // The portrait lives in the fragment tagged StudentHomeFragment, not in the activity's own
        // layout, so it is reached through the fragment manager. setup() has already run the
        // fragment transactions, so getView is non-null here.
        home.getSupportFragmentManager().findFragmentByTag("StudentHomeFragment").getView().findViewById(R.id.iv_head).performClick();
        return next(home, ltd.hyct.examaia.core.FragmentHolderActivity.class);
    }

    private static Activity openSettings() {
        Activity profile = openProfile();
        // The settings icon sits on the profile page, so settings is a second
        // FragmentHolderActivity started from the first.
        profile.findViewById(R.id.iv_set).performClick();
        return next(profile, ltd.hyct.examaia.core.FragmentHolderActivity.class);
    }

    @Test
    public void withoutVipEachStartOfTheHomeOpensVipProducts() {
        // With -1 the student has no VIP at all.
        student(-1);
        ActivityController<StudentHomeActivity> home = Robolectric.buildActivity(StudentHomeActivity.class).setup();
        // The first start opens VipProductActivity. Reading the intent here consumes it, so the
        // later assertion needs a new start.
        assertEquals(VipProductActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
        // Drives the same activity through stop and restart. A second VIP-products intent shows
        // the gate also runs when the home comes back to the foreground, not only on create.
        home.pause().stop().restart().start().resume();
        assertEquals(VipProductActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vipItemsAreListedAndPayingByAlipayOrWechatEndsUnpaid() {
        Store.User user = student(-1);
        VipProductActivity activity = Robolectric.buildActivity(VipProductActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_vip_product);
        List<PayApi.Item> items = Store.table("payItems", PayApi.Item.class);
        // Rows bind only after the items arrive, so the wait compares the child count with the
        // table size. This relies on every item fitting on screen as a child view.
        waitUntil(() -> list.getChildCount() == items.size());
        // The price is shown as the raw price value with a ¥ prefix, and the description is copied
        // as stored.
        assertEquals("¥" + items.get(0).price, ((TextView) list.getChildAt(0).findViewById(R.id.tv_item_vip_product_price)).getText().toString());
        assertEquals(items.get(1).desc, ((TextView) list.getChildAt(1).findViewById(R.id.tv_item_vip_product_desc)).getText().toString());

        TextView notice = activity.findViewById(R.id.tv_vip_product_notice);
        // Selects the second item. The payment method is left at its default, which the following
        // notice shows to be Alipay.
        list.getChildAt(1).performClick();
        activity.findViewById(R.id.tv_vip_product_pay).performClick();
        // The Alipay attempt ends with a notice saying payment is incomplete and VIP not opened,
        // with the Alipay-unavailable reason in brackets. The same text is also shown as a toast.
        waitUntil(() -> notice.length() > 0);
        assertEquals("支付未完成，会员未开通（支付宝不可用，未完成支付）", notice.getText().toString());
        assertEquals(notice.getText().toString(), ShadowToast.getTextOfLatestToast());

        // Clearing the notice makes the next wait react only to the WeChat result, not to the
        // Alipay text still on screen.
        notice.setText("");
        activity.findViewById(R.id.ll_vip_product_pay_wx).performClick();
        activity.findViewById(R.id.tv_vip_product_pay).performClick();
        // WeChat pay opens a dialog with a code image inside the app. The test checks only that
        // the image has a drawable.
        waitUntil(() -> shownDialog(R.id.iv_dialog_vip_wx_code) != null);
        Dialog code = shownDialog(R.id.iv_dialog_vip_wx_code);
        assertNotNull(((ImageView) code.findViewById(R.id.iv_dialog_vip_wx_code)).getDrawable());
        // Tapping done with nothing paid ends in the shorter notice, without a bracketed reason.
        code.findViewById(R.id.tv_dialog_vip_wx_code_done).performClick();
        waitUntil(() -> notice.length() > 0);
        assertEquals("支付未完成，会员未开通", notice.getText().toString());

        // Each pay attempt made its own order, one for Alipay and one for WeChat, both for the
        // second item and both unpaid. The user stays non-VIP and the product page stays open for
        // another try.
        int orders = 0;
        for (PayApi.Order order : Store.table("orders", PayApi.Order.class)) {
            if (order.userId.equals(user.id)) {
                orders++;
                assertEquals(items.get(1).itemId, order.itemId);
                assertFalse(order.paid);
            }
        }
        assertEquals(2, orders);
        assertFalse(user.hasVip);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void vipHomeShowsTheExpiryDialogWith30DaysLeft() throws Exception {
        Store.User user = student(30);
        StudentHomeActivity home = Robolectric.buildActivity(StudentHomeActivity.class).setup().get();
        // A VIP ending 30 days and an hour from now brings up the expiry notice. No VIP products
        // page is started, because the student is VIP.
        waitUntil(() -> shownDialog(R.id.tv_dialog_student_vip_notice) != null);
        assertNull(shadowOf(home).getNextStartedActivity());
        // Reads this student's VIP row to get the exact end time the dialog must print.
        String end = Store.table("vips", PayApi.Vip.class).stream().filter(v -> v.userId.equals(user.id)).findFirst().get().endTime;
        TextView date = shownDialog(R.id.tv_dialog_student_vip_notice).findViewById(R.id.tv_dialog_student_vip_notice);
        // The server's yyyy-MM-dd HH:mm:ss end time is reparsed and shown as year, month and day
        // with the 号 suffix, inside full-width brackets and followed by 到期.
        assertEquals("（" + new SimpleDateFormat("yyyy年MM月dd号").format(SERVER.parse(end)) + "到期）", date.getText().toString());
    }

    @Test
    public void vipHomeWithTheCurrentVersionAnd31DaysLeftShowsNoDialog() {
        student(31);
        StudentHomeActivity home = Robolectric.buildActivity(StudentHomeActivity.class).setup().get();
        // mVersionInfoModel is set once the version check has answered. By then, either dialog
        // would already have been requested if it were going to show.
        waitUntil(() -> ReflectionHelpers.getField(home, "mVersionInfoModel") != null);
        // Absence can't be waited for, so the UI gets a further 500 ms before the check. With 31
        // days and an hour left, the VIP falls outside the window that 30 days falls into.
        long end = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertNull(shownDialog(R.id.tv_update));
        assertNull(shownDialog(R.id.tv_dialog_student_vip_notice));
    }

    @Test
    public void newerVersionShowsTheUpdateDialogAndDownloadsThePackage() throws Exception {
        StudentApi.AppVersion version = appVersion();
        int index = version.index;
        String desc = version.desc;
        // An index of 2 counts as newer than the installed app, so the home offers an update with
        // this description.
        version.index = 2;
        version.desc = "2.0.0 新增练习曲目";
        // The version row is shared Store state. The finally block puts back index and desc so
        // later tests see the current version again.
        try {
            // 100 days keeps the VIP well outside the expiry window, so the update dialog is the
            // only dialog expected.
            student(100);
            StudentHomeActivity home = Robolectric.buildActivity(StudentHomeActivity.class).setup().get();
            waitUntil(() -> shownDialog(R.id.tv_update) != null);
            Dialog update = shownDialog(R.id.tv_update);
            assertEquals("2.0.0 新增练习曲目", ((TextView) update.findViewById(R.id.tv_update_description)).getText().toString());
            update.findViewById(R.id.tv_update).performClick();

            // the user allows installing from this app in the settings Android opens
            Intent allow = shadowOf(home).getNextStartedActivity();
            // Only the action is checked. Feeding RESULT_OK back to the home is what lets the flow
            // go on to the download.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
            shadowOf(home).receiveResult(allow, Activity.RESULT_OK, null);

            Application app = RuntimeEnvironment.getApplication();
            // The download runs in the background and the install intent is started through the
            // application context. It is therefore polled on the application shadow, not on the
            // activity.
            waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The downloaded file must be non-empty and hold exactly the package the Store serves
            // for this version.
            assertTrue(Files.readAllBytes(new File(FileManager.UPDATEFILE).toPath()).length > 0);
            assertEquals(new String(Store.file(version.file)), new String(Files.readAllBytes(new File(FileManager.UPDATEFILE).toPath())));
            // Once the whole file is written, the progress bar reads 100 and the label reads
            // download complete. Both are private fields of the home, so they are read by
            // reflection.
            ProgressBar progress = (ProgressBar) ReflectionHelpers.getField(home, "lProgressBar");
            assertEquals(100, progress.getProgress());
            assertEquals("下载完成", ((TextView) ReflectionHelpers.getField(home, "tv_showProgress")).getText().toString());
        } finally {
            version.index = index;
            version.desc = desc;
        }
    }

    @Test
    public void profileShowsNameAndVipEndAndChangesThePortrait() throws Exception {
        Store.User user = student(100);
        Activity profile = openProfile();
        // The name line shows the username exactly as stored.
        assertEquals(user.username, text(profile, R.id.tv_fragment_student_personinfo));
        String end = Store.table("vips", PayApi.Vip.class).stream().filter(v -> v.userId.equals(user.id)).findFirst().get().endTime;
        // The VIP line fills in only after the profile loads. The wait therefore keys on its fixed
        // prefix before the full date, with the 日 suffix, is compared.
        waitUntil(() -> text(profile, R.id.ctv_fragment_student_personinfo_vip).startsWith("· 会员到期时间："));
        assertEquals("· 会员到期时间：" + new SimpleDateFormat("yyyy年MM月dd日").format(SERVER.parse(end)), text(profile, R.id.ctv_fragment_student_personinfo_vip));

        // portrait from the album, cropped square to at most 200 px, uploaded and stored
        profile.findViewById(R.id.ll_head).performClick();
        // The album choice starts an ACTION_PICK for a result. The test answers it with a file
        // Uri, the way a gallery would.
        shownDialog(R.id.tv_selec_photolist).findViewById(R.id.tv_selec_photolist).performClick();
        Intent album = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        File picture = new File(profile.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 400 by 300 source is wider than tall and exceeds 200 on both sides. A 200 by 200
            // upload therefore proves the picture was both cropped and scaled down.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The upload finishes asynchronously. It is complete when the Store user's image and the
        // USER_HEAD preference hold the same path.
        waitUntil(() -> user.image != null && user.image.equals(SharePUtils.getInstence().getStringData(SPEnum.USER_HEAD, "")));
        byte[] uploaded = fileAt(user.image);
        Bitmap portrait = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        assertEquals(200, portrait.getWidth());
        assertEquals(200, portrait.getHeight());

        // The buy button on the profile leads back to the VIP products page.
        profile.findViewById(R.id.ctv_fragment_student_personinfo_vip_buy).performClick();
        assertEquals(VipProductActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsShowTheCacheSizeAndClearIt() throws Exception {
        student(100);
        Application app = RuntimeEnvironment.getApplication();
        File song = new File(app.getFilesDir(), "zip/song/1.png");
        song.getParentFile().mkdirs();
        // 1572864 bytes is 1.5 × 1048576, and the 10-byte answer file is too small to change the
        // rounding. Together they read 1.5M, which shows both the song directory and the answer
        // directory count toward the cache.
        Files.write(song.toPath(), new byte[1572864]);
        File answer = new File(FileManager.PATH_作答文件, "answer.wav");
        answer.getParentFile().mkdirs();
        Files.write(answer.toPath(), new byte[10]);

        Activity settings = openSettings();
        assertEquals("1.5M", text(settings, R.id.tv_cache_size));
        settings.findViewById(R.id.ll_clear_cache).performClick();
        // Clearing deletes both files, resets the size to 0M and confirms with a toast.
        assertEquals("0M", text(settings, R.id.tv_cache_size));
        assertEquals("缓存清理成功!", ShadowToast.getTextOfLatestToast());
        assertFalse(song.exists());
        assertFalse(answer.exists());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheAgreementAndPolicyOnThisMachine() {
        student(100);
        Activity about = openSettings();
        about.findViewById(R.id.ll_about_us).performClick();
        about = next(about, ltd.hyct.examaia.core.FragmentHolderActivity.class);
        // The about page shows the app version as V1.0.0.
        assertEquals("当前版本 V1.0.0", text(about, R.id.tv_about_us_version));

        // The page base comes from the examaia.web_url system property and must point at the
        // loopback host, so both pages load locally.
        String pages = System.getProperty("examaia.web_url");
        assertTrue(pages.startsWith("http://127.0.0.1:"));
        about.findViewById(R.id.ll_about_us_privacy).performClick();
        // The privacy entry is checked only through its url extra. The agreement entry is followed
        // into MyWebActivity so that the WebView's last loaded URL can be checked.
        assertEquals(pages + "privacypolicy.html", shadowOf(about).getNextStartedActivity().getStringExtra("url"));
        about.findViewById(R.id.ll_about_us_agreement).performClick();
        MyWebActivity web = next(about, MyWebActivity.class);
        assertEquals(pages + "useragreement.html", shadowOf((WebView) web.findViewById(R.id.wv_activity_web)).getLastLoadedUrl());
    }

    @Test
    public void signingOutClearsTheUserAndReturnsToLogin() {
        student(100);
        Activity settings = openSettings();
        settings.findViewById(R.id.tv_exit).performClick();
        // Sign-out first asks for confirmation, with text asking whether to leave the current
        // account.
        Dialog confirm = shownDialog(R.id.btn_layout_logout_sure);
        assertEquals("确定退出当前账号吗？", ((TextView) confirm.findViewById(R.id.tv_layout_logout_des)).getText().toString());
        confirm.findViewById(R.id.btn_layout_logout_sure).performClick();
        // Confirming finishes settings and empties the stored AUTHORIZATION value. It also starts
        // LoginActivity through the application context, so that intent is read from the
        // application shadow.
        assertTrue(settings.isFinishing());
        assertEquals("", SharePUtils.getInstence().getStringData(SPEnum.AUTHORIZATION, ""));
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }
}
