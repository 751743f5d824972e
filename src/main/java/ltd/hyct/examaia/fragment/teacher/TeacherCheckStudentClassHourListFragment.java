/*
 * Shows one student's class-hour records for a single month: a header with portrait and name, a
 * month label, a lesson count and a scrolling list. The arguments set by newInstance are read in
 * onViewCreated. switchDate holds the shown month, and its formatted label is what loadData parses
 * to build the request. The previous and next arrows shift switchDate by one month and reload, and
 * next stops at the current month. Each response refills classHourList, which MyAdapter reads
 * directly, and switches the screen between the list and a clickable no-data panel.
 */
package ltd.hyct.examaia.fragment.teacher;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.moudle.request.RequestTeacherQueryClassHourRecord;
import ltd.hyct.examaia.moudle.result.ResultTeacherQueryClassHourRecordModel;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.TimeUtils;
import ltd.hyct.examaia.util.ToastUtils;
import ltd.hyct.examaia.weiget.RoundImageView;
import ltd.ityll.pianopre_school_education.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The back arrow, both month arrows and the no-data panel all use this fragment as their click
 * listener, and onClick tells them apart by view id.
 */
public class TeacherCheckStudentClassHourListFragment extends BaseFragment implements View.OnClickListener {

    private String studentId,studentName,studentImg,classId;

    /**
     * The bundle keys must match the ones getParam reads. The parameter order puts classId first,
     * unlike the field declaration order, so callers must pass the arguments in this order.
     */
    public static TeacherCheckStudentClassHourListFragment newInstance(String classId,String studentId, String studentName,String studentImg) {
        Bundle bundle = new Bundle();
        bundle.putString("studentId", studentId);
        bundle.putString("studentName", studentName);
        bundle.putString("studentImg", studentImg);
        bundle.putString("classId", classId);
        TeacherCheckStudentClassHourListFragment teacherCheckStudentClassHourListFragment = new TeacherCheckStudentClassHourListFragment();
        teacherCheckStudentClassHourListFragment.setArguments(bundle);
        return teacherCheckStudentClassHourListFragment;
    }

    /**
     * Expects arguments to be present, so the fragment has to be created through newInstance;
     * otherwise getArguments() returns null and these calls fail.
     */
    private void getParam() {
        studentId = getArguments().getString("studentId");
        studentName = getArguments().getString("studentName");
        studentImg = getArguments().getString("studentImg");
        classId = getArguments().getString("classId");
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_teacher_check_student_class_hour_list;
    }

