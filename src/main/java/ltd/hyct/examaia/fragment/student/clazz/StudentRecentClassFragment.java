/*
 * Shows a student's class-hour records for one class, one calendar month at a time. onViewCreated
 * reads the class id, wires the views and listeners, and makes the first getData call. Later
 * fetches come from pull-to-refresh, a tap on the empty-state panel, or the previous/next month
 * arrows. The month label in tvCurrent is the shared state: getData rebuilds the request's dateStr
 * from that text, so switchDate and tvCurrent are updated together before each fetch. Each
 * successful response replaces the list behind MyAdapter and switches between the list and the
 * empty-state panel.
 */
package ltd.hyct.examaia.fragment.student.clazz;

import android.graphics.Rect;
import android.os.Bundle;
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

import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.moudle.result.ResultTeacherQueryClassHourRecordModel;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.TimeUtils;
import ltd.hyct.examaia.util.common.DeviceUtil;
import ltd.ityll.pianopre_school_education.R;

public class StudentRecentClassFragment extends BaseFragment implements View.OnClickListener {
    private ImageView ivBack;
    private ImageView ivPre;
    private TextView tvCurrent;
    private ImageView ivNext;
    private TextView tvSum;
    private String classId;

    private LinearLayout llFragmentTeacherCheckStudentClassHourListNoData;
    private ImageView ivFragmentTeacherCheckStudentClassHourListNoData;
    private TextView tvFragmentTeacherCheckStudentClassHourListNoData;
    private SmartRefreshLayout refreshLayoutFragmentTeacherHomeClass;

    private RecyclerView recycle;

    /**
     * Starts at the current moment; the arrows move it by whole months, and tvCurrent always shows
     * it with the same pattern.
     */
    private Date switchDate = new Date();

    /**
     * Backing list shared with MyAdapter; each response clears it and refills it rather than
     * appending.
     */
    private List<ResultTeacherQueryClassHourRecordModel> data = new ArrayList<>();
    private MyAdapter adapter;

