/*
 * Shows a student's back-class records for one class, one calendar month at a time, in a
 * pull-to-refresh list. The class id arrives through the arguments bundle. The month label in the
 * header doubles as state: getData reads it back from the text to build its request, so the label
 * must be updated before each fetch. The month arrows and the no-data panel trigger a reload, and
 * each response replaces the whole list and switches between the list and the empty panel. Tapping
 * a song row downloads its first whole-song archive through ZipFileManager, then opens the detail
 * screen in a new activity.
 */
package ltd.hyct.examaia.fragment.student.clazz;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.enums.SPEnum;
import ltd.hyct.examaia.enums.SongEditionEnum;
import ltd.hyct.examaia.enums.SongVolumeEnum;
import ltd.hyct.examaia.file.FileDownloanListener;
import ltd.hyct.examaia.file.ZipFileManager;
import ltd.hyct.examaia.moudle.result.ResultBackClassListModel;
import ltd.hyct.examaia.moudle.result.ResultBoosSongsModel;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.SharePUtils;
import ltd.hyct.examaia.util.TimeUtils;
import ltd.hyct.examaia.util.ToastUtils;
import ltd.hyct.examaia.util.common.DeviceUtil;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.ityll.pianopre_school_education.R;

import org.json.JSONException;
import org.json.JSONObject;

