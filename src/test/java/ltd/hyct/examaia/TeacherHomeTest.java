/*
 * Tests the teacher's home tabs against the Store. Classes are created, renamed, joined and
 * deleted; members' class hours are browsed by month; a class hour runs from start to comment;
 * class messages are counted and paged; and the mine tab's portrait and settings are used. QR
 * codes are not checked pixel by pixel: scan hands the shown bitmap to the app's own
 * CaptureActivity, parses the JSON it reads back, and the test then makes the join or take-class
 * request the code names. Most checks wait on text or visibility, because the screens fill in
 * after asynchronous replies.
 */
package ltd.hyct.examaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ltd.hyct.examaia.activity.CaptureActivity;
import ltd.hyct.examaia.activity.TeacherHomeActivity;
import ltd.hyct.examaia.enums.SPEnum;
import ltd.hyct.examaia.fragment.student.personal.StudentSetFragment;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.SharePUtils;
import ltd.ityll.pianopre_school_education.R;
import server.Store;
import server.TeacherClassApi;

/** The teacher's home — classes, members, class hours, messages and the mine tab. */
public class TeacherHomeTest extends AppTest {

    /** The text the app's scanner reads out of the QR code the dialog shows. */
    static JSONObject scan(Dialog qrDialog) throws Exception {
        // The dialog's drawable must be a BitmapDrawable, whose bitmap is what the scanner
        // analyses.
        ImageView qr = qrDialog.findViewById(R.id.iv_dialog_qr_code_qrcode);
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // The bitmap goes to the CaptureFragment held in the scanner's container. The decoded text
        // comes back in the scanner activity's result intent and must parse as a JSON object.
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class,
                new Intent().putExtras(CaptureActivity.initParam(100))).setup().get();
        ((CaptureFragment) scanner.getSupportFragmentManager().findFragmentById(R.id.fl_my_container)).analyze(bitmap);
        Intent result = shadowOf(scanner).getResultIntent();
        return new JSONObject(result.getStringExtra(CodeUtils.RESULT_STRING));
    }

    /**
     * Sets the text directly, without key events, before the dialog's action button is clicked.
     */
    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void classesAreCreatedRenamedDeletedAndJoinedByTheirQrCode() throws Exception {
        Store.User teacher = newUser("TEACHER", "李");
        Fragment classes = tab(teacherHome(teacher), 0);
        // The create button becomes visible only after the class tab has loaded, so the test waits
        // for it before clicking.
        ImageView create = view(classes, R.id.iv_fragment_teacher_home_class_action);
        waitUntil(() -> create.getVisibility() == View.VISIBLE);

        create.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ctv_dialog_create_or_edit_class_action).performClick();
        // An empty class name is refused with a toast, and the dialog stays open for input.
        assertEquals("请输入班级名称", ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.cet_dialog_create_or_edit_class_school_name, "实验小学");
        type(dialog, R.id.cet_dialog_create_or_edit_class_class_name, "一班");
        dialog.findViewById(R.id.ctv_dialog_create_or_edit_class_action).performClick();
        waitForToast("创建成功!");
        View card = item(classes, R.id.rv_fragment_teacher_home_class_class_list, 0);
        waitUntil(() -> "一班".equals(((TextView) card.findViewById(R.id.tv_item_teacher_home_class_name)).getText().toString()));
        // The Store row keeps the school name, which the class card does not show.
        TeacherClassApi.ClassRow row = TeacherClassApi.classes().stream().filter(c -> c.teacherId.equals(teacher.id)).findFirst().get();
        assertEquals("实验小学", row.schoolName);

        // The edit dialog opens filled in with the current class name.
        card.findViewById(R.id.iv_item_teacher_home_class_2).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("一班", ((EditText) dialog.findViewById(R.id.cet_dialog_create_or_edit_class_class_name)).getText().toString());
        type(dialog, R.id.cet_dialog_create_or_edit_class_class_name, "钢琴一班");
        dialog.findViewById(R.id.ctv_dialog_create_or_edit_class_action).performClick();
        waitForToast("修改成功");
        waitUntil(() -> "钢琴一班".equals(((TextView) item(classes, R.id.rv_fragment_teacher_home_class_class_list, 0)
                .findViewById(R.id.tv_item_teacher_home_class_name)).getText().toString()));

        // the class QR code, scanned by a student, makes them a member the teacher sees
        item(classes, R.id.rv_fragment_teacher_home_class_class_list, 0).findViewById(R.id.iv_item_teacher_home_class_1).performClick();
        Dialog qrDialog = ShadowDialog.getLatestDialog();
        JSONObject code = scan(qrDialog);
        // The join code names its action in type and carries the class id.
        assertEquals("AC_join_class", code.getString("type"));
        assertEquals(row.id, code.getString("id"));
        Store.User student = newUser("STUDENT", "小红");
        // The first join request made for the student answers 200. The same request again answers
        // 400, so a student can't join twice.
        assertEquals(200, as(student, () -> HttpRequestUtil.mRequestInterface.classAddStudentByQR(code.optString("id"))).getCode());
        assertEquals(400, as(student, () -> HttpRequestUtil.mRequestInterface.classAddStudentByQR(code.optString("id"))).getCode());
        qrDialog.dismiss();
        // The member count updates after the QR dialog is closed.
        TextView students = view(classes, R.id.tv_fragment_teacher_home_class_stu_list);
        waitUntil(() -> "学生(1)".equals(students.getText().toString()));

        // Deleting needs the confirm dialog. Afterwards both the class and the student's
        // membership are gone from the Store.
        item(classes, R.id.rv_fragment_teacher_home_class_class_list, 0).findViewById(R.id.iv_item_teacher_home_class_3).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_layout_logout_sure).performClick();
        waitForToast("班级删除成功！");
        waitUntil(() -> create.getVisibility() == View.VISIBLE);
        assertTrue(TeacherClassApi.classes().stream().noneMatch(c -> c.id.equals(row.id)));
        assertNull(TeacherClassApi.member(row.id, student.id));
    }

    @Test
    public void membersShowTheirClassHoursByMonthAndAreRemoved() {
        Store.User teacher = newUser("TEACHER", "周");
        Store.User ming = newUser("STUDENT", "小明");
        Store.User hong = newUser("STUDENT", "小红");
        TeacherClassApi.ClassRow row = newClass(teacher, "二班", ming, hong);
        Calendar month = Calendar.getInstance();
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(month.getTime());
        month.add(Calendar.MONTH, -1);
        // The second hour lies on the 15th of last month, from 10:00 to 11:00. The other two fall
        // in the current month and start and stop at the same moment.
        String before = new SimpleDateFormat("yyyy-MM-15 10:00:00").format(month.getTime());
        pastHour(row, ming, now, now, "弹得很好");
        pastHour(row, ming, before, before.replace("10:00", "11:00"), "注意节奏");
        pastHour(row, hong, now, now, "不错");
        TeacherHomeActivity home = teacherHome(teacher);
        Fragment classes = tab(home, 0);
        // Two members are listed, with 小明 first.
        waitForText(classes, R.id.tv_fragment_teacher_home_class_stu_list, "学生(2)");

        item(classes, R.id.rv_fragment_teacher_home_class_stu_list, 0).findViewById(R.id.fl_item_teacher_classmate_list).performClick();
        Fragment info = opened(home);
        assertEquals("小明", ((TextView) view(info, R.id.tv_fragment_teacher_check_student_info_stu_name)).getText().toString());
        // The info page totals his two hours across months. The hours list that opens next shows
        // only the current month: one hour and its comment.
        waitForText(info, R.id.tv_fragment_teacher_check_student_info_stu_class_hour, "已上课时：2节课");

        view(info, R.id.tv_fragment_teacher_check_student_info_stu_class_hour).performClick();
        Fragment hours = opened(info.getActivity());
        waitForText(hours, R.id.tv_fragment_teacher_check_student_class_hour_list_hour_num, "共1节课");
        TextView comment = item(hours, R.id.rv_fragment_teacher_check_student_class_hour_list, 0)
                .findViewById(R.id.tv_item_fragment_teacher_check_student_class_hour_list_content);
        assertEquals("老师评语：弹得很好", comment.getText().toString());
        // Stepping back one month shows the other hour's comment.
        view(hours, R.id.iv_fragment_teacher_check_student_class_hour_list_last).performClick();
        waitUntil(() -> "老师评语：注意节奏".equals(((TextView) item(hours, R.id.rv_fragment_teacher_check_student_class_hour_list, 0)
                .findViewById(R.id.tv_item_fragment_teacher_check_student_class_hour_list_content)).getText().toString()));

        // Manager mode shows delete buttons. Row 1 is 小红, who is removed once the deletion is
        // confirmed.
        view(classes, R.id.tv_fragment_teacher_home_class_stu_manager).performClick();
        item(classes, R.id.rv_fragment_teacher_home_class_stu_list, 1).findViewById(R.id.iv_item_teacher_classmate_list_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_layout_logout_sure).performClick();
        waitForToast("成员删除成功！");
        waitForText(classes, R.id.tv_fragment_teacher_home_class_stu_list, "学生(1)");
        assertNull(TeacherClassApi.member(row.id, hong.id));
    }

    @Test
    public void aClassHourIsStartedJoinedByScanStoppedAndCommented() throws Exception {
        Store.User teacher = newUser("TEACHER", "吴");
        Store.User student = newUser("STUDENT", "小刚");
        Store.User stranger = newUser("STUDENT", "小强");
        TeacherClassApi.ClassRow row = newClass(teacher, "三班", student);
        Fragment classes = tab(teacherHome(teacher), 0);
        TextView action = view(classes, R.id.tv_fragment_teacher_home_class_action);
        waitForText(classes, R.id.tv_fragment_teacher_home_class_stu_list, "学生(1)");
        waitUntil(() -> "开始上课".equals(action.getText().toString()));

        action.performClick();
        Dialog qrDialog = dialogWith(R.id.iv_dialog_qr_code_qrcode);
        JSONObject code = scan(qrDialog);
        assertEquals("AC_take_class", code.getString("type"));
        String hourId = code.getString("classHourId");
        // A student outside the class is refused with 400, while the member is accepted with 200.
        assertEquals(400, as(stranger, () -> HttpRequestUtil.mRequestInterface.addClassHourStudentByQR(hourId)).getCode());
        assertEquals(200, as(student, () -> HttpRequestUtil.mRequestInterface.addClassHourStudentByQR(hourId)).getCode());
        qrDialog.dismiss();
        // The running state shows the name of the student who joined.
        waitForText(classes, R.id.tv_fragment_teacher_home_class_on_class_state_name, "小刚");
        assertEquals(View.VISIBLE, view(classes, R.id.ll_fragment_teacher_home_class_on_class_state).getVisibility());

        // the home opened again finds the running class hour and its student
        Fragment again = tab(teacherHome(teacher), 0);
        waitForText(again, R.id.tv_fragment_teacher_home_class_on_class_state_name, "小刚");
        // Finishing asks for confirmation first, then opens the comment input.
        view(again, R.id.tv_fragment_teacher_home_class_on_class_state_finish_class).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_layout_logout_sure).performClick();
        View input = view(again, R.id.rl_fragment_teacher_home_class_input);
        waitUntil(() -> input.getVisibility() == View.VISIBLE);
        // Picks the first default phrase and sends it, which closes the input.
        view(again, R.id.tv_fragment_teacher_home_class_input_default1).performClick();
        view(again, R.id.tv_fragment_teacher_home_class_input_send).performClick();
        waitUntil(() -> input.getVisibility() == View.GONE);
        // The stored hour has that phrase as its text and a stop time set, and it counts as one
        // hour for the student.
        TeacherClassApi.ClassHour hour = TeacherClassApi.classHours().stream().filter(h -> h.id.equals(hourId)).findFirst().get();
        assertEquals(((TextView) view(again, R.id.tv_fragment_teacher_home_class_input_default1)).getText().toString(), hour.txtContent);
        assertTrue(hour.stopTime != null);
        assertEquals(1, TeacherClassApi.hoursOf(row.id, student.id));
    }

    @Test
    public void studentsJoiningAndLeavingLeaveMessagesThatAreReadAndPaged() throws Exception {
        Store.User teacher = newUser("TEACHER", "郑");
        Store.User student = newUser("STUDENT", "小兰");
        TeacherClassApi.ClassRow row = newClass(teacher, "四班");
        // Joining leaves one message, the loop adds nine more and leaving adds one, giving the
        // eleven the badge shows.
        assertEquals(200, as(student, () -> HttpRequestUtil.mRequestInterface.classAddStudentByQR(row.id)).getCode());
        for (int i = 0; i < 9; i++) {
            TeacherClassApi.message(row.id, student.id, "作业" + i);
        }
        TeacherClassApi.leave(row.id, student);
        TeacherHomeActivity home = teacherHome(teacher);
        Fragment classes = tab(home, 0);
        waitForText(classes, R.id.tv_fragment_teacher_home_class_msg_num, "11");

        view(classes, R.id.iv_system_msg).performClick();
        Fragment msgs = opened(home);
        RecyclerView list = view(msgs, R.id.rv_fragment_teacher_msg);
        // The first page holds ten messages, newest first, so the leave message leads. Loading
        // more adds the eleventh.
        waitUntil(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("小兰退出了四班", ((TextView) item(msgs, R.id.rv_fragment_teacher_msg, 0)
                .findViewById(R.id.tv_item_fragment_teacher_msg_content)).getText().toString());
        ((SmartRefreshLayout) view(msgs, R.id.srl_fragment_teacher_msg)).autoLoadMore();
        waitUntil(() -> list.getAdapter().getItemCount() == 11);

        // Waiting for the class list makes sure this new home has loaded before the badge is
        // checked. The badge is hidden because the messages were viewed.
        Fragment back = tab(teacherHome(teacher), 0);
        waitUntil(() -> view(back, R.id.rv_fragment_teacher_home_class_class_list).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(back, R.id.tv_fragment_teacher_home_class_msg_num).getVisibility());
    }

    @Test
    public void aHomeRecreatedOnTheMineTabSwitchesBackToTheClasses() {
        signIn(newUser("TEACHER", "孙").phone);
        // The mine tab is opened on the first activity, before recreating.
        ActivityController<TeacherHomeActivity> controller = Robolectric.buildActivity(TeacherHomeActivity.class).setup();
        controller.get().findViewById(R.id.tv_teacher_home_mine).performClick();
        // each home is left only once the mine tab has its reply, which a destroyed tab can't take
        waitForText(tab(controller.get(), 2), R.id.ctv_fragment_teacher_home_mine_name, "孙老师");
        // The recreated home starts on the mine tab. Tapping classes must bring tab 0 into view,
        // and the recreated mine tab must still receive the teacher's name.
        TeacherHomeActivity home = controller.recreate().get();
        home.findViewById(R.id.tv_teacher_home_class).performClick();
        waitUntil(() -> tab(home, 0).isVisible());
        waitForText(tab(home, 2), R.id.ctv_fragment_teacher_home_mine_name, "孙老师");
        // Ends the recreated activity's lifecycle within the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void minePortraitIsTakenCroppedSquareAndUploaded() throws Exception {
        Store.User teacher = newUser("TEACHER", "孙");
        TeacherHomeActivity home = teacherHome(teacher);
        home.findViewById(R.id.tv_teacher_home_mine).performClick();
        Fragment mine = tab(home, 2);
        assertEquals("孙老师", ((TextView) view(mine, R.id.ctv_fragment_teacher_home_mine_name)).getText().toString());
        // Camera permission is granted up front, so tapping take-photo goes straight to the
        // capture intent.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        view(mine, R.id.riv_fragment_teacher_home_mine_portrait).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app chooses the output Uri. The test writes a 400 by 300 PNG there, as a camera app
        // would.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = home.getContentResolver().openOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries an empty intent, because the photo is already at the output Uri.
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // The upload is asynchronous and is complete when the Store and USER_HEAD hold the same
        // path. The 200 by 200 result shows the wide photo was cropped square and scaled down.
        waitUntil(() -> teacher.image != null && teacher.image.equals(SharePUtils.getInstence().getStringData(SPEnum.USER_HEAD, "")));
        byte[] uploaded = fileAt(teacher.image);
        Bitmap portrait = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        assertEquals(200, portrait.getWidth());
        assertEquals(200, portrait.getHeight());

        // The teacher's settings entry opens StudentSetFragment, the same fragment the student
        // side uses.
        view(mine, R.id.cll_fragment_teacher_home_mine_setting).performClick();
        assertTrue(opened(home) instanceof StudentSetFragment);
    }
}
