/*
 * Drives a teacher's home screen: a horizontal strip of the teacher's classes, the student list of
 * the selected class, and the state of that class's newest lesson (class hour). Loading runs
 * initData → loadClassData(position), which marks one ResultClassBean as selected and then calls
 * loadStuList and loadClassHourInfo; loadClassHourInfo in turn calls loadClassHourStudent when a
 * lesson record exists. The selected flag on the beans in classList is the shared marker of the
 * current class, and the onClick branches and both adapters find it by scanning. classHourId and
 * classHourStudent hold the current lesson and decide whether the action button creates a new
 * class hour or reuses the known one. QR codes carry small JSON payloads built here, and each QR
 * dialog refreshes the students or the lesson state when it is closed.
 */
package ltd.hyct.examaia.fragment.teacher;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.fragment.teacher.backclass.TeacherBackClassCreateHomeFragment;
import ltd.hyct.examaia.fragment.teacher.exercise.TeacherSendExerFragment;
import ltd.hyct.examaia.moudle.request.RequestCreateClass;
import ltd.hyct.examaia.moudle.request.RequestCreateClassHour;
import ltd.hyct.examaia.moudle.request.RequestTeacherAddClassHourContent;
import ltd.hyct.examaia.moudle.request.RequestTeacherRemoveStu;
import ltd.hyct.examaia.moudle.request.RequestUpdateClass;
import ltd.hyct.examaia.moudle.result.MessageNumBean;
import ltd.hyct.examaia.moudle.result.ResultClassBean;
import ltd.hyct.examaia.moudle.result.ResultClassHourInfo;
import ltd.hyct.examaia.moudle.result.ResultClassHourStudent;
import ltd.hyct.examaia.moudle.result.ResultClassMemberModel;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.ToastUtils;
import ltd.hyct.examaia.util.UIUtils;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.hyct.examaia.weiget.RoundImageView;
import ltd.ityll.pianopre_school_education.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that most views on the screen share one onClick method, which
 * dispatches on the clicked view's id.
 */
public class TeacherHomeClassFragment extends BaseFragment implements View.OnClickListener {


    private ImageView ivSystemMsg;
    /**
     * Unread message badge; initMsgNumTv hides it for zero and caps the text at "99+".
     */
    private TextView tvFragmentTeacherHomeClassMsgNum;
    private RecyclerView rvFragmentTeacherHomeClassClassList;
    private LinearLayout llFragmentTeacherHomeClassStuList;
    private TextView tvFragmentTeacherHomeClassStuList;
    TextView tvFragmentTeacherHomeClassStuManager;
    private RecyclerView rvFragmentTeacherHomeClassStuList;
    TextView tvFragmentTeacherHomeClassAction;
    /**
     * Pull-to-refresh container; pulling it reruns initData, and every class-list response ends
     * the refresh animation.
     */
    private SmartRefreshLayout refresh_layout_fragment_teacher_home_class;
    /**
     * Multi-purpose image: a create-class prompt when there are no classes, a retry prompt after a
     * failed load, and the start-lesson notice when the selected class has students.
     */
    ImageView iv_fragment_teacher_home_class_action;
    /**
     * Panel for writing a comment on a lesson; it is shown after a lesson is stopped and hidden
     * once the comment has been sent.
     */
    RelativeLayout rl_fragment_teacher_home_class_input;
    private EditText et_fragment_teacher_home_class_input;
    private TextView tv_fragment_teacher_home_class_input_send;
    /**
     * The five preset labels below are appended, by their text, to the comment input when tapped.
     */
    private TextView tv_fragment_teacher_home_class_input_default1;
    private TextView tv_fragment_teacher_home_class_input_default2;
    private TextView tv_fragment_teacher_home_class_input_default3;
    private TextView tv_fragment_teacher_home_class_input_default4;
    private TextView tv_fragment_teacher_home_class_input_default5;

    private TextView ctv_fragment_teacher_home_class_on_class_state_huike;
    private TextView ctv_fragment_teacher_home_class_on_class_state_exercise;
    private TextView tv_fragment_teacher_home_class_on_class_state_finish_class;
    private RoundImageView riv_fragment_teacher_home_class_on_class_state_portrait;
    private TextView tv_fragment_teacher_home_class_on_class_state_name;
    /**
     * Panel shown only while a lesson is in progress; it holds the student's portrait and name and
     * the follow-up, homework and end-lesson actions.
     */
    LinearLayout ll_fragment_teacher_home_class_on_class_state;

    /**
     * Classes from the server, shared with ClassAdapter; the bean whose selected flag is set is
     * the class that the student list and lesson panel belong to.
     */
    List<ResultClassBean> classList = new ArrayList<>();
    ClassAdapter classAdapter;
    /**
     * Members of the selected class, shared with ClassmateListAdapter; it is replaced in place so
     * the adapter's reference stays valid.
     */
    private List<ResultClassMemberModel> stuList = new ArrayList<>();
    private ClassmateListAdapter stuAdapter;