    /**
     * The class id travels in the argument bundle under "DATA1", so it is kept when the fragment
     * is recreated; onViewCreated reads it back with the same key.
     */
    public static StudentRecentClassFragment newInstance(String classId) {
        Bundle args = new Bundle();
        args.putString("DATA1", classId);
        StudentRecentClassFragment fragment = new StudentRecentClassFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Expects the fragment to be built by newInstance; otherwise getArguments() returns null
        // and this line throws.
        classId = getArguments().getString("DATA1");
        ivBack = findViewById(R.id.iv_back);
        ivPre = findViewById(R.id.iv_pre);
        tvCurrent = findViewById(R.id.tv_current);
        ivNext = findViewById(R.id.iv_next);
        tvSum = findViewById(R.id.tv_sum);
        llFragmentTeacherCheckStudentClassHourListNoData = findViewById(R.id.ll_fragment_teacher_check_student_class_hour_list_no_data);
        ivFragmentTeacherCheckStudentClassHourListNoData = findViewById(R.id.iv_fragment_teacher_check_student_class_hour_list_no_data);
        tvFragmentTeacherCheckStudentClassHourListNoData = findViewById(R.id.tv_fragment_teacher_check_student_class_hour_list_no_data);
        refreshLayoutFragmentTeacherHomeClass = findViewById(R.id.refresh_layout_fragment_teacher_home_class);
        recycle = findViewById(R.id.recycle);
        // Only pull-to-refresh is enabled, because each request returns the whole month as one
        // list.
        refreshLayoutFragmentTeacherHomeClass.setEnableLoadMore(false);
        refreshLayoutFragmentTeacherHomeClass.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                getData();
            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHostActivity().finish();
            }
        });
        recycle.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        adapter = new MyAdapter();
        recycle.setAdapter(adapter);
        recycle.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, int itemPosition, @NonNull RecyclerView parent) {
                // Adds 12dp, converted to pixels, below every row as spacing.
                outRect.bottom = DeviceUtil.dip2px(getHostActivity(), 12);
            }
        });
        // The first label uses the same pattern as the arrow handlers, so the text comparison in
        // onClick matches.
        tvCurrent.setText(TimeUtils.formatTime(switchDate, "yyyy年MM月"));
        llFragmentTeacherCheckStudentClassHourListNoData.setOnClickListener(this);
        ivPre.setOnClickListener(this);
        ivNext.setOnClickListener(this);
        getData();
    }

    private void getData() {
        Map<String, String> map = new HashMap<>();
        map.put("classId", classId);
        // Turns the label back into a request value: the 年 after the year becomes a hyphen and the
        // trailing 月 is dropped, so a yyyy年MM月 label is sent as yyyy-MM.
        map.put("dateStr", tvCurrent.getText().toString().trim().replace("年", "-").replace("月", ""));
        HttpRequestUtil.mRequestInterface.queryClassHourRecordByStudent(map).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String res) {
                // Both the dialog and the refresh spinner are closed on every outcome, because any
                // of the three triggers may have started one of them.
                dismissLoadingDialog();
                refreshLayoutFragmentTeacherHomeClass.finishRefresh();
                if (!isError) {
                    try {
                        // A malformed body throws here; a JSON null makes Gson return null, so
                        // addAll throws. Either case lands in the catch below.
                        List<ResultTeacherQueryClassHourRecordModel> list = GsonUtil.getInstance().getGson().fromJson(res, new TypeToken<List<ResultTeacherQueryClassHourRecordModel>>() {
                        }.getType());
                        data.clear();
                        data.addAll(list);
                        adapter.notifyDataSetChanged();
                        // Both branches set the same count text and differ only in visibility.
                        // With zero records the refresh list is hidden, so tapping the empty panel
                        // becomes the way to reload.
                        if (data.size() == 0) {
                            tvSum.setText("共" + data.size() + "节课");
                            refreshLayoutFragmentTeacherHomeClass.setVisibility(View.GONE);
                            llFragmentTeacherCheckStudentClassHourListNoData.setVisibility(View.VISIBLE);
                        } else {
                            tvSum.setText("共" + data.size() + "节课");
                            refreshLayoutFragmentTeacherHomeClass.setVisibility(View.VISIBLE);
                            llFragmentTeacherCheckStudentClassHourListNoData.setVisibility(View.GONE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Emptying the list keeps the previous month's rows from staying under the
                        // new month label.
                        data.clear();
                        adapter.notifyDataSetChanged();
                        tvSum.setText("共" + data.size() + "节课");
                        refreshLayoutFragmentTeacherHomeClass.setVisibility(View.GONE);
                        llFragmentTeacherCheckStudentClassHourListNoData.setVisibility(View.VISIBLE);
                    }
                } else {
                    // On a request error the text in res is shown as a toast, and the list and
                    // visibility are left unchanged.
                    toast(res);
                }
            }
        });
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_student_recent_class;
    }

    @Override
    public void onClick(View v) {
        // A tap on the empty panel reloads the month shown, with a loading dialog.
        if (v.getId() == R.id.ll_fragment_teacher_check_student_class_hour_list_no_data) {
            showLoadingDialog();
            getData();
        } else if (v.getId() == R.id.iv_pre) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(switchDate);
            // Stepping back from January with add rolls to December of the previous year.
            calendar.add(Calendar.MONTH, -1);
            switchDate = calendar.getTime();
            tvCurrent.setText(TimeUtils.formatTime(switchDate, "yyyy年MM月"));
            showLoadingDialog();
            // A step back always leaves a later month available, so the next arrow gets its
            // enabled icon again.
            ivNext.setImageResource(R.mipmap.ic_change_next);
            getData();
        } else if (v.getId() == R.id.iv_next) {
            // Forward moves are blocked by comparing the label with today's month in the same
            // format. From the current month a tap only greys the icon and returns without a
            // request.
            if (TimeUtils.formatTime(new Date(), "yyyy年MM月").equals(tvCurrent.getText().toString())) {
                ivNext.setImageResource(R.mipmap.ic_change_next_disable);
                return;
            } else {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(switchDate);
                calendar.add(Calendar.MONTH, 1);
                switchDate = calendar.getTime();
                tvCurrent.setText(TimeUtils.formatTime(switchDate, "yyyy年MM月"));
                showLoadingDialog();
                getData();
            }
            // Checked again after the step, so the arrow is greyed as soon as the current month is
            // reached, not on the next tap.
            if (TimeUtils.formatTime(new Date(), "yyyy年MM月").equals(tvCurrent.getText().toString())) {
                ivNext.setImageResource(R.mipmap.ic_change_next_disable);
            }

        }
    }

    /**
     * Reads the fragment's data list directly, so any change to that list needs
     * notifyDataSetChanged.
     */
    private class MyAdapter extends RecyclerView.Adapter<VH> {

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(getHostActivity()).inflate(R.layout.adapter_student_recent_class, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            ResultTeacherQueryClassHourRecordModel model = data.get(holder.getAdapterPosition());
            // Compares only the calendar days of the start and end times. For a class from 09:00
            // to 10:30 on one day, the end shows just "10:30"; a class that crosses midnight
            // repeats the full date before the end time.
            if (TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(model.getIntoClassTime()), "yyyy.MM.dd").equals(TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(model.getLeaveClassTime()), "yyyy.MM.dd"))) {
                holder.tvClassName.setText(TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(model.getIntoClassTime()), "yyyy.MM.dd HH:mm") + "上课——" + TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(model.getLeaveClassTime()), "HH:mm") + "下课");
            } else {
                holder.tvClassName.setText(TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(model.getIntoClassTime()), "yyyy.MM.dd HH:mm") + "上课——" + TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(model.getLeaveClassTime()), "yyyy.MM.dd HH:mm") + "下课");
            }
            // String concatenation turns a null comment into the text "null" after the label.
            holder.tvClassDes.setText("老师评语：" + model.getTxtContent());
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

    }

    /**
     * Looks up the two text views once for each inflated row, so binding does not search the view
     * tree again.
     */
    private static class VH extends RecyclerView.ViewHolder {
        private TextView tvClassName;
        private TextView tvClassDes;

        public VH(@NonNull View itemView) {
            super(itemView);
            tvClassName = itemView.findViewById(R.id.tv_class_name);
            tvClassDes = itemView.findViewById(R.id.tv_class_des);
        }
    }
}
