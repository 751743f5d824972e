/*
 * Shows a confirmation screen after homework is sent: the message includes the day count from the
 * arguments, and the button closes the host activity. onViewCreated finds the views, reads the
 * arguments, then fills the views, in that order because initView needs both.
 */
package ltd.hyct.examaia.fragment.teacher.exercise;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.ityll.pianopre_school_education.R;

public class TeacherSendExerSuccessFragment extends BaseFragment {

    private TextView tv_fragment_teacher_send_exer_success;
    private ColorTextView ctv_fragment_teacher_send_exer_success;


    private String classId;
    private String studentId;
    private String studentName;
    private int dayNum;
    /**
     * Packs the values into the arguments Bundle; getParam reads the same keys back.
     */
    public static TeacherSendExerSuccessFragment newInstance(String classId, String studentId,
                                                             String studentName, int dayNum) {
        Bundle args = new Bundle();
        args.putString("classId", classId);
        args.putString("studentId", studentId);
        args.putString("studentName", studentName);
        args.putInt("dayNum", dayNum);
        TeacherSendExerSuccessFragment fragment = new TeacherSendExerSuccessFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void getParam() {
        classId = getArguments().getString("classId");
        studentId = getArguments().getString("studentId");
        studentName = getArguments().getString("studentName");
        // 7 is used only when the key is absent; newInstance always puts it, so a fragment built
        // there shows the passed value.
        dayNum = getArguments().getInt("dayNum", 7);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findView();
        getParam();
        initView();

    }

    //    初始化控件
    private void findView() {
        tv_fragment_teacher_send_exer_success = findViewById(R.id.tv_fragment_teacher_send_exer_success);
        ctv_fragment_teacher_send_exer_success = findViewById(R.id.ctv_fragment_teacher_send_exer_success);
    }

    //    初始化界面
    private void initView() {

        // Example: a dayNum of 7 puts 7 into the day count of the message.
        tv_fragment_teacher_send_exer_success
                .setText("系统已自动根据您选取的曲目和周期\n智能筛选组合出" + dayNum + "天的作业发送给学生");

        // The button ends the whole host activity, not just this fragment.
        ctv_fragment_teacher_send_exer_success.setOnClickListener(v -> getHostActivity().finish());

    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_teacher_send_exer_success;
    }
}