    /**
     * Only binds and wires the views; the first network load happens in lazyLoad, not here.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findView must run first because initView dereferences every field it fills.
        findView();
        initView();
    }

    private void findView() {
        ivSystemMsg = findViewById(R.id.iv_system_msg);
        tvFragmentTeacherHomeClassMsgNum = findViewById(R.id.tv_fragment_teacher_home_class_msg_num);
        rvFragmentTeacherHomeClassClassList = findViewById(R.id.rv_fragment_teacher_home_class_class_list);
        llFragmentTeacherHomeClassStuList = findViewById(R.id.ll_fragment_teacher_home_class_stu_list);
        tvFragmentTeacherHomeClassStuList = findViewById(R.id.tv_fragment_teacher_home_class_stu_list);
        tvFragmentTeacherHomeClassStuManager = findViewById(R.id.tv_fragment_teacher_home_class_stu_manager);
        rvFragmentTeacherHomeClassStuList = findViewById(R.id.rv_fragment_teacher_home_class_stu_list);
        tvFragmentTeacherHomeClassAction = findViewById(R.id.tv_fragment_teacher_home_class_action);
        refresh_layout_fragment_teacher_home_class = findViewById(R.id.refresh_layout_fragment_teacher_home_class);
        iv_fragment_teacher_home_class_action = findViewById(R.id.iv_fragment_teacher_home_class_action);
        rl_fragment_teacher_home_class_input = findViewById(R.id.rl_fragment_teacher_home_class_input);
        et_fragment_teacher_home_class_input = findViewById(R.id.et_fragment_teacher_home_class_input);
        tv_fragment_teacher_home_class_input_send = findViewById(R.id.tv_fragment_teacher_home_class_input_send);
        tv_fragment_teacher_home_class_input_default1 = findViewById(R.id.tv_fragment_teacher_home_class_input_default1);
        tv_fragment_teacher_home_class_input_default2 = findViewById(R.id.tv_fragment_teacher_home_class_input_default2);
        tv_fragment_teacher_home_class_input_default3 = findViewById(R.id.tv_fragment_teacher_home_class_input_default3);
        tv_fragment_teacher_home_class_input_default4 = findViewById(R.id.tv_fragment_teacher_home_class_input_default4);
        tv_fragment_teacher_home_class_input_default5 = findViewById(R.id.tv_fragment_teacher_home_class_input_default5);
        ll_fragment_teacher_home_class_on_class_state = findViewById(R.id.ll_fragment_teacher_home_class_on_class_state);
        riv_fragment_teacher_home_class_on_class_state_portrait = findViewById(R.id.riv_fragment_teacher_home_class_on_class_state_portrait);
        tv_fragment_teacher_home_class_on_class_state_name = findViewById(R.id.tv_fragment_teacher_home_class_on_class_state_name);
        ctv_fragment_teacher_home_class_on_class_state_huike = findViewById(R.id.ctv_fragment_teacher_home_class_on_class_state_huike);
        ctv_fragment_teacher_home_class_on_class_state_exercise = findViewById(R.id.ctv_fragment_teacher_home_class_on_class_state_exercise);
        tv_fragment_teacher_home_class_on_class_state_finish_class = findViewById(R.id.tv_fragment_teacher_home_class_on_class_state_finish_class);
    }

    /**
     * Both lists scroll horizontally, and each adapter reads the shared lists directly, so later
     * changes need only notifyDataSetChanged.
     */
    private void initView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        rvFragmentTeacherHomeClassClassList.setLayoutManager(layoutManager);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(getContext());
        layoutManager2.setOrientation(RecyclerView.HORIZONTAL);
        rvFragmentTeacherHomeClassStuList.setLayoutManager(layoutManager2);
        classAdapter = new ClassAdapter();
        rvFragmentTeacherHomeClassClassList.setAdapter(classAdapter);
        stuAdapter = new ClassmateListAdapter();
        rvFragmentTeacherHomeClassStuList.setAdapter(stuAdapter);

        tvFragmentTeacherHomeClassMsgNum.setOnClickListener(this);
        tvFragmentTeacherHomeClassStuManager.setOnClickListener(this);
        // Only refresh is supported; there is no paging, and a pull reloads classes, students,
        // lesson state and the message count together.
        refresh_layout_fragment_teacher_home_class.setEnableLoadMore(false);
        refresh_layout_fragment_teacher_home_class.setOnRefreshListener(refreshLayout -> initData());
        tvFragmentTeacherHomeClassAction.setOnClickListener(this);
        ivSystemMsg.setOnClickListener(this);
        tv_fragment_teacher_home_class_input_send.setOnClickListener(this);
        tv_fragment_teacher_home_class_input_default1.setOnClickListener(this);
        tv_fragment_teacher_home_class_input_default2.setOnClickListener(this);
        tv_fragment_teacher_home_class_input_default3.setOnClickListener(this);
        tv_fragment_teacher_home_class_input_default4.setOnClickListener(this);
        tv_fragment_teacher_home_class_input_default5.setOnClickListener(this);
        ctv_fragment_teacher_home_class_on_class_state_huike.setOnClickListener(this);
        ctv_fragment_teacher_home_class_on_class_state_exercise.setOnClickListener(this);
        tv_fragment_teacher_home_class_on_class_state_finish_class.setOnClickListener(this);

