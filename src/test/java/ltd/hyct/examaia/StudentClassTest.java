/*
 * Exercises the student home against the backend API. Helpers call HttpRequestInterface directly,
 * acting as a teacher or a student through as(...), to create classes, joins and class hours. The
 * tests then open the student home and check what its class pages, dialogs and lists show, and
 * what TeacherClassApi records afterwards. Scanning is simulated by clicking scan, building
 * CaptureActivity from the started intent, feeding a bitmap to CaptureFragment.analyze and
 * returning its result to the home. The confirm dialog is taken as the latest dialog shown.
 */
package ltd.hyct.examaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import ltd.hyct.examaia.activity.CaptureActivity;
import ltd.hyct.examaia.moudle.request.RequestCreateClass;
import ltd.hyct.examaia.moudle.request.RequestCreateClassHour;
import ltd.hyct.examaia.moudle.request.RequestTeacherAddClassHourContent;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.network.HttpRequestInterface;
import ltd.ityll.pianopre_school_education.R;
import server.Store;
import server.TeacherClassApi;

/** Student home: my classes, joining by QR code, leaving, messages, recent class hours. */
public class StudentClassTest extends AppTest {

    private static HttpRequestInterface api() {
        return HttpRequestUtil.mRequestInterface;
    }

    /** A new student; VIP is a purchase, set here by test code only. */
    private static Store.User student(String name) {
        Store.User user = newUser("STUDENT", name);
        user.hasVip = true;
        return user;
    }

    /** A class the teacher creates, joined by these students' scans. */
    private static String createClass(Store.User teacher, String name, Store.User... students) throws Exception {
        RequestCreateClass request = new RequestCreateClass();
        request.setClassName(name);
        // createClass returns the class id as its data; each student then joins with that id, and
        // any code other than 200 fails the test at once.
        String id = (String) as(teacher, () -> api().createClass(request)).getData();
        for (Store.User s : students) {
            assertEquals(200, as(s, () -> api().classAddStudentByQR(id)).getCode());
        }
        return id;
    }

    /** A class hour the teacher starts, these students join, and the teacher stops and comments. */
    private static void classHour(Store.User teacher, String classId, String comment, Store.User... students) throws Exception {
        // createClassHour returns a map holding classHourId; the steps then run in this order:
        // students join, the teacher stops the hour and comments on it.
        String hour = (String) ((Map<?, ?>) as(teacher, () -> api().createClassHour(new RequestCreateClassHour(classId))).getData()).get("classHourId");
        for (Store.User s : students) {
            as(s, () -> api().addClassHourStudentByQR(hour));
        }
        as(teacher, () -> api().stopClassHour(hour));
        as(teacher, () -> api().addClassHourContent(new RequestTeacherAddClassHourContent(hour, comment, "")));
    }

    /** A view of the first class page on the home. */
    private static TextView page(Fragment home, int id) {
        ViewPager pager = view(home, R.id.viewpager);
        // Page views exist only after the class list has loaded, so this waits for one before
        // looking up the view in the first child.
        waitUntil(() -> pager.getChildCount() > 0);
        return pager.getChildAt(0).findViewById(id);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Bitmap qrCode() {
        // dialogWith finds the showing dialog that holds the QR ImageView; its drawable's bitmap
        // is the code a student scans later.
        return ((BitmapDrawable) ((ImageView) dialogWith(R.id.iv_dialog_qr_code_qrcode).findViewById(R.id.iv_dialog_qr_code_qrcode)).getDrawable()).getBitmap();
    }

    /** Presses scan on the home, lets the scanner read the picture and hands its result back; returns the confirm dialog. */
    private static Dialog scan(Fragment home, Bitmap picture) {
        // The camera permission is granted before the click, so pressing scan goes on to start the
        // scanner.
        shadowOf(home.getActivity().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        view(home, R.id.iv_scan).performClick();
        // The scan button starts the scanner for a result; its intent is reused to build
        // CaptureActivity, so the scanner sees the same extras.
        ShadowActivity.IntentForResult started = shadowOf(home.getActivity()).getNextStartedActivityForResult();
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        ((CaptureFragment) scanner.getSupportFragmentManager().findFragmentById(R.id.fl_my_container)).analyze(picture);
        // receiveResult delivers the scanner's result to the home, as if the scanner had just
        // closed.
        shadowOf(home.getActivity()).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // If decoding failed, the latest dialog may be null or an older one, so callers that
        // expect a failure check the toast instead.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void classesShowTheirMembersAndTheStudentsOwnHoursAndAreLeft() throws Exception {
        Store.User teacher = newUser("TEACHER", "钱");
        Store.User ming = student("小明");
        Store.User hong = student("小红");
        String classId = createClass(teacher, "钢琴一班", ming, hong);
        // Each student attends only one of the two hours, so the first student's page counts one
        // hour rather than two.
        classHour(teacher, classId, "很好", ming);
        classHour(teacher, classId, "不错", hong);
        Fragment home = studentHome(ming);
        assertEquals("钢琴一班", page(home, R.id.tv_name).getText().toString());
        TextView hours = page(home, R.id.tv_class);
        waitUntil(() -> "已上 1 节课".equals(hours.getText().toString()));

        page(home, R.id.tv_detail).performClick();
        Dialog members = dialogWith(R.id.tv_class_count);
        assertEquals("班里成员(2)", text(members, R.id.tv_class_count));
        RecyclerView list = members.findViewById(R.id.recycle_student);
        // Waits until row 1 is bound; the second member's row is expected there.
        waitUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
        assertEquals("小红", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_name)).getText().toString());

        members.findViewById(R.id.tv_exit).performClick();
        Dialog confirm = dialogWith(R.id.btn_layout_logout_sure);
        assertEquals("确定要退出钢琴一班吗?", text(confirm, R.id.tv_layout_logout_content));
        confirm.findViewById(R.id.btn_layout_logout_sure).performClick();
        waitForToast("退出班级成功!");
        View empty = view(home, R.id.tv_nodata);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertFalse(members.isShowing());
        // After leaving, only the leaver's membership is gone; the other student stays in the
        // class.
        assertNull(TeacherClassApi.member(classId, ming.id));
        assertNotNull(TeacherClassApi.member(classId, hong.id));
    }

