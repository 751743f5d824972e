/*
 * Shows one student's details to a teacher: the portrait and name come from the fragment
 * arguments, and the count of attended class hours is fetched from the server when the screen
 * opens and on each pull-to-refresh. onViewCreated first looks up the views, then reads the
 * arguments, then initView wires the click listeners and starts the first load. The class id,
 * student id, name and image are passed on unchanged to the fragments opened in new host
 * activities. These cover sending exercises and listing class hours, exercises and make-up
 * classes.
 */
package ltd.hyct.examaia.fragment.teacher;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.fragment.teacher.backclass.TeacherBackClassListFragment;
import ltd.hyct.examaia.fragment.teacher.exercise.TeacherCheckExerciseListFragment;
import ltd.hyct.examaia.fragment.teacher.exercise.TeacherSendExerFragment;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.hyct.examaia.weiget.RoundImageView;
import ltd.ityll.pianopre_school_education.R;

import org.json.JSONObject;

public class TeacherCheckStudentInfoFragment extends BaseFragment implements View.OnClickListener {

    // views -------------------------------
    private ImageView iv_fragment_teacher_check_student_info_back;
    private RoundImageView riv_fragment_teacher_check_student_info_portrait;
    private TextView tv_fragment_teacher_check_student_info_stu_name;
    private TextView tv_fragment_teacher_check_student_info_stu_class_hour;
    private SmartRefreshLayout srl_fragment_teacher_check_student_info;
    private ColorTextView ctv_fragment_teacher_check_student_info_send_exercise;
    private RelativeLayout rl_fragment_teacher_check_student_info_exercise;
    private RelativeLayout rl_fragment_teacher_check_student_info_backclass;

    // datas -------------------------------
    private String studentId, studentName, studentImg, classId;