        // Restyles the send button whenever the comment text changes, including text appended by
        // the preset labels.
        et_fragment_teacher_home_class_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the same trimmed-length test as the send handler, so input of only spaces
                // keeps the inactive style and is also rejected on send.
                if (et_fragment_teacher_home_class_input.getText().toString().trim().length() > 0) {
                    tv_fragment_teacher_home_class_input_send.setBackgroundResource(R.drawable.shape_bt_main);
                    tv_fragment_teacher_home_class_input_send.setTextColor(Color.WHITE);
                } else {
                    tv_fragment_teacher_home_class_input_send.setBackgroundResource(R.drawable.bg_teacher_home_class_input_send);
                    tv_fragment_teacher_home_class_input_send.setTextColor(Color.parseColor("#2C1C01"));

                }
            }
        });
    }

    /**
     * Opens the loading dialog, which the class-list callback closes, then loads classes selecting
     * index 0 and asks for the unread message count in parallel.
     */
    final void initData() {
        showLoadingDialog();
        loadClassData(0);
        HttpRequestUtil.mRequestInterface.queryMessageNum().enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String body) {
                if (!isError) {
                    // A failed count request is shown as zero, which hides the badge.
                    MessageNumBean messageNumBean = GsonUtil.getInstance().getGson().fromJson(body, MessageNumBean.class);
                    initMsgNumTv(messageNumBean.getMessageNum());
                } else {
                    initMsgNumTv(0);

                }
            }
        });
    }

    /**
     * position picks which class becomes selected after reload: -1 picks the last class, an index
     * inside the list picks that class, and anything larger falls back to the first. For example,
     * with 3 classes, position 5 selects index 0 and -1 selects index 2.
     */
    final void loadClassData(int position) {
        HttpRequestUtil.mRequestInterface.queryClassByTeacherId().enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String body) {
                // Closes the dialog opened by initData or by a caller and ends the pull-to-refresh
                // animation, whatever the outcome.
                dismissLoadingDialog();
                refresh_layout_fragment_teacher_home_class.finishRefresh();
                // The list is cleared before parsing, so an error or an unparsable body leaves no
                // stale classes behind.
                classList.clear();
                if (!isError) {
                    // Starts as an empty array so that a body that is not a JSON array falls
                    // through to the empty-state layout instead of failing.
                    ResultClassBean[] classBeans = {};
                    try {
                        JSONArray array = new JSONArray(body);
                        classBeans = GsonUtil.getInstance().getGson().fromJson(array.toString(), ResultClassBean[].class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Collections.addAll(classList, classBeans);
                    // No classes: hide both lists and turn the action image into a create-class
                    // button that opens the dialog in create mode.
                    if (classList.size() == 0) {
                        rvFragmentTeacherHomeClassClassList.setVisibility(View.GONE);
                        llFragmentTeacherHomeClassStuList.setVisibility(View.GONE);
                        iv_fragment_teacher_home_class_action.setVisibility(View.VISIBLE);
                        iv_fragment_teacher_home_class_action.setImageResource(R.mipmap.launch_background);
                        iv_fragment_teacher_home_class_action.setOnClickListener(v -> showCreateOrEditDialog(null, "", ""));
                        tvFragmentTeacherHomeClassAction.setVisibility(View.GONE);
                    } else {
                        rvFragmentTeacherHomeClassClassList.setVisibility(View.VISIBLE);
                        llFragmentTeacherHomeClassStuList.setVisibility(View.VISIBLE);
                        iv_fragment_teacher_home_class_action.setVisibility(View.GONE);
                        tvFragmentTeacherHomeClassAction.setVisibility(View.VISIBLE);
                        // Marking the bean selected before notifyDataSetChanged below lets the
                        // adapter draw the highlighted background on the chosen card.
                        if (position == -1) {
                            //默认展示最后一个班级
                            loadStuList(classList.get(classList.size() - 1).getClassId());
                            classList.get(classList.size() - 1).setSelected(true);
                            loadClassHourInfo(classList.get(classList.size() - 1).getClassId());
                        } else {//展示指定位置的班级信息，位置越界时展示第一个班级信息
                            if (position < classList.size()) {
                                loadStuList(classList.get(position).getClassId());
                                classList.get(position).setSelected(true);
                                loadClassHourInfo(classList.get(position).getClassId());
                            } else {
                                loadStuList(classList.get(0).getClassId());
                                classList.get(0).setSelected(true);
                                loadClassHourInfo(classList.get(0).getClassId());
                            }
                        }
                    }
                    classAdapter.notifyDataSetChanged();
                } else {
                    // Request failed: redraw the now empty strip and turn the action image and
                    // text into a retry that reruns initData.
                    classAdapter.notifyDataSetChanged();
                    rvFragmentTeacherHomeClassClassList.setVisibility(View.INVISIBLE);
                    llFragmentTeacherHomeClassStuList.setVisibility(View.GONE);
                    iv_fragment_teacher_home_class_action.setVisibility(View.VISIBLE);
                    iv_fragment_teacher_home_class_action.setImageResource(R.mipmap.img_sys_msg_empty);
                    iv_fragment_teacher_home_class_action.setOnClickListener(v -> initData());
                    tvFragmentTeacherHomeClassAction.setVisibility(View.VISIBLE);
                    tvFragmentTeacherHomeClassAction.setText("点击重试");
                }
            }
        });
    }

    /**
     * Maps the count to the badge: 0 hides it, values above 99 show "99+", and anything else is
     * shown as the number. For example, 120 gives "99+" and 7 gives "7"; negative values fall to
     * the last branch and are printed as they are.
     */
    private void initMsgNumTv(int num) {
        if (num == 0) {
            tvFragmentTeacherHomeClassMsgNum.setVisibility(View.GONE);
        } else if (num > 99) {
            tvFragmentTeacherHomeClassMsgNum.setVisibility(View.VISIBLE);
            tvFragmentTeacherHomeClassMsgNum.setText("99+");
        } else {
            tvFragmentTeacherHomeClassMsgNum.setVisibility(View.VISIBLE);
            tvFragmentTeacherHomeClassMsgNum.setText(num + "");
        }
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_teacher_home_class;
    }

    /**
     * Overrides BaseFragment's lazyLoad; this is where the screen's first data load starts.
     */
    @Override
    protected void lazyLoad() {
        initData();
    }

    /**
     * Refreshes the student header and the action controls from stuList; an empty class offers its
     * join QR code, while a class with students offers starting a lesson.
     */
    private void setupStu() {
        tvFragmentTeacherHomeClassStuList.setText("学生(" + stuList.size() + ")");
        stuAdapter.notifyDataSetChanged();
        if (stuList.size() <= 0) {
            // Leaving delete mode when the list empties means a later toggle of the manager button
            // starts from the normal state.
            stuAdapter.setEnableDelete(false);
            tvFragmentTeacherHomeClassStuManager.setVisibility(View.GONE);
            tvFragmentTeacherHomeClassAction.setText("显示班级二维码");
            iv_fragment_teacher_home_class_action.setVisibility(View.GONE);
        } else {
            tvFragmentTeacherHomeClassStuManager.setVisibility(View.VISIBLE);
            iv_fragment_teacher_home_class_action.setVisibility(View.VISIBLE);
            iv_fragment_teacher_home_class_action.setImageResource(R.mipmap.img_teacher_home_class_start_notice);
            tvFragmentTeacherHomeClassAction.setText("开始上课");
        }
        // Replaces the create or retry listener that loadClassData may have put on the action
        // image, so its clicks go to onClick.
        iv_fragment_teacher_home_class_action.setOnClickListener(this);
    }

    /**
     * Reloads the members of one class; on error the list stays empty, and setupStu runs in both
     * cases so the header count matches what is shown.
     */
    private void loadStuList(String classId) {
        showLoadingDialog();
        HttpRequestUtil.mRequestInterface.queryAllClassMember(classId).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String body) {
                dismissLoadingDialog();
                stuList.clear();
                if (!isError) {
                    ResultClassMemberModel[] classBeans = {};
                    try {
                        JSONArray array = new JSONArray(body);
                        classBeans = GsonUtil.getInstance().getGson().fromJson(array.toString(), ResultClassMemberModel[].class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A body that is not a JSON array adds nothing, which is treated like a class
                    // with no students.
                    Collections.addAll(stuList, classBeans);
                }
                setupStu();
            }
        });
    }

    /**
     * 获取班级当前最新上课信息
     */
    private void loadClassHourInfo(String classId) {
        // Cleared before the request so a lesson id from the previously selected class cannot be
        // reused; if the request fails or the body is not an object, it stays empty and the action
        // button will create a new class hour.
        classHourId = "";
        HttpRequestUtil.mRequestInterface.queryNewestClassHour(new RequestCreateClassHour(classId)).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String body) {
                if (!isError) {
                    try {
                        // The newest class hour's id is stored first, then loadClassHourStudent
                        // decides whether that lesson is currently running.
                        ResultClassHourInfo classHourInfo = GsonUtil.getInstance().getGson().fromJson(new JSONObject(body).toString(), ResultClassHourInfo.class);
                        classHourId = classHourInfo.getClassHourId();
                        loadClassHourStudent(classId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that is not a JSON object is treated as "no lesson": the
                        // start-lesson controls are shown and the lesson panel is hidden.
                        iv_fragment_teacher_home_class_action.setVisibility(View.VISIBLE);
                        iv_fragment_teacher_home_class_action.setImageResource(R.mipmap.img_teacher_home_class_start_notice);
                        tvFragmentTeacherHomeClassAction.setVisibility(View.VISIBLE);
                        tvFragmentTeacherHomeClassStuManager.setVisibility(View.VISIBLE);
                        ll_fragment_teacher_home_class_on_class_state.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * 上课过程中获取上课学生信息
     */
    private void loadClassHourStudent(String classId) {
        // Decides between the idle and in-lesson layouts for a class; it also runs when the
        // start-lesson QR dialog closes, so a scan is reflected as soon as the dialog is
        // dismissed.
        HttpRequestUtil.mRequestInterface.queryClassHourStudent(new RequestCreateClassHour(classId)).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String body) {
                if (!isError) {
                    // An empty body means no lesson is running; classHourStudent is cleared so the
                    // follow-up and homework buttons refuse to open.
                    if (TextUtils.isEmpty(body)) {
                        /*未上课*/
                        classHourStudent = null;
                        ll_fragment_teacher_home_class_on_class_state.setVisibility(View.GONE);
                        tvFragmentTeacherHomeClassStuManager.setVisibility(View.VISIBLE);
                        iv_fragment_teacher_home_class_action.setVisibility(View.VISIBLE);
                        iv_fragment_teacher_home_class_action.setImageResource(R.mipmap.img_teacher_home_class_start_notice);
                        tvFragmentTeacherHomeClassAction.setVisibility(View.VISIBLE);
                        tvFragmentTeacherHomeClassAction.setText("开始上课");
                    } else {
                        /*正在上课*/
                        try {
                            // A non-empty body is the student currently in the lesson; the
                            // management and start controls are hidden and the lesson panel shows
                            // that student's name and portrait.
                            classHourStudent = GsonUtil.getInstance().getGson().fromJson(new JSONObject(body).toString(), ResultClassHourStudent.class);
                            tvFragmentTeacherHomeClassStuManager.setVisibility(View.GONE);
                            iv_fragment_teacher_home_class_action.setVisibility(View.GONE);
                            tvFragmentTeacherHomeClassAction.setVisibility(View.GONE);
                            ll_fragment_teacher_home_class_on_class_state.setVisibility(View.VISIBLE);
                            tv_fragment_teacher_home_class_on_class_state_name.setText("" + classHourStudent.getStudentName());
                            teacherLoadStuHeadImg(classHourStudent.getStudentImgUrl(), riv_fragment_teacher_home_class_on_class_state_portrait);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Id of the newest or just-created class hour; empty means none is known. It is sent with a
     * lesson comment and with the stop request, and it decides whether starting a lesson reuses an
     * id or creates one.
     */
    private String classHourId;
    /**
     * The student in the running lesson as loaded by loadClassHourStudent; null when no lesson is
     * running.
     */
    ResultClassHourStudent classHourStudent;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_fragment_teacher_home_class_stu_manager) {
            // Toggles the students' delete mode: when it is on, the button reads as "done" with a
            // highlighted background; when it is off, it reads "remove students" with its icon.
            // The adapter is redrawn so the delete icons appear or disappear.
            if (stuAdapter.getEnableDelete()) {
                tvFragmentTeacherHomeClassStuManager.setText("移除学生");
                tvFragmentTeacherHomeClassStuManager.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.ic_teacher_home_class_remove_stu), null, null, null);
                tvFragmentTeacherHomeClassStuManager.setBackgroundColor(Color.WHITE);
                stuAdapter.setEnableDelete(false);
                stuAdapter.notifyDataSetChanged();
            } else {
                tvFragmentTeacherHomeClassStuManager.setText("完    成");
                tvFragmentTeacherHomeClassStuManager.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                tvFragmentTeacherHomeClassStuManager.setBackgroundResource(R.drawable.bg_fragment_teacher_home_class_manager);
                stuAdapter.setEnableDelete(true);
                stuAdapter.notifyDataSetChanged();
            }
        } else if (v.getId() == R.id.tv_fragment_teacher_home_class_input_send) {
            // Whitespace-only input is rejected with a toast; otherwise the untrimmed text is
            // sent.
            if (et_fragment_teacher_home_class_input.getText().toString().trim().length() <= 0) {
                ToastUtils.showToast("请输入评价");
            } else {
                showLoadingDialog();
                // Posts the comment against the current classHourId. On success the id is cleared
                // and the panel hidden, so the next start-lesson press creates a fresh class hour.
                HttpRequestUtil.mRequestInterface.addClassHourContent(new RequestTeacherAddClassHourContent(classHourId, et_fragment_teacher_home_class_input.getText().toString(), "")).enqueue(new BaseCallback() {
                    @Override
                    public void responseInfo(boolean isError, String urlStr, String body) {
                        dismissLoadingDialog();
                        if (!isError) {
                            classHourId = "";
                            rl_fragment_teacher_home_class_input.setVisibility(View.GONE);
                        } else {
                            ToastUtils.showToast(body);
                        }
                    }
                });
            }
        } else if (v.getId() == R.id.iv_system_msg) {
            FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), TeacherMsgFragment.newInstance());
        } else if (v.getId() == R.id.tv_fragment_teacher_home_class_input_default1) {
            // Presets are appended to whatever is already typed rather than replacing it.
            et_fragment_teacher_home_class_input.append(tv_fragment_teacher_home_class_input_default1.getText().toString());
        } else if (v.getId() == R.id.tv_fragment_teacher_home_class_input_default2) {
            et_fragment_teacher_home_class_input.append(tv_fragment_teacher_home_class_input_default2.getText().toString());
        } else if (v.getId() == R.id.tv_fragment_teacher_home_class_input_default3) {
            et_fragment_teacher_home_class_input.append(tv_fragment_teacher_home_class_input_default3.getText().toString());
        } else if (v.getId() == R.id.tv_fragment_teacher_home_class_input_default4) {
            et_fragment_teacher_home_class_input.append(tv_fragment_teacher_home_class_input_default4.getText().toString());
        } else if (v.getId() == R.id.tv_fragment_teacher_home_class_input_default5) {
            et_fragment_teacher_home_class_input.append(tv_fragment_teacher_home_class_input_default5.getText().toString());
        } else if (v.getId() == R.id.tv_fragment_teacher_home_class_action) {
            // Three cases: a class with students starts or resumes a lesson, a class without
            // students shows its join QR code, and no classes at all reloads the screen.
            if (classList.size() > 0 && stuList.size() > 0) {
                //有班级且班级有学生
                for (int i = 0; i < classList.size(); i++) {
                    if (classList.get(i).isSelected()) {
                        String selectClassId = classList.get(i).getClassId();
                        // Without a known class hour, one is created first and the QR code is
                        // built from the returned id; with one, that id is reused and no request
                        // is made.
                        if (TextUtils.isEmpty(classHourId)) {
                            showLoadingDialog();
                            HttpRequestUtil.mRequestInterface.createClassHour(new RequestCreateClassHour(classList.get(i).getClassId())).enqueue(new BaseCallback() {
                                @Override
                                public void responseInfo(boolean isError, String urlStr, String body) {
                                    dismissLoadingDialog();
                                    if (!isError) {
                                        try {
                                            ResultClassHourInfo classHourInfo = GsonUtil.getInstance().getGson().fromJson(new JSONObject(body).toString(), ResultClassHourInfo.class);
                                            classHourId = classHourInfo.getClassHourId();
                                            JSONObject object = new JSONObject();
                                            // The start-lesson QR payload is a JSON object with
                                            // the client id, the type AC_take_class, the class
                                            // hour id and the class id; closing the dialog
                                            // re-checks which student joined.
                                            object.put("CLIENT_ID", "APP_PianoPreEdu");
                                            object.put("type", "AC_take_class");
                                            object.put("classHourId", classHourId);
                                            object.put("classId", selectClassId);
                                            showQrCodeDialog(object.toString(), "扫我开始上课", di -> loadClassHourStudent(selectClassId));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ToastUtils.showToast("生成上课二维码失败，请点击重试");
                                        }
                                    } else {
                                        ToastUtils.showToast(body);
                                    }
                                }
                            });
                        } else {
                            try {
                                JSONObject object = new JSONObject();
                                object.put("CLIENT_ID", "APP_PianoPreEdu");
                                object.put("type", "AC_take_class");
                                object.put("classHourId", classHourId);
                                object.put("classId", selectClassId);
                                showQrCodeDialog(object.toString(), "扫我开始上课", di -> loadClassHourStudent(selectClassId));
                            } catch (Throwable e) {
                                e.printStackTrace();
                                ToastUtils.showToast("生成上课二维码失败，请点击重试");
                            }
                        }
                        // Stops after the first selected class; if none is selected, this branch
                        // does nothing.
                        return;
                    }
                }
            } else if (classList.size() > 0 && stuList.size() <= 0) {
                //有班级但班级无学生
                for (int i = 0; i < classList.size(); i++) {
                    if (classList.get(i).isSelected()) {
                        try {
                            String classId = classList.get(i).getClassId();
                            JSONObject object = new JSONObject();
                            object.put("CLIENT_ID", "APP_PianoPreEdu");
                            object.put("type", "AC_join_class");
                            object.put("name", classList.get(i).getClassName());
                            object.put("id", classList.get(i).getClassId());
                            showQrCodeDialog(object.toString(), "扫我可以加入班级哦", di -> loadStuList(classId));
                        } catch (Exception e) {
                            ToastUtils.showToast("生成班级二维码失败，请点击重试");
                        }
                        return;
                    }
                }
                // Reached only when no class is marked selected.
                ToastUtils.showToast("生成班级二维码失败，请点击重试");
            } else {//无班级
                initData();
            }
        } else if (v.getId() == R.id.ctv_fragment_teacher_home_class_on_class_state_huike) {
            // Follow-up and homework screens need a running lesson with a student id; without one
            // a data error toast is shown.
            if (classHourStudent == null || TextUtils.isEmpty(classHourStudent.getStudentId())) {
                ToastUtils.showToast("数据异常");
                return;
            }
            // Opens the follow-up editor for the selected class using the class hour id stored in
            // the lesson student record, not the classHourId field.
            for (int i = 0; i < classList.size(); i++) {
                if (classList.get(i).isSelected()) {
                    //生成课件
                    FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), TeacherBackClassCreateHomeFragment.newInstance(classList.get(i).getClassId(), classHourStudent.getClassHourId(), classHourStudent.getStudentId(), classHourStudent.getStudentName(), classHourStudent.getStudentImgUrl()));
                    return;
                }
            }
        } else if (v.getId() == R.id.ctv_fragment_teacher_home_class_on_class_state_exercise) {
            if (classHourStudent == null || TextUtils.isEmpty(classHourStudent.getStudentId())) {
                ToastUtils.showToast("数据异常");
                return;
            }
            // Opens the homework screen for the selected class and the student in the running
            // lesson.
            for (int i = 0; i < classList.size(); i++) {
                if (classList.get(i).isSelected()) {
                    //布置作业
                    FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), TeacherSendExerFragment.newInstance(classList.get(i).getClassId(), classHourStudent.getStudentId(), classHourStudent.getStudentName()));
                    return;
                }
            }
        } else if (v.getId() == R.id.tv_fragment_teacher_home_class_on_class_state_finish_class) {
            // After confirmation the lesson with classHourId is stopped; on success the idle
            // controls return and the comment panel opens. classHourId is kept so the comment
            // attaches to the lesson just stopped.
            getHostActivity().showTeacherCommonConfirDialog(v1 -> HttpRequestUtil.mRequestInterface.stopClassHour(classHourId).enqueue(new BaseCallback() {
                @Override
                public void responseInfo(boolean isError, String urlStr, String body) {
                    if (!isError) {
                        iv_fragment_teacher_home_class_action.setVisibility(View.VISIBLE);
                        iv_fragment_teacher_home_class_action.setImageResource(R.mipmap.img_teacher_home_class_start_notice);
                        tvFragmentTeacherHomeClassAction.setVisibility(View.VISIBLE);
                        tvFragmentTeacherHomeClassStuManager.setVisibility(View.VISIBLE);
                        ll_fragment_teacher_home_class_on_class_state.setVisibility(View.GONE);
                        rl_fragment_teacher_home_class_input.setVisibility(View.VISIBLE);
                    } else {
                        ToastUtils.showToast(body);
                    }
                }
            }), null, null, "课程结束了要下课？", "", "确定", "取消", true);
        }
    }

    /**
     * Created on first use and reused; its views are looked up again and their listeners set on
     * each call.
     */
    private Dialog createOrEditDialog;

    /**
     * 新建或编辑班级
     */
    private void showCreateOrEditDialog(final String classId, String schoolName, String className) {
        // The content view is inflated with no parent, so the dialog window's width and height are
        // set at the end of the method instead.
        if (null == createOrEditDialog) {
            createOrEditDialog = new Dialog(getHostActivity(), R.style.animateDialog);
            ViewGroup contentView = (ViewGroup) LayoutInflater.from(getHostActivity())
                    .inflate(R.layout.dialog_create_or_edit_class, null);
            createOrEditDialog.setContentView(contentView);
        }
        ImageView iv_dialog_create_or_edit_class_close = createOrEditDialog.findViewById(R.id.iv_dialog_create_or_edit_class_close);
        TextView tv_dialog_create_or_edit_class_title = createOrEditDialog.findViewById(R.id.tv_dialog_create_or_edit_class_title);
        EditText cet_dialog_create_or_edit_class_school_name = createOrEditDialog.findViewById(R.id.cet_dialog_create_or_edit_class_school_name);
        TextView tv_dialog_create_or_edit_class_school_name_count = createOrEditDialog.findViewById(R.id.tv_dialog_create_or_edit_class_school_name_count);
        EditText cet_dialog_create_or_edit_class_class_name = createOrEditDialog.findViewById(R.id.cet_dialog_create_or_edit_class_class_name);
        TextView tv_dialog_create_or_edit_class_class_name_count = createOrEditDialog.findViewById(R.id.tv_dialog_create_or_edit_class_class_name_count);
        ColorTextView ctv_dialog_create_or_edit_class_action = createOrEditDialog.findViewById(R.id.ctv_dialog_create_or_edit_class_action);
        iv_dialog_create_or_edit_class_close.setOnClickListener(v -> createOrEditDialog.dismiss());
        cet_dialog_create_or_edit_class_school_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the current length of the school name against 30, e.g. "12/30".
                tv_dialog_create_or_edit_class_school_name_count.setText(s.toString().length() + "/30");
            }
        });
        cet_dialog_create_or_edit_class_class_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the current length of the class name against 10, e.g. "4/10".
                tv_dialog_create_or_edit_class_class_name_count.setText(s.toString().length() + "/10");
            }
        });
        // A null or empty classId means create mode with blank fields; otherwise the fields are
        // pre-filled with the values passed in for editing.
        if (TextUtils.isEmpty(classId)) {
            /*创建*/
            tv_dialog_create_or_edit_class_title.setText("创建班级");
            cet_dialog_create_or_edit_class_school_name.setText("");
            cet_dialog_create_or_edit_class_class_name.setText("");
            ctv_dialog_create_or_edit_class_action.setText("创  建");
        } else {
            tv_dialog_create_or_edit_class_title.setText("编辑班级");
            cet_dialog_create_or_edit_class_school_name.setText(schoolName);
            cet_dialog_create_or_edit_class_class_name.setText(className);
            ctv_dialog_create_or_edit_class_action.setText("编  辑");
        }
        createOrEditDialog.setCancelable(true);
        createOrEditDialog.setCanceledOnTouchOutside(true);
        ctv_dialog_create_or_edit_class_action.setOnClickListener(v -> {
            // Only the class name is required; the school name may be sent empty.
            if (TextUtils.isEmpty(cet_dialog_create_or_edit_class_class_name.getText().toString())) {
                if (null != getContext()) {
                    ToastUtils.showToast("请输入班级名称");
                }
                return;
            }
            createOrEditDialog.dismiss();
            if (TextUtils.isEmpty(classId)) {
                //新建班级
                showLoadingDialog();
                RequestCreateClass rcc = new RequestCreateClass();
                rcc.setSchoolName(cet_dialog_create_or_edit_class_school_name.getText().toString());
                rcc.setClassName(cet_dialog_create_or_edit_class_class_name.getText().toString());
                HttpRequestUtil.mRequestInterface.createClass(rcc).enqueue(new BaseCallback() {
                    @Override
                    public void responseInfo(boolean isError, String urlStr, String body) {
                        dismissLoadingDialog();
                        if (!isError) {
                            ToastUtils.showToast("创建成功!");
                            // After creating, the list reloads with position 0, so the first class
                            // becomes selected.
                            loadClassData(0);
                        } else {
                            ToastUtils.showToast(body);
                        }
                    }
                });
            } else {
                //修改班级
                RequestUpdateClass ruc = new RequestUpdateClass();
                ruc.setClassId(classId);
                ruc.setSchoolName(cet_dialog_create_or_edit_class_school_name.getText().toString());
                ruc.setClassName(cet_dialog_create_or_edit_class_class_name.getText().toString());
                // Unlike create, the update shows no loading dialog.
                HttpRequestUtil.mRequestInterface.updateClassInfo(ruc).enqueue(new BaseCallback() {
                    @Override
                    public void responseInfo(boolean isError, String urlStr, String body) {
                        if (!isError) {
                            ToastUtils.showToast("修改成功");
                            //获取classList position
                            for (int i = 0; i < classList.size(); i++) {
                                if (classId.equals(classList.get(i).getClassId())) {
                                    loadClassData(i);
                                    break;
                                }
                            }
                        } else {
                            ToastUtils.showToast(body);
                        }
                    }
                });
            }
        });
        Window window = createOrEditDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        Display d = window.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高
        WindowManager.LayoutParams lp = window.getAttributes();
        // The dialog is as wide as the display minus 40dp, centred. For example, a 1080px display
        // with 40dp equal to 120px gives 960px.
        lp.width = d.getWidth() - UIUtils.dip2px(getHostActivity(), 40);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        createOrEditDialog.show();
    }

    /**
     * Shows one card per class followed by one trailing "new class" tile, so there is always at
     * least one item even when classList is empty.
     */
    public class ClassAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_0 = 0;
        private static final int TYPE_1 = 1;

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_0) {
                // Both item layouts are inflated with no parent, so their root layout attributes
                // are dropped; onBindViewHolder sets explicit LinearLayout params instead.
                View inflate = LayoutInflater.from(getContext()).inflate(R.layout.item_teacher_home_class_new, null);
                return new ViewHolderA(inflate);
            } else {
                View inflate = LayoutInflater.from(getContext()).inflate(R.layout.item_teacher_home_class, null);
                return new ViewHolderB(inflate);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ViewHolderA) {
                ViewHolderA viewHolder = (ViewHolderA) holder;
                viewHolder.rl_item_teacher_home_class_new.setOnClickListener(v -> showCreateOrEditDialog(null, "", ""));
                // The new-class tile is dp_90 wide with 12dp on the left and 3dp on the right.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.dp_90), LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(UIUtils.dip2px(getContext(), 12), 0, UIUtils.dip2px(getContext(), 3), 0);
                viewHolder.ll_item_teacher_home_class_new.setLayoutParams(layoutParams);
            } else {
                // The shown student list is filled only by loadStuList.
                ViewHolderB viewHolder = (ViewHolderB) holder;
                viewHolder.tv_item_teacher_home_class_name.setText(classList.get(position).getClassName());

                // The bound position is stored as a tag and read back in the listener, so each
                // click acts on the index from the latest bind.
                viewHolder.rl_item_teacher_home_class.setTag(R.id.rl_item_teacher_home_class, position);
                // Selecting a card clears every flag, sets this one, redraws the strip, and
                // reloads that class's students and lesson state.
                viewHolder.rl_item_teacher_home_class.setOnClickListener((View.OnClickListener) v -> {
                    int index = (int) v.getTag(R.id.rl_item_teacher_home_class);
                    for (int i = 0; i < classList.size(); i++) {
                        classList.get(i).setSelected(false);
                    }
                    classList.get(index).setSelected(true);
                    classAdapter.notifyDataSetChanged();
                    loadStuList(classList.get(index).getClassId());
                    loadClassHourInfo(classList.get(index).getClassId());
                });
                viewHolder.iv_item_teacher_home_class_1.setTag(R.id.iv_item_teacher_home_class_1, position);
                // Shows the join QR code for this class; closing it reloads the members of the
                // class at that index.
                viewHolder.iv_item_teacher_home_class_1.setOnClickListener((View.OnClickListener) v -> {
                    int index = (int) v.getTag(R.id.iv_item_teacher_home_class_1);
                    //生成班级二维码
                    try {
                        JSONObject object = new JSONObject();
                        object.put("CLIENT_ID", "APP_PianoPreEdu");
                        object.put("type", "AC_join_class");
                        object.put("name", classList.get(index).getClassName());
                        object.put("id", classList.get(index).getClassId());
                        showQrCodeDialog(object.toString(), "扫我可以加入班级哦", di -> loadStuList(classList.get(index).getClassId()));
                    } catch (Exception e) {
                        ToastUtils.showToast("生成班级二维码失败，请点击重试");
                    }
                });
                viewHolder.iv_item_teacher_home_class_2.setTag(R.id.iv_item_teacher_home_class_2, position);
                viewHolder.iv_item_teacher_home_class_2.setOnClickListener((View.OnClickListener) v -> {
                    int index = (int) v.getTag(R.id.iv_item_teacher_home_class_2);
                    //编辑班级
                    showCreateOrEditDialog(classList.get(index).getClassId(), classList.get(index).getSchoolName(), classList.get(index).getClassName());
                });
                viewHolder.iv_item_teacher_home_class_3.setTag(R.id.iv_item_teacher_home_class_3, position);
                // After confirmation the class is deleted on the server; on success it is removed
                // locally and initData reloads everything, which selects the first remaining
                // class.
                viewHolder.iv_item_teacher_home_class_3.setOnClickListener((View.OnClickListener) v -> {
                    int index = (int) v.getTag(R.id.iv_item_teacher_home_class_3);
                    //删除班级
                    if (getHostActivity() != null) {
                        getHostActivity().showTeacherCommonConfirDialog(v1 -> {
                            showLoadingDialog();
                            Map<String, String> map = new HashMap<>();
                            map.put("id", classList.get(index).getClassId());
                            HttpRequestUtil.mRequestInterface.deleteClass(map).enqueue(new BaseCallback() {
                                @Override
                                public void responseInfo(boolean isError, String urlStr, String body) {
                                    dismissLoadingDialog();
                                    if (!isError) {
                                        classList.remove(index);
                                        classAdapter.notifyDataSetChanged();
                                        ToastUtils.showToast("班级删除成功！");
                                        initData();
                                    } else {
                                        ToastUtils.showToast(body);
                                    }
                                }
                            });
                        }, null, null, "确定要删除\"" + classList.get(index).getClassName() + "\"吗？", "该班级还有其他成员，删除后班级所有信息将消失！", "确定", "取消", true);
                    }
                });
                // The selected class gets the highlighted card background; the others get the
                // plain one.
                if (classList.get(position).isSelected()) {
                    viewHolder.rl_item_teacher_home_class.setBackgroundResource(R.drawable.bg_item_class_list);
                } else {
                    viewHolder.rl_item_teacher_home_class.setBackgroundResource(R.drawable.bg_item_class_list_new);
                }
                // Card width is the value from UIUtils.getScreenInfo(true, …) minus 12dp, 3dp and
                // dp_90. For example, with 1080px, 36px, 9px and 270px that gives 765px.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(UIUtils.getScreenInfo(true, getContext()) - UIUtils.dip2px(getContext(), 12) - UIUtils.dip2px(getContext(), 3) - (int) getResources().getDimension(R.dimen.dp_90), LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(UIUtils.dip2px(getContext(), 12), 0, UIUtils.dip2px(getContext(), 3), 0);
                viewHolder.ll_item_teacher_home_class.setLayoutParams(layoutParams);
                viewHolder.ll_item_teacher_home_class.setPadding(UIUtils.dip2px(getContext(), 3), UIUtils.dip2px(getContext(), 3), UIUtils.dip2px(getContext(), 3), UIUtils.dip2px(getContext(), 3));
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The slot after the last class is the new-class tile. For example, with 2 classes
            // there are 3 items, and position 2 gets TYPE_0.
            if (position == classList.size()) {
                return TYPE_0;
            } else {
                return TYPE_1;
            }
        }

        @Override
        public int getItemCount() {
            // One extra slot for the trailing new-class tile.
            return classList.size() + 1;
        }

        class ViewHolderA extends RecyclerView.ViewHolder {
            private RelativeLayout rl_item_teacher_home_class_new;
            private LinearLayout ll_item_teacher_home_class_new;

            ViewHolderA(@NonNull View itemView) {
                super(itemView);
                rl_item_teacher_home_class_new = itemView.findViewById(R.id.rl_item_teacher_home_class_new);
                ll_item_teacher_home_class_new = itemView.findViewById(R.id.ll_item_teacher_home_class_new);
            }
        }

        class ViewHolderB extends RecyclerView.ViewHolder {
            private ImageView iv_item_teacher_home_class_1;
            private ImageView iv_item_teacher_home_class_2;
            private ImageView iv_item_teacher_home_class_3;
            private TextView tv_item_teacher_home_class_name;
            private RelativeLayout rl_item_teacher_home_class;
            private LinearLayout ll_item_teacher_home_class;

            ViewHolderB(@NonNull View itemView) {
                super(itemView);
                iv_item_teacher_home_class_1 = itemView.findViewById(R.id.iv_item_teacher_home_class_1);
                iv_item_teacher_home_class_2 = itemView.findViewById(R.id.iv_item_teacher_home_class_2);
                iv_item_teacher_home_class_3 = itemView.findViewById(R.id.iv_item_teacher_home_class_3);
                tv_item_teacher_home_class_name = itemView.findViewById(R.id.tv_item_teacher_home_class_name);
                rl_item_teacher_home_class = itemView.findViewById(R.id.rl_item_teacher_home_class);
                ll_item_teacher_home_class = itemView.findViewById(R.id.ll_item_teacher_home_class);
            }
        }
    }

    /**
     * Lists the selected class's students; enableDelete, toggled by the manager button, decides
     * whether each item shows a delete icon or opens the student's details when tapped.
     */
    public class ClassmateListAdapter extends RecyclerView.Adapter<ClassmateListAdapter.VH> {
        private boolean enableDelete = false;

        void setEnableDelete(boolean enableDelete) {
            this.enableDelete = enableDelete;
        }

        boolean getEnableDelete() {
            return this.enableDelete;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated against the parent without attaching, so the item's own layout params are
            // kept.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_techer_classmate_list, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            holder.tv_item_teacher_classmate_list_name.setText(stuList.get(position).getStudentName());
            // With no context, only the name is bound; the portrait, VIP mark, delete icon and
            // listeners are skipped.
            if (getContext() == null) {
                return;
            }
            teacherLoadStuHeadImg(stuList.get(position).getStudentImgUrl(), holder.iv_item_teacher_classmate_list_portrait);
            if (stuList.get(position).isHasVip()) {
                holder.iv_item_teacher_classmate_list_vip.setVisibility(View.VISIBLE);
            } else {
                holder.iv_item_teacher_classmate_list_vip.setVisibility(View.GONE);
            }
            if (enableDelete) {
                holder.iv_item_teacher_classmate_list_delete.setVisibility(View.VISIBLE);
            } else {
                holder.iv_item_teacher_classmate_list_delete.setVisibility(View.GONE);
            }
            // The position is kept in a tag so the delete listener reads the index from the latest
            // bind.
            holder.iv_item_teacher_classmate_list_delete.setTag(R.id.iv_item_teacher_classmate_list_delete, position);
            holder.iv_item_teacher_classmate_list_delete.setOnClickListener(v -> {
                int index = (int) v.getTag(R.id.iv_item_teacher_classmate_list_delete);
                //移除学生
                if (getHostActivity() != null) {
                    // Falls back to the first class if none is marked selected.
                    int classPosition = 0;
                    for (int i = 0; i < classList.size(); i++) {
                        if (classList.get(i).isSelected()) {
                            classPosition = i;
                            break;
                        }
                    }
                    final ResultClassBean classBean = classList.get(classPosition);
                    final int selectedClassPosition = classPosition;
                    getHostActivity().showTeacherCommonConfirDialog(v1 -> {
                        showLoadingDialog();
                        // Removes one student from the selected class; on success the classes
                        // reload with the same class reselected, which reloads its student list.
                        HttpRequestUtil.mRequestInterface.batchRemoveStudents(new RequestTeacherRemoveStu(classBean.getClassId(), stuList.get(index).getStudentId())).enqueue(new BaseCallback() {
                            @Override
                            public void responseInfo(boolean isError, String urlStr, String body) {
                                dismissLoadingDialog();
                                if (!isError) {
                                    loadClassData(selectedClassPosition);
                                    ToastUtils.showToast("成员删除成功！");
                                } else {
                                    ToastUtils.showToast(body);
                                }
                            }
                        });
                    }, null, null, "确定要将" + stuList.get(index).getStudentName() + "从" + classBean.getClassName() + "中移除吗？", "", "确定", "取消", true);
                }
            });
            // Taps open the student's detail screen only outside delete mode, passing the student
            // and the selected class's id.
            holder.fl_item_teacher_classmate_list.setOnClickListener(v -> {
                if (!enableDelete) {
                    int classPosition = 0;
                    for (int i = 0; i < classList.size(); i++) {
                        if (classList.get(i).isSelected()) {
                            classPosition = i;
                            break;
                        }
                    }
                    FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), TeacherCheckStudentInfoFragment.newInstance(stuList.get(position).getStudentId(), stuList.get(position).getStudentName(), stuList.get(position).getStudentImgUrl(), classList.get(classPosition).getClassId()));
                }
            });
        }

        @Override
        public int getItemCount() {
            return stuList.size();
        }

        class VH extends RecyclerView.ViewHolder {
            TextView tv_item_teacher_classmate_list_name;
            ImageView iv_item_teacher_classmate_list_portrait;
            ImageView iv_item_teacher_classmate_list_delete;
            ImageView iv_item_teacher_classmate_list_vip;
            FrameLayout fl_item_teacher_classmate_list;

            VH(@NonNull View itemView) {
                super(itemView);
                tv_item_teacher_classmate_list_name = itemView.findViewById(R.id.tv_item_teacher_classmate_list_name);
                iv_item_teacher_classmate_list_portrait = itemView.findViewById(R.id.iv_item_teacher_classmate_list_portrait);
                iv_item_teacher_classmate_list_delete = itemView.findViewById(R.id.iv_item_teacher_classmate_list_delete);
                iv_item_teacher_classmate_list_vip = itemView.findViewById(R.id.iv_item_teacher_classmate_list_vip);
                fl_item_teacher_classmate_list = itemView.findViewById(R.id.fl_item_teacher_classmate_list);
            }
        }
    }

    /**
     * Created on first use and reused for both the join and start-lesson QR codes.
     */
    private Dialog qrCodeDialog;

    /**
     * Encodes hash as a 245dp square QR image under the given title; listener runs when the dialog
     * is dismissed.
     */
    private void showQrCodeDialog(String hash, String title, DialogInterface.OnDismissListener listener) {
        if (null == qrCodeDialog) {
            qrCodeDialog = new Dialog(getHostActivity(), R.style.animateDialog);
            ViewGroup contentView = (ViewGroup) LayoutInflater.from(getHostActivity())
                    .inflate(R.layout.dialog_qr_code, null);
            qrCodeDialog.setContentView(contentView);
        }
        qrCodeDialog.setCancelable(true);
        qrCodeDialog.setCanceledOnTouchOutside(true);

        ImageView iv_dialog_qr_code_close = qrCodeDialog.findViewById(R.id.iv_dialog_qr_code_close);
        ImageView iv_dialog_qr_code_qrcode = qrCodeDialog.findViewById(R.id.iv_dialog_qr_code_qrcode);
        TextView tv_dialog_qr_code_qrcode = qrCodeDialog.findViewById(R.id.tv_dialog_qr_code_qrcode);
        iv_dialog_qr_code_close.setOnClickListener(v -> qrCodeDialog.dismiss());
        tv_dialog_qr_code_qrcode.setText(title);
        // A null or empty payload returns early: the dialog is not shown and the listener is not
        // installed.
        if (null != hash && !"".equals(hash) && hash.length() >= 1) {
            Bitmap mBitmap = CodeUtils.createImage(hash, UIUtils.dip2px(getContext(), 245), UIUtils.dip2px(getContext(), 245), null);
            iv_dialog_qr_code_qrcode.setImageBitmap(mBitmap);
        } else {
            return;
        }
        // The dismiss listener is replaced on each call, so only the most recent caller's refresh
        // runs when the dialog closes.
        qrCodeDialog.setOnDismissListener(dialog -> {
            if (listener != null) {
                listener.onDismiss(dialog);
            }
        });
        Window window = qrCodeDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        Display d = window.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高
        WindowManager.LayoutParams lp = window.getAttributes();
        // Same sizing as the create dialog: display width minus 40dp, height wrapped to the
        // content.
        lp.width = d.getWidth() - UIUtils.dip2px(getHostActivity(), 40);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        qrCodeDialog.show();
    }
}