    private ImageView iv_fragment_teacher_check_student_class_hour_list_back,iv_fragment_teacher_check_student_class_hour_list_last,iv_fragment_teacher_check_student_class_hour_list_next;
    private RoundImageView riv_fragment_teacher_check_student_class_hour_list_portrait;
    private TextView tv_fragment_teacher_check_student_class_hour_list_name,tv_fragment_teacher_check_student_class_hour_list_hour_num,tv_fragment_teacher_check_student_class_hour_list_month;
    private LinearLayout ll_fragment_teacher_check_student_class_hour_list_no_data;
    private SmartRefreshLayout srl_fragment_teacher_check_student_class_hour_list;
    private RecyclerView rv_fragment_teacher_check_student_class_hour_list;
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: views must be found and arguments read before initView. initView fills
        // the header from studentImg and studentName and starts loadData, which sends classId and
        // studentId.
        findView();
        getParam();
        initView();
    }

    private void findView() {
        iv_fragment_teacher_check_student_class_hour_list_back = findViewById(R.id.iv_fragment_teacher_check_student_class_hour_list_back);
        ll_fragment_teacher_check_student_class_hour_list_no_data = findViewById(R.id.ll_fragment_teacher_check_student_class_hour_list_no_data);
        srl_fragment_teacher_check_student_class_hour_list = findViewById(R.id.srl_fragment_teacher_check_student_class_hour_list);
        rv_fragment_teacher_check_student_class_hour_list = findViewById(R.id.rv_fragment_teacher_check_student_class_hour_list);
        riv_fragment_teacher_check_student_class_hour_list_portrait = findViewById(R.id.riv_fragment_teacher_check_student_class_hour_list_portrait);
        tv_fragment_teacher_check_student_class_hour_list_name = findViewById(R.id.tv_fragment_teacher_check_student_class_hour_list_name);
        tv_fragment_teacher_check_student_class_hour_list_hour_num = findViewById(R.id.tv_fragment_teacher_check_student_class_hour_list_hour_num);
        tv_fragment_teacher_check_student_class_hour_list_month = findViewById(R.id.tv_fragment_teacher_check_student_class_hour_list_month);
        iv_fragment_teacher_check_student_class_hour_list_last = findViewById(R.id.iv_fragment_teacher_check_student_class_hour_list_last);
        iv_fragment_teacher_check_student_class_hour_list_next = findViewById(R.id.iv_fragment_teacher_check_student_class_hour_list_next);
    }
    private MyAdapter myAdapter;
    private void initView() {
        teacherLoadStuHeadImg(studentImg,riv_fragment_teacher_check_student_class_hour_list_portrait);
        tv_fragment_teacher_check_student_class_hour_list_name.setText(studentName);
        // The month label is set from switchDate before the first loadData, because loadData takes
        // its month parameter from this label's text rather than from switchDate.
        tv_fragment_teacher_check_student_class_hour_list_month.setText(TimeUtils.formatTime(switchDate,"yyyy年MM月"));

        iv_fragment_teacher_check_student_class_hour_list_back.setOnClickListener(this);
        ll_fragment_teacher_check_student_class_hour_list_no_data.setOnClickListener(this);
        iv_fragment_teacher_check_student_class_hour_list_last.setOnClickListener(this);
        iv_fragment_teacher_check_student_class_hour_list_next.setOnClickListener(this);
        // Pull-to-refresh reloads the same month without showing the loading dialog.
        srl_fragment_teacher_check_student_class_hour_list.setOnRefreshListener(refreshLayout -> {
            loadData();
        });
        // Load-more is off because a whole month arrives in one response with no paging.
        srl_fragment_teacher_check_student_class_hour_list.setEnableLoadMore(false);
        myAdapter = new MyAdapter();
        rv_fragment_teacher_check_student_class_hour_list.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_fragment_teacher_check_student_class_hour_list.setAdapter(myAdapter);
        showLoadingDialog();
        loadData();
    }
    /**
     * The same list instance is shared by loadData, which writes it, and MyAdapter, which reads
     * it. It is only cleared and refilled, never replaced, so the adapter sees new rows after
     * notifyDataSetChanged.
     */
    private ArrayList<ResultTeacherQueryClassHourRecordModel> classHourList = new ArrayList<>();
    private void loadData() {
        // The month parameter is derived by text replacement: a label of the form YYYY年MM月 becomes
        // YYYY-MM, with 年 turned into a hyphen and 月 dropped.
        HttpRequestUtil.mRequestInterface.queryClassHourRecordByTeacher(new RequestTeacherQueryClassHourRecord(classId,tv_fragment_teacher_check_student_class_hour_list_month.getText().toString().replace("年","-").replace("月",""),studentId)).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String content) {
                // Dismissed on both success and error. Calls started by pull-to-refresh never
                // showed the dialog, so this pairs with the showLoadingDialog calls made before
                // the other loadData calls.
                dismissLoadingDialog();
                if(!isError){
                    // The list is cleared on every response, so an error never leaves the
                    // previous month's rows and count under the new month label.
                    classHourList.clear();
                    try {
                        // An empty body leaves the list empty, which the finally block turns into
                        // a count of 0 and the no-data panel.
                        if(!TextUtils.isEmpty(content)){
                            // The body is parsed as a JSONArray first, so anything that is not a
                            // JSON array throws JSONException before Gson runs. In that case
                            // addAll is never reached and the list stays empty.
                            ResultTeacherQueryClassHourRecordModel[] resultTeacherQueryClassHourRecordModels = GsonUtil.getInstance().getGson().fromJson(new JSONArray(content).toString(),ResultTeacherQueryClassHourRecordModel[].class);
                            Collections.addAll(classHourList,resultTeacherQueryClassHourRecordModels);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        myAdapter.notifyDataSetChanged();
                    } finally {
                        // Runs after parsing or after a caught exception, so the count and the
                        // panel always match the list. For example, three records give 共3节课 with
                        // the list shown, and zero records show the no-data panel.
                        tv_fragment_teacher_check_student_class_hour_list_hour_num.setText("共" + classHourList.size() + "节课");
                        if(classHourList.size() > 0){
                            ll_fragment_teacher_check_student_class_hour_list_no_data.setVisibility(View.GONE);
                            srl_fragment_teacher_check_student_class_hour_list.setVisibility(View.VISIBLE);
                            myAdapter.notifyDataSetChanged();
                        }else{
                            ll_fragment_teacher_check_student_class_hour_list_no_data.setVisibility(View.VISIBLE);
                            srl_fragment_teacher_check_student_class_hour_list.setVisibility(View.GONE);
                        }
                    }
                }else{
                    // On a failed request the server message is shown as a toast, and the count
                    // drops to 0 with the no-data panel shown, so no rows from an earlier month
                    // remain visible.
                    ToastUtils.showToast(content);
                    classHourList.clear();
                    tv_fragment_teacher_check_student_class_hour_list_hour_num.setText("共" + classHourList.size() + "节课");
                    if(classHourList.size() > 0){
                        ll_fragment_teacher_check_student_class_hour_list_no_data.setVisibility(View.GONE);
                        srl_fragment_teacher_check_student_class_hour_list.setVisibility(View.VISIBLE);
                        myAdapter.notifyDataSetChanged();
                    }else{
                        ll_fragment_teacher_check_student_class_hour_list_no_data.setVisibility(View.VISIBLE);
                        srl_fragment_teacher_check_student_class_hour_list.setVisibility(View.GONE);
                    }
                }
                // Ends the refresh indicator on every response, whether the load began from a pull
                // or not.
                srl_fragment_teacher_check_student_class_hour_list.finishRefresh();
                srl_fragment_teacher_check_student_class_hour_list.finishLoadMore();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The no-data panel doubles as a retry button for the month currently shown.
        if(v.getId() == R.id.ll_fragment_teacher_check_student_class_hour_list_no_data){
            showLoadingDialog();
            loadData();
        }else if (v.getId() == R.id.iv_fragment_teacher_check_student_class_hour_list_back) {
            // Back closes the whole host activity rather than only this fragment.
            getHostActivity().finish();
        }else if (v.getId() == R.id.iv_fragment_teacher_check_student_class_hour_list_last) {
            // Works on a copy built from switchDate, then writes the result back so the label, the
            // request and later arrow clicks all use the new month.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(switchDate);
            // Going back from January wraps to December of the previous year instead of failing,
            // and the day is clamped to the length of the target month.
            calendar.add(Calendar.MONTH, -1);
            switchDate = calendar.getTime();
            tv_fragment_teacher_check_student_class_hour_list_month.setText(TimeUtils.formatTime(switchDate,"yyyy年MM月"));
            showLoadingDialog();
            loadData();
            // After moving back, the next arrow's icon is recomputed by comparing the shown label
            // with the current month's label.
            if (TimeUtils.formatTime(new Date(), "yyyy年MM月").equals(tv_fragment_teacher_check_student_class_hour_list_month.getText().toString())) {
                iv_fragment_teacher_check_student_class_hour_list_next.setImageResource(R.mipmap.ic_change_next_disable);
            } else {
                iv_fragment_teacher_check_student_class_hour_list_next.setImageResource(R.mipmap.ic_change_next);
            }
        } else if (v.getId() == R.id.iv_fragment_teacher_check_student_class_hour_list_next) {
            // Guard against moving past the current month. When the shown label equals this
            // month's label, the click only re-applies the disabled icon and loads nothing.
            if (TimeUtils.formatTime(new Date(), "yyyy年MM月").equals(tv_fragment_teacher_check_student_class_hour_list_month.getText().toString())) {
                iv_fragment_teacher_check_student_class_hour_list_next.setImageResource(R.mipmap.ic_change_next_disable);
            } else {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(switchDate);
                // Sets the month to one past its current value. Calendar is lenient by default, so
                // stepping past December normalises to January of the next year.
                calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
                switchDate = calendar.getTime();
                tv_fragment_teacher_check_student_class_hour_list_month.setText(TimeUtils.formatTime(switchDate,"yyyy年MM月"));
                showLoadingDialog();
                loadData();
                if (TimeUtils.formatTime(new Date(), "yyyy年MM月").equals(tv_fragment_teacher_check_student_class_hour_list_month.getText().toString())) {
                    iv_fragment_teacher_check_student_class_hour_list_next.setImageResource(R.mipmap.ic_change_next_disable);
                } else {
                    iv_fragment_teacher_check_student_class_hour_list_next.setImageResource(R.mipmap.ic_change_next);
                }
            }
        }
    }

    /**
     * The field initializer runs when the fragment is constructed, before onViewCreated, so
     * initView always starts from the current month.
     */
    private Date switchDate = new Date();

    /**
     * Declared with the raw adapter type, so onBindViewHolder casts each holder to the inner
     * ViewHolder.
     */
    private class MyAdapter extends RecyclerView.Adapter{

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(getContext()).inflate(R.layout.item_fragment_teacher_check_student_class_hour_list, parent, false);
            return new ViewHolder(inflate);
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Compares entry and exit as yyyy.MM.dd strings. When both fall on the same day, the
            // end time is shown as HH:mm only, for example ·<day> 09:00上课 一 10:30下课. Otherwise
            // both ends carry the full date.
            if(TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(classHourList.get(position).getIntoClassTime()),"yyyy.MM.dd").equals(TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(classHourList.get(position).getLeaveClassTime()),"yyyy.MM.dd"))){
                ((ViewHolder)holder).tv_item_fragment_teacher_check_student_class_hour_list_title.setText("·" + TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(classHourList.get(position).getIntoClassTime()),"yyyy.MM.dd HH:mm") + "上课 一 " + TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(classHourList.get(position).getLeaveClassTime()),"HH:mm") + "下课");
            }else{
                ((ViewHolder)holder).tv_item_fragment_teacher_check_student_class_hour_list_title.setText("·" + TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(classHourList.get(position).getIntoClassTime()),"yyyy.MM.dd HH:mm") + "上课 一 " + TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(classHourList.get(position).getLeaveClassTime()),"yyyy.MM.dd HH:mm") + "下课");
            }
            ((ViewHolder)holder).tv_item_fragment_teacher_check_student_class_hour_list_content.setText("老师评语：" + classHourList.get(position).getTxtContent());
        }

        @Override
        public int getItemCount() {
            // Reads the shared list directly, so the row count changes as soon as loadData refills
            // it.
            return classHourList.size();
        }

        /**
         * Looks up the title and remark TextViews once per inflated row, so rebinding a recycled
         * row does not repeat the findViewById calls.
         */
        class ViewHolder extends RecyclerView.ViewHolder{
            TextView tv_item_fragment_teacher_check_student_class_hour_list_title,tv_item_fragment_teacher_check_student_class_hour_list_content;
            private ViewHolder(@NonNull View itemView) {
                super(itemView);
                tv_item_fragment_teacher_check_student_class_hour_list_title = itemView.findViewById(R.id.tv_item_fragment_teacher_check_student_class_hour_list_title);
                tv_item_fragment_teacher_check_student_class_hour_list_content = itemView.findViewById(R.id.tv_item_fragment_teacher_check_student_class_hour_list_content);
            }
        }

    }
}