    /**
     * Stores the four values in the argument Bundle under the same keys getParam reads, so the
     * framework can restore them when it re-creates the fragment.
     */
    public static TeacherCheckStudentInfoFragment newInstance(String studentId, String studentName, String studentImg, String classId) {
        Bundle args = new Bundle();
        args.putString("studentId", studentId);
        args.putString("studentName", studentName);
        args.putString("studentImg", studentImg);
        args.putString("classId", classId);
        TeacherCheckStudentInfoFragment fragment = new TeacherCheckStudentInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Assumes the fragment was built with newInstance, since getArguments() is dereferenced
     * without a null check.
     */
    private void getParam() {
        studentId = this.getArguments().getString("studentId");
        studentName = this.getArguments().getString("studentName");
        studentImg = this.getArguments().getString("studentImg");
        classId = this.getArguments().getString("classId");
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_teacher_check_student_info;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findView must run before initView, which calls methods on these fields; getParam must
        // also precede initView because the image, name and both ids are used there and in
        // loadData.
        findView();
        getParam();
        initView();
    }

    private void findView() {
        iv_fragment_teacher_check_student_info_back = findViewById(R.id.iv_fragment_teacher_check_student_info_back);
        riv_fragment_teacher_check_student_info_portrait = findViewById(R.id.riv_fragment_teacher_check_student_info_portrait);
        tv_fragment_teacher_check_student_info_stu_name = findViewById(R.id.tv_fragment_teacher_check_student_info_stu_name);
        tv_fragment_teacher_check_student_info_stu_class_hour = findViewById(R.id.tv_fragment_teacher_check_student_info_stu_class_hour);
        srl_fragment_teacher_check_student_info = findViewById(R.id.srl_fragment_teacher_check_student_info);
        ctv_fragment_teacher_check_student_info_send_exercise = findViewById(R.id.ctv_fragment_teacher_check_student_info_send_exercise);
        rl_fragment_teacher_check_student_info_exercise = findViewById(R.id.rl_fragment_teacher_check_student_info_exercise);
        rl_fragment_teacher_check_student_info_backclass = findViewById(R.id.rl_fragment_teacher_check_student_info_backclass);
    }

    private void initView() {
        // 设置监听
        iv_fragment_teacher_check_student_info_back.setOnClickListener(this);
        ctv_fragment_teacher_check_student_info_send_exercise.setOnClickListener(this);
        rl_fragment_teacher_check_student_info_exercise.setOnClickListener(this);
        rl_fragment_teacher_check_student_info_backclass.setOnClickListener(this);

        // 请求网络图片
        teacherLoadStuHeadImg(studentImg, riv_fragment_teacher_check_student_info_portrait);

        // 加载学生姓名
        tv_fragment_teacher_check_student_info_stu_name.setText(studentName);

        // 加载学生上课时数
        showLoadingDialog();
        // First load; the loading dialog shown just above is closed in responseInfo whether the
        // request succeeds or fails.
        loadData();
        // Each pull sends the same request again, and finishRefresh in the callback stops the
        // spinner. Load-more is disabled because only a single count is shown.
        srl_fragment_teacher_check_student_info.setOnRefreshListener(refreshLayout -> loadData());
        srl_fragment_teacher_check_student_info.setEnableLoadMore(false);
        // The class-hour text itself is clickable and opens this student's class-hour list.
        tv_fragment_teacher_check_student_info_stu_class_hour.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; back finishes the whole host activity, since each of these
        // screens is opened in its own activity.
        if (v.getId() == R.id.iv_fragment_teacher_check_student_info_back) { // 返回
            getHostActivity().finish();
        } else if (v.getId() == R.id.ctv_fragment_teacher_check_student_info_send_exercise) { // 布置作业
            // The exercise-sending screen receives the class id, student id and name, but not the
            // image.
            FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), TeacherSendExerFragment.newInstance(classId, studentId, studentName));
        } else if (v.getId() == R.id.tv_fragment_teacher_check_student_info_stu_class_hour) { // 该生上课时数列表
            FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), TeacherCheckStudentClassHourListFragment.newInstance(classId, studentId, studentName, studentImg));
        } else if (v.getId() == R.id.rl_fragment_teacher_check_student_info_exercise) { // 练习列表
            FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), TeacherCheckExerciseListFragment.newInstance(classId, studentId, studentName, studentImg));
        } else if (v.getId() == R.id.rl_fragment_teacher_check_student_info_backclass) { // 补课列表
            FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), TeacherBackClassListFragment.newInstance(classId, studentId, studentName, studentImg));
        }
    }

    // 加载数据
    private void loadData() {
        // Asks the server for the number of class hours this student has attended in this class;
        // the answer arrives in responseInfo.
        HttpRequestUtil.mRequestInterface
                .queryClassHourNumByStudent(classId, studentId)
                .enqueue(new BaseCallback() {
                    @Override
                    public void responseInfo(boolean isError, String urlStr, String info) {
                        // Both indicators are cleared before the result is checked, so neither is
                        // left showing after an error.
                        dismissLoadingDialog();
                        srl_fragment_teacher_check_student_info.finishRefresh();
                        if (!isError) {
                            try {
                                JSONObject jsonObject = new JSONObject(info);
                                // optInt gives 0 when "classHourNum" is missing or not a number,
                                // so a reply of {"classHourNum":12} shows 12 lessons and {} shows
                                // 0.
                                tv_fragment_teacher_check_student_info_stu_class_hour.setText("已上课时：" + jsonObject.optInt("classHourNum") + "节课");
                            } catch (Exception e) {
                                e.printStackTrace();
                                // If the reply is not a JSON object, the text falls back to zero
                                // lessons, the same as on a request error.
                                tv_fragment_teacher_check_student_info_stu_class_hour.setText("已上课时：0节课");
                            }
                        } else {
                            tv_fragment_teacher_check_student_info_stu_class_hour.setText("已上课时：0节课");
                        }
                    }
                });
    }
}