    @Test
    public void scanningAClassCodeJoinsTheClassOnce() throws Exception {
        Store.User teacher = newUser("TEACHER", "冯");
        Store.User student = student("小芳");
        String classId = createClass(teacher, "钢琴二班");
        Fragment classes = tab(teacherHome(teacher), 0);
        // Clicking this icon on the teacher's first class opens the dialog holding that class's QR
        // code.
        item(classes, R.id.rv_fragment_teacher_home_class_class_list, 0).findViewById(R.id.iv_item_teacher_home_class_1).performClick();
        Bitmap code = qrCode();

        Fragment home = studentHome(student);
        Dialog confirm = scan(home, code);
        assertEquals("确定加入钢琴二班 ?", text(confirm, R.id.tv_layout_logout_content));
        confirm.findViewById(R.id.btn_layout_logout_sure).performClick();
        waitForToast("加入成功!");
        assertNotNull(TeacherClassApi.member(classId, student.id));
        ((SmartRefreshLayout) view(home, R.id.refresh_layout)).autoRefresh();
        waitUntil(() -> "钢琴二班".equals(page(home, R.id.tv_name).getText().toString()));

        // The same code scanned again by a member is confirmed, and the join is refused with a
        // toast.
        scan(home, code).findViewById(R.id.btn_layout_logout_sure).performClick();
        waitForToast("您已经在该班级中了");
        // A readable QR that holds only the class name counts as invalid, which gives a different
        // toast from an unreadable picture.
        scan(home, CodeUtils.createImage("钢琴二班", 300, 300, null));
        waitForToast("无效二维码，请检查后重试");
    }

    @Test
    public void leavingTheShownClassShowsTheOtherClass() throws Exception {
        Store.User teacher = newUser("TEACHER", "蒋");
        Store.User ming = student("小亮");
        Store.User hong = student("小华");
        createClass(teacher, "钢琴六班", ming);
        String other = createClass(teacher, "钢琴七班", ming, hong);
        // The remaining class has two hours, but this student attends only one, which is why the
        // count checked below is 1.
        classHour(teacher, other, "很好", ming);
        classHour(teacher, other, "不错", hong);
        Fragment home = studentHome(ming);
        assertEquals("钢琴六班", page(home, R.id.tv_name).getText().toString());
        page(home, R.id.tv_detail).performClick();
        dialogWith(R.id.tv_class_count).findViewById(R.id.tv_exit).performClick();
        dialogWith(R.id.btn_layout_logout_sure).findViewById(R.id.btn_layout_logout_sure).performClick();
        // Once the first class is left, the pager shows the remaining class.
        waitUntil(() -> "钢琴七班".equals(page(home, R.id.tv_name).getText().toString()));
        waitUntil(() -> "已上 1 节课".equals(page(home, R.id.tv_class).getText().toString()));
    }

    @Test
    public void aRefreshOnTheSecondClassOpensItsRecords() throws Exception {
        Store.User teacher = newUser("TEACHER", "韩");
        Store.User ming = student("小雨");
        createClass(teacher, "钢琴八班", ming);
        String second = createClass(teacher, "钢琴九班", ming);
        Fragment home = studentHome(ming);
        View firstPage = page(home, R.id.tv_name);
        ((ViewPager) view(home, R.id.viewpager)).setCurrentItem(1);
        ((SmartRefreshLayout) view(home, R.id.refresh_layout)).autoRefresh();
        // The first page view detaching shows that the refresh has rebuilt the pager's pages.
        waitUntil(() -> !firstPage.isAttachedToWindow());
        view(home, R.id.iv_back_class).performClick();
        // The opened fragment's DATA1 is the class id whose records it shows.
        assertEquals(second, opened(home.getActivity()).getArguments().getString("DATA1"));
    }