public class StudentBackClassRecordFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set from the "DATA1" argument in onViewCreated, sent with every request and passed on to the
     * detail screen.
     */
    String classId;
    /**
     * Never changed in this class, and load-more is disabled, so only the first page of up to ten
     * records is ever requested for a month.
     */
    private int pageNum = 1;
    private int pageSize = 10;
    /**
     * Backing list for MyAdapter, which reads it by position; getData clears and refills it on
     * each response.
     */
    ArrayList<ResultBackClassListModel> data = new ArrayList<>();
    private ImageView ivBack;
    private ImageView ivPre;
    private TextView tvCurrent;
    private ImageView ivNext;
    private TextView tvSum;
    private LinearLayout llFragmentTeacherCheckStudentClassHourListNoData;
    private ImageView ivFragmentTeacherCheckStudentClassHourListNoData;
    private TextView tvFragmentTeacherCheckStudentClassHourListNoData;
    private SmartRefreshLayout refreshLayoutFragmentTeacherHomeClass;
    private RecyclerView recycle;
    private MyAdapter adapter;
    /**
     * Month being viewed. It starts at the current time, only the arrows move it, and tvCurrent
     * holds its formatted label.
     */
    private Date switchDate = new Date();

    /**
     * Stores the class id under "DATA1". onViewCreated reads the arguments without a null check,
     * so the fragment must be built through this factory.
     */
    public static StudentBackClassRecordFragment newInstance(String param1) {
        StudentBackClassRecordFragment fragment = new StudentBackClassRecordFragment();
        Bundle args = new Bundle();
        args.putString("DATA1", param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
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

        // Only pull-to-refresh is used, since paging stays fixed at the first page.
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
        // Adds a 12dp gap below every item, converted to pixels for the device density.
        recycle.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, int itemPosition, @NonNull RecyclerView parent) {
                outRect.bottom = DeviceUtil.dip2px(getHostActivity(), 12.0F);
            }
        });
        // The label is set before the first getData because the request derives its month from
        // this text.
        tvCurrent.setText(TimeUtils.formatTime(switchDate, "yyyy年MM月"));
        llFragmentTeacherCheckStudentClassHourListNoData.setOnClickListener(this);
        ivPre.setOnClickListener(this);
        ivNext.setOnClickListener(this);
        // The first load runs without showLoadingDialog, unlike the reloads started from onClick.
        getData();
    }

    /**
     * Requests one month of records for this class and the logged-in student, whose id comes from
     * shared preferences with an empty default. The month is parsed back out of tvCurrent. The
     * callback rebuilds data and decides whether the list or the empty panel is visible.
     */
    private void getData() {
        Map<String, String> map = new HashMap<>();
        map.put("classId", classId);
        map.put("studentId", SharePUtils.getInstence().getStringData(SPEnum.USER_ID, ""));
        // Turns the header label into the request's month format by replacing 年 with a dash and
        // dropping 月, so "yyyy年MM月" becomes "yyyy-MM".
        map.put("dateStr", tvCurrent.getText().toString().replace("年", "-").replace("月", ""));
        map.put("pageNum", "" + pageNum);
        map.put("pageSize", "" + pageSize);
        HttpRequestUtil.mRequestInterface.teacherQueryAnewProblemRecordTeacherList(map)
                .enqueue(new BaseCallback() {
                    @Override
                    public void responseInfo(boolean isError, String urlStr, String content) {
                        dismissLoadingDialog();
                        // The list is cleared on every response, so a failed request never keeps
                        // the previous month's records on screen.
                        data.clear();
                        if (!isError) {
                            try {
                                if (!TextUtils.isEmpty(content)) {
                                    // The body is a JSON object whose "items" array is serialized
                                    // back to text and handed to Gson as an array of records.
                                    ResultBackClassListModel[] models = GsonUtil.getInstance().getGson().fromJson(new JSONObject(content).optJSONArray("items").toString(), ResultBackClassListModel[].class);
                                    Collections.addAll(data, models);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                adapter.notifyDataSetChanged();
                            } finally {
                                // Runs even after a parse failure, so the panel reflects whatever
                                // ended up in data; a successful but empty month shows the no-data
                                // panel.
                                if (data.size() > 0) {
                                    llFragmentTeacherCheckStudentClassHourListNoData.setVisibility(View.GONE);
                                    refreshLayoutFragmentTeacherHomeClass.setVisibility(View.VISIBLE);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    llFragmentTeacherCheckStudentClassHourListNoData.setVisibility(View.VISIBLE);
                                    refreshLayoutFragmentTeacherHomeClass.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            ToastUtils.showToast(content);
                            // The list is empty now, so the no-data panel replaces it.
                            adapter.notifyDataSetChanged();
                            llFragmentTeacherCheckStudentClassHourListNoData.setVisibility(View.VISIBLE);
                            refreshLayoutFragmentTeacherHomeClass.setVisibility(View.GONE);
                        }
                        // Both refresh indicators are finished on every outcome, success or error,
                        // so a pull-to-refresh never stays spinning.
                        refreshLayoutFragmentTeacherHomeClass.finishRefresh();
                        refreshLayoutFragmentTeacherHomeClass.finishLoadMore();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_fragment_teacher_check_student_class_hour_list_no_data) {
            showLoadingDialog();
            getData();
        } else if (v.getId() == R.id.iv_pre) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(switchDate);
            // Going back from the first month wraps into December of the previous year.
            calendar.add(Calendar.MONTH, -1);
            switchDate = calendar.getTime();
            tvCurrent.setText(TimeUtils.formatTime(switchDate, "yyyy年MM月"));
            showLoadingDialog();
            // Moving back always leaves a later month to return to, so the next arrow is restored
            // to its enabled icon.
            ivNext.setImageResource(R.mipmap.ic_change_next);
            getData();
        } else if (v.getId() == R.id.iv_next) {
            // The forward arrow is blocked by comparing formatted labels. If the header already
            // shows the current month, the arrow only switches to the disabled icon and nothing is
            // fetched.
            String current = TimeUtils.formatTime(new Date(), "yyyy年MM月");
            if (current.equals(tvCurrent.getText().toString())) {
                ivNext.setImageResource(R.mipmap.ic_change_next_disable);
                return;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(switchDate);
            // Setting MONTH past December relies on Calendar's lenient normalization: month index
            // 11 plus one gives 12, which resolves to January of the next year.
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
            switchDate = calendar.getTime();
            tvCurrent.setText(TimeUtils.formatTime(switchDate, "yyyy年MM月"));
            showLoadingDialog();
            getData();
            // After stepping forward into the current month, the arrow is greyed right away, so it
            // shows this is the last reachable month.
            if (TimeUtils.formatTime(new Date(), "yyyy年MM月").equals(tvCurrent.getText().toString())) {
                ivNext.setImageResource(R.mipmap.ic_change_next_disable);
            }
        }
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_student_back_class_record;
    }


    /**
     * Holds the views of one record card: the time header, the star icon, and the container that
     * song rows are added to.
     */
    private static class VH extends RecyclerView.ViewHolder {

        RelativeLayout rl_item_teacher_back_class_list_title;
        TextView tv_item_teacher_back_class_list_title_time;
        LinearLayout ll_item_teacher_back_class_list;
        ImageView iv_item_teacher_back_class_list;

        private VH(View itemView) {
            super(itemView);
            rl_item_teacher_back_class_list_title = itemView.findViewById(R.id.rl_item_teacher_back_class_list_title);
            tv_item_teacher_back_class_list_title_time = itemView.findViewById(R.id.tv_item_teacher_back_class_list_title_time);
            ll_item_teacher_back_class_list = itemView.findViewById(R.id.ll_item_teacher_back_class_list);
            iv_item_teacher_back_class_list = itemView.findViewById(R.id.iv_item_teacher_back_class_list);
        }

    }

    /**
     * Binds data by position; each record becomes one card, with one row built at bind time for
     * each of its songs.
     */
    class MyAdapter extends RecyclerView.Adapter<VH> {

        private MyAdapter() {
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(getHostActivity()).inflate(R.layout.item_student_back_class_list, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // An empty createTime clears the header text, so a recycled holder never shows an
            // earlier record's time. Otherwise the time string is parsed to a Date and reformatted
            // as month.day hour:minute.
            if (!TextUtils.isEmpty(data.get(position).getCreateTime())) {
                holder.tv_item_teacher_back_class_list_title_time.setText("回课时间：" + TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(data.get(position).getCreateTime()), "MM.dd HH:mm"));
            } else {
                holder.tv_item_teacher_back_class_list_title_time.setText("");
            }
            // Recycled holders still contain rows from an earlier record, so the container is
            // emptied before this record's songs are added.
            holder.ll_item_teacher_back_class_list.removeAllViews();
            holder.iv_item_teacher_back_class_list.setImageResource(R.mipmap.ic_student_star_yellow);
            for (int i = 0; i < data.get(position).getAnSongs().size(); i++) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.item_teacher_back_class_list_item, holder.ll_item_teacher_back_class_list, false);
                TextView edition = view.findViewById(R.id.tv_item_teacher_back_class_list_item_edition);
                TextView volume = view.findViewById(R.id.tv_item_teacher_back_class_list_item_volume);
                ColorTextView name = view.findViewById(R.id.ctv_item_teacher_back_class_list_item_name);
                // Edition and volume keys are turned into display text through the enum lookup
                // tables.
                edition.setText("·" + SongEditionEnum.getMapValueByKey(data.get(position).getAnSongs().get(i).getEdition()));
                volume.setText("(" + SongVolumeEnum.getMapValueByKey(data.get(position).getAnSongs().get(i).getVolume()) + ")");
                name.setText("·" + data.get(position).getAnSongs().get(i).getSong());
                holder.ll_item_teacher_back_class_list.addView(view);
                // The song index is stored on the row itself and read back in the click handler to
                // find which song was tapped.
                view.setTag(R.id.ctv_item_teacher_back_class_list_item_name, i);
                view.setOnClickListener(v -> {
                    int index = (int) v.getTag(R.id.ctv_item_teacher_back_class_list_item_name);
                    // Only the first whole-song URL is used. A song with none shows a retry toast
                    // instead of downloading.
                    if (data.get(position).getAnSongs().get(index).getWholeSongUrls().size() > 0) {
                        showLoadingDialog();
                        // The record is captured here so the download callback builds the detail
                        // screen from the record that was tapped.
                        final ResultBackClassListModel record = data.get(position);
                        // The fragment is passed to the zip manager along with the listener. The
                        // loading dialog stays up until onFinish or onFail dismisses it.
                        ZipFileManager.getInstance().getZipDir(data.get(position).getAnSongs().get(index).getWholeSongUrls().get(0).getUrl(), StudentBackClassRecordFragment.this, new FileDownloanListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onProgress(int progress) {

                            }

                            @Override
                            public void onFinish(String url) {
                                dismissLoadingDialog();
                                // Opens the detail screen with the string onFinish returns, the
                                // student id, the record's class hour id, this class id and the
                                // tapped song's id.
                                FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), StudentBackClassDetailFragment.newInstance(url, SharePUtils.getInstence().getStringData(SPEnum.USER_ID, ""), record.getClassHourId(), classId, record.getAnSongs().get(index).getId()));
                            }

                            @Override
                            public void onFail(String msg) {
                                dismissLoadingDialog();
                                toast(msg);
                            }
                        });
                    } else {
                        toast("资源异常，请重试");
                    }
                });
            }
        }


        @Override
        public int getItemCount() {
            return data.size();
        }
    }
}
