/*
 * Lets the user pick a teacher or student role and a gender, type a name, and submit them through
 * the userComplete request. On success it saves the role to shared preferences, opens the matching
 * home activity and finishes the host activity. The two Boolean flags are the shared state. Click
 * handlers set them, and changeState reads them to redraw the gender labels, the radio icons, the
 * portraits and the Next button, while the submit handler reads them to build the request.
 */
package ltd.hyct.examaia.fragment.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import ltd.hyct.examaia.activity.StudentHomeActivity;
import ltd.hyct.examaia.activity.TeacherHomeActivity;
import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.enums.SPEnum;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.SharePUtils;
import ltd.ityll.pianopre_school_education.R;

public class ChooseRoleFragment extends BaseFragment {
    private RelativeLayout rlTeacher;
    private TextView tvGirl;
    private RelativeLayout rlStudent;
    private TextView tvBoy;
    private ImageView iv_teacher;
    private ImageView iv_teacher_select;
    private ImageView iv_student;
    private ImageView iv_student_select;
    private EditText etName;
    private TextView tvNext;

    /**
     * The role strings are sent as currentRole and saved under the USER_ROLE key. The sex ints are
     * sent as decimal strings, "0" or "1".
     */
    public static final String ROLE_教师 = "TEACHER";
    public static final String ROLE_学生 = "STUDENT";
    public static final int SEX_女 = 0;
    public static final int SEX_男 = 1;
    /**
     * Both flags start true, so until the user taps anything the screen builds a female-teacher
     * request.
     */
    private Boolean isteacher = true;
    private Boolean isGirl = true;

    /**
     * The Bundle is attached empty, and no arguments are read from it afterwards.
     */
    public static ChooseRoleFragment newInstance() {
        Bundle bundle = new Bundle();
        ChooseRoleFragment fragment = new ChooseRoleFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_choose_role;
    }

    /**
     * Left empty because all setup happens in onViewCreated.
     */
    @Override
    protected void lazyLoad() {

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These lookups must run before the listeners are attached, because every handler and
        // changeState dereference these fields.
        rlTeacher = findViewById(R.id.rl_teacher);
        tvGirl = findViewById(R.id.tv_girl);
        rlStudent = findViewById(R.id.rl_student);
        tvBoy = findViewById(R.id.tv_boy);
        iv_teacher = findViewById(R.id.iv_teacher);
        iv_teacher_select = findViewById(R.id.iv_teacher_select);
        iv_student = findViewById(R.id.iv_student);
        iv_student_select = findViewById(R.id.iv_student_select);
        etName = findViewById(R.id.et_name);
        tvNext = findViewById(R.id.tv_next);


        // Role taps set the flag and let changeState redraw the labels and portraits. The
        // selection overlays are toggled here and not in changeState, so gender taps leave them
        // unchanged.
        rlTeacher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isteacher = true;
                changeState();
                iv_teacher_select.setVisibility(View.VISIBLE);
                iv_student_select.setVisibility(View.GONE);
            }
        });
        rlStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isteacher = false;
                changeState();
                iv_teacher_select.setVisibility(View.GONE);
                iv_student_select.setVisibility(View.VISIBLE);
            }
        });
        // Gender taps only flip the flag, and changeState then picks the portrait set that matches
        // the current role.
        tvGirl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isGirl = true;
                changeState();
            }
        });
        tvBoy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isGirl = false;
                changeState();
            }
        });
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only non-empty text triggers a refresh, so erasing the name leaves the Next
                // button as the last refresh set it.
                if (s.toString().length() >= 1) {
                    changeState();
                }
            }
        });
        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: role and gender first, then the trimmed name. A name made
                // only of spaces is rejected here with a toast.
                if (isteacher == null || isGirl == null) {
                    toast("请选择角色");
                    return;
                }
                if (TextUtils.isEmpty(etName.getText().toString().trim())) {
                    toast("请输入真实姓名");
                    return;
                }
                Map<String, String> map = new HashMap<>();
                // For example, a boy student who typed " abc " produces currentRole=STUDENT,
                // sex="1" and username="abc".
                map.put("currentRole",isteacher?ROLE_教师:ROLE_学生);
                map.put("sex",isGirl?SEX_女+"":SEX_男+"");
                map.put("username",etName.getText().toString().trim());
                showLoadingDialog();
                HttpRequestUtil.mRequestInterface.userComplete(map).enqueue(new BaseCallback() {
                    @Override
                    public void responseInfo(boolean isError, String urlStr, String msg) {
                        if (!isError){
                            // The role is stored before navigating, using the flag's value at the
                            // moment the response arrives.
                            SharePUtils.getInstence().putStringData(getHostActivity(), SPEnum.USER_ROLE.getKey(),isteacher?ROLE_教师:ROLE_学生);
                            if (isteacher){
                                startActivity(new Intent(getHostActivity(), TeacherHomeActivity.class));
                            }else {
                                startActivity(new Intent(getHostActivity(), StudentHomeActivity.class));
                            }

                            // Finishing the host removes this screen, so pressing back from the
                            // home activity does not return here.
                            getHostActivity().finish();
                        }else {
                            toast(msg);
                        }
                    }
                });
            }
        });

    }

    /**
     * Redraws everything derived from the two flags and the name field. It is called after each
     * flag change and after each non-empty name edit.
     */
    private void changeState() {
        if (isteacher!=null){
            if (isteacher){
                tvGirl.setText("美女老师");
                tvBoy.setText("帅哥老师");
            }else {
                tvGirl.setText("小美女");
                tvBoy.setText("小帅哥");
            }
        }
        if (isGirl!=null){
            if (isGirl){//女
                tvGirl.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.ic_choose_on), null, null, null);
                tvBoy.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.ic_choose_off), null, null, null);
                // The chosen role's portrait gets the _1 image and the other role gets _0. For
                // example, girl plus student gives teacher_female_0 and student_female_1.
                if (isteacher){
                    iv_teacher.setImageResource(R.mipmap.portrait_teacher_female_1);
                    iv_student.setImageResource(R.mipmap.portrait_student_female_0);
                }else {
                    iv_teacher.setImageResource(R.mipmap.portrait_teacher_female_0);
                    iv_student.setImageResource(R.mipmap.portrait_student_female_1);
                }
            }else{
                tvGirl.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.ic_choose_off), null, null, null);
                tvBoy.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.ic_choose_on), null, null, null);
                if (isteacher){
                    iv_teacher.setImageResource(R.mipmap.portrait_teacher_male_1);
                    iv_student.setImageResource(R.mipmap.portrait_student_male_0);
                }else {
                    iv_teacher.setImageResource(R.mipmap.portrait_teacher_male_0);
                    iv_student.setImageResource(R.mipmap.portrait_student_male_1);
                }
            }
        }
        // The name length is counted untrimmed, so a single space enables Next, and the trimmed
        // check in the submit handler then rejects it.
        if (isteacher != null && isGirl != null && etName.getEditableText().toString().length()>=1){
            tvNext.setClickable(true);
            tvNext.setBackgroundResource(R.drawable.shape_bt_main);
        }else {
            tvNext.setClickable(false);
            tvNext.setBackgroundResource(R.drawable.shape_bt_main_disable);
        }

    }
}