    @Test
    public void aPictureWithoutACodeCannotBeRead() {
        Fragment home = studentHome(student("小光"));
        // A blank bitmap holds no QR code to decode.
        scan(home, Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        waitForToast("二维码解析失败");
    }

    @Test
    public void scanningAClassHourCodeJoinsTheRunningHour() throws Exception {
        Store.User teacher = newUser("TEACHER", "陈");
        Store.User student = student("小军");
        createClass(teacher, "钢琴三班", student);
        Fragment classes = tab(teacherHome(teacher), 0);
        TextView action = view(classes, R.id.tv_fragment_teacher_home_class_action);
        // Waits for the student count and the action label to load before clicking, so the click
        // starts an hour for a loaded class.
        waitForText(classes, R.id.tv_fragment_teacher_home_class_stu_list, "学生(1)");
        waitUntil(() -> "开始上课".equals(action.getText().toString()));
        action.performClick();
        Bitmap code = qrCode();

        Fragment home = studentHome(student);
        Dialog confirm = scan(home, code);
        assertEquals("确定开始上课?", text(confirm, R.id.tv_layout_logout_content));
        confirm.findViewById(R.id.btn_layout_logout_sure).performClick();
        waitForToast("开始上课!");
        // A record for this student with no leave time means they are still in the running hour.
        assertTrue(TeacherClassApi.hourStudents().stream().anyMatch(s -> s.studentId.equals(student.id) && s.leaveClassTime == null));
    }

    @Test
    public void theTeachersCommentsComeAsMessagesNewestFirstAndPaged() throws Exception {
        Store.User teacher = newUser("TEACHER", "褚");
        Store.User student = student("小丽");
        String classId = createClass(teacher, "钢琴四班", student);
        // Eleven hours give eleven comments, one more than the first page holds.
        for (int i = 0; i < 11; i++) {
            classHour(teacher, classId, "评语" + i, student);
        }
        Fragment home = studentHome(student);
        view(home, R.id.iv_message).performClick();
        Fragment messages = opened(home.getActivity());
        RecyclerView list = view(messages, R.id.recycle);
        // The first page holds 10 items, newest first, so row 0 carries the last comment, number
        // 10.
        waitUntil(() -> list.getAdapter().getItemCount() == 10);
        assertEquals(".褚老师点评了钢琴四班的课：评语10", ((TextView) item(messages, R.id.recycle, 0).findViewById(R.id.tv_comment)).getText().toString());

        SmartRefreshLayout more = view(messages, R.id.srl);
        // The first load-more returns true and brings in the eleventh item; once all 11 are
        // loaded, the second call returns false.
        assertTrue(more.autoLoadMore());
        waitUntil(() -> list.getAdapter().getItemCount() == 11);
        // Scrolls so that row 10 has a bound view holder to read.
        list.scrollToPosition(10);
        assertEquals(".褚老师点评了钢琴四班的课：评语0", ((TextView) item(messages, R.id.recycle, 10).findViewById(R.id.tv_comment)).getText().toString());
        assertFalse(more.autoLoadMore());
    }

    @Test
    public void recentClassHoursShowTheStudentsHoursOfEachMonthWithTheComment() throws Exception {
        Store.User teacher = newUser("TEACHER", "卫");
        Store.User student = student("小东");
        Store.User other = student("小西");
        String classId = createClass(teacher, "钢琴五班", student, other);
        classHour(teacher, classId, "弹得很好", student);
        classHour(teacher, classId, "别人的课", other);
        // The extra hour is placed on the 15th of last month, 10:00 to 11:30, outside the current
        // month's list.
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -1);
        String before = new SimpleDateFormat("yyyy-MM-15 10:00:00").format(month.getTime());
        pastHour(TeacherClassApi.classRow(classId), student, before, before.replace("10:00", "11:30"), "注意节奏");

        Fragment home = studentHome(student);
        page(home, R.id.tv_class).performClick();
        Fragment hours = opened(home.getActivity());
        // This month counts only the student's own hour; the hour attended by the other student is
        // not included.
        waitForText(hours, R.id.tv_sum, "共1节课");
        assertEquals("老师评语：弹得很好", ((TextView) item(hours, R.id.recycle, 0).findViewById(R.id.tv_class_des)).getText().toString());

        // iv_pre steps the list back one month.
        view(hours, R.id.iv_pre).performClick();
        waitUntil(() -> "老师评语：注意节奏".equals(((TextView) item(hours, R.id.recycle, 0).findViewById(R.id.tv_class_des)).getText().toString()));
        assertEquals(new SimpleDateFormat("yyyy.MM.15 10:00上课——11:30下课").format(month.getTime()),
                ((TextView) item(hours, R.id.recycle, 0).findViewById(R.id.tv_class_name)).getText().toString());
        // Two months back there are no hours, so the empty view shows.
        view(hours, R.id.iv_pre).performClick();
        View none = view(hours, R.id.ll_fragment_teacher_check_student_class_hour_list_no_data);
        waitUntil(() -> none.getVisibility() == View.VISIBLE);
    }
}
