/*
 * Shows a teacher one student's exercise assignments for a chosen month, page by page, and opens
 * any paper of an assignment for checking. `newInstance` packs the class and student values into
 * the fragment arguments. `onViewCreated` binds the views, reads those arguments and then calls
 * `initView`, which starts the first `loadData`. `loadData` sends the class, the student, the
 * month shown in the label and the page to `teacherQueryProblemList`, then merges the returned
 * rows into `exerciseList`, which `MyAdapter` renders. The month label text, `pageNum` and
 * `requestSeq` are shared between the click handlers, the refresh callbacks and the network
 * callback.
 */
package ltd.hyct.examaia.fragment.teacher.exercise;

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
import java.util.HashMap;
import java.util.Map;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.moudle.result.ResultTeacherCheckExerciseListModel;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.TimeUtils;
import ltd.hyct.examaia.util.ToastUtils;
import ltd.hyct.examaia.util.UIUtils;
import ltd.hyct.examaia.weiget.ColorRelativeLayout;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.ityll.pianopre_school_education.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TeacherCheckExerciseListFragment extends BaseFragment implements View.OnClickListener {
    private ImageView iv_fragment_teacher_check_exercise_list_back;
    private LinearLayout ll_fragment_teacher_check_exercise_list_no_data;
    private SmartRefreshLayout srl_fragment_teacher_check_exercise_list;
    private RecyclerView rv_fragment_teacher_check_exercise_list;
    private TextView tv_fragment_teacher_check_exercise_list_month;
    private ImageView iv_fragment_teacher_check_exercise_list_last;
    private ImageView iv_fragment_teacher_check_exercise_list_next;

    /**
     * Argument values filled in by `getParam`; `classId` and `studentId` are sent with every
     * request and `studentId` is passed on when a paper is opened.
     */
    private String studentId;
    private String studentName;
    private String studentImg;
    private String classId;
    private MyAdapter myAdapter;
    /**
     * Rows of every page loaded so far for the current month; `MyAdapter` reads it directly, so
     * every change must be followed by a `notifyDataSetChanged` call.
     */
    private ArrayList<ResultTeacherCheckExerciseListModel> exerciseList = new ArrayList<>();
    /**
     * Month being viewed; the request does not read it directly but reads the label formatted from
     * it.
     */
    private Date switchDate = new Date();
    /**
     * One-based page of the most recent request; refresh and month switches reset it to 1,
     * load-more raises it, failed load-mores lower it again.
     */
    private int pageNum = 1;
    private int pageSize = 10;
    /**
     * Counter raised by every `loadData` call, so the callback can tell whether a newer request
     * has been sent since its own.
     */
    private int requestSeq = 0;

    /**
     * Builds the fragment with its four values stored in the arguments bundle, which `getParam`
     * reads back by the same keys.
     */
    public static TeacherCheckExerciseListFragment newInstance(String classId, String studentId, String studentName, String studentImg) {
        Bundle bundle = new Bundle();
        bundle.putString("studentId", studentId);
        bundle.putString("studentName", studentName);
        bundle.putString("studentImg", studentImg);
        bundle.putString("classId", classId);
        TeacherCheckExerciseListFragment teacherCheckExerciseListFragment = new TeacherCheckExerciseListFragment();
        teacherCheckExerciseListFragment.setArguments(bundle);
        return teacherCheckExerciseListFragment;
    }

    private void getParam() {
        studentId = getArguments().getString("studentId");
        studentName = getArguments().getString("studentName");
        studentImg = getArguments().getString("studentImg");
        classId = getArguments().getString("classId");
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_teacher_check_exercise_list;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before `initView` uses them, and arguments read before `initView`
        // starts a request that needs `classId` and `studentId`.
        findView();
        getParam();
        initView();
    }

    private void findView() {
        iv_fragment_teacher_check_exercise_list_back = findViewById(R.id.iv_fragment_teacher_check_exercise_list_back);
        ll_fragment_teacher_check_exercise_list_no_data = findViewById(R.id.ll_fragment_teacher_check_exercise_list_no_data);
        srl_fragment_teacher_check_exercise_list = findViewById(R.id.srl_fragment_teacher_check_exercise_list);
        rv_fragment_teacher_check_exercise_list = findViewById(R.id.rv_fragment_teacher_check_exercise_list);
        tv_fragment_teacher_check_exercise_list_month = findViewById(R.id.tv_fragment_teacher_check_exercise_list_month);
        iv_fragment_teacher_check_exercise_list_last = findViewById(R.id.iv_fragment_teacher_check_exercise_list_last);
        iv_fragment_teacher_check_exercise_list_next = findViewById(R.id.iv_fragment_teacher_check_exercise_list_next);
    }

    private void initView() {
        // The label is set before the first `loadData` because the request takes its month from
        // this text, not from `switchDate`.
        tv_fragment_teacher_check_exercise_list_month.setText(TimeUtils.formatTime(switchDate, "yyyy年MM月"));
        iv_fragment_teacher_check_exercise_list_back.setOnClickListener(this);
        ll_fragment_teacher_check_exercise_list_no_data.setOnClickListener(this);
        iv_fragment_teacher_check_exercise_list_last.setOnClickListener(this);
        iv_fragment_teacher_check_exercise_list_next.setOnClickListener(this);
        // Pull-to-refresh restarts at page 1, so the response replaces the list instead of
        // appending to it.
        srl_fragment_teacher_check_exercise_list.setOnRefreshListener(refreshlayout -> {
            pageNum = 1;
            loadData();
        });
        srl_fragment_teacher_check_exercise_list.setOnLoadMoreListener(refreshlayout -> {
            // Loads another page only when every loaded page was full and the list holds exactly
            // `pageNum` pages. With a size of 10 and `pageNum` 1, a list of 10 rows moves to page
            // 2, while 7 rows (7 % 10 != 0) or 0 rows (0 / 10 = 0) end the load-more at once.
            if (exerciseList.size() % pageSize == 0 && exerciseList.size() / pageSize == pageNum) {
                pageNum++;
                loadData();
            } else {
                // Without this call the load-more spinner would stay visible, since no request
                // runs that would finish it.
                srl_fragment_teacher_check_exercise_list.finishLoadMore();
            }
        });
        myAdapter = new MyAdapter();
        rv_fragment_teacher_check_exercise_list.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_fragment_teacher_check_exercise_list.setAdapter(myAdapter);
        // The dialog is dismissed in the callback of the request started on the next line.
        showLoadingDialog();
        loadData();
    }

    private void loadData() {
        Map<String, String> map = new HashMap<>();
        map.put("classId", classId);
        map.put("studentId", studentId);
        // Turns a label such as yyyy年MM月 into yyyy-MM: 年 becomes "-" and 月 is dropped.
        map.put("dateStr", tv_fragment_teacher_check_exercise_list_month.getText().toString()
                .replace("年", "-").replace("月", ""));
        map.put("pageNum", pageNum + "");
        map.put("pageSize", pageSize + "");
        // Records this request's number before it is sent; the callback compares it with the
        // counter at the time the answer arrives.
        final int seq = ++requestSeq;
        HttpRequestUtil.mRequestInterface.teacherQueryProblemList(map).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String responseInfo) {
                // When the month is switched or a refresh happens while an earlier request is
                // still pending, the earlier answer is dropped, so rows from one month never mix
                // with another.
                if (seq != requestSeq) {
                    return;
                }
                dismissLoadingDialog();
                if (isError == false) {
                    // Page 1 replaces the list; load-more pages are added to it.
                    if (pageNum == 1) {
                        exerciseList.clear();
                    }
                    try {
                        // An empty successful body leaves the list as cleared above, which the
                        // `finally` block turns into the no-data view.
                        if (!TextUtils.isEmpty(responseInfo)) {
                            JSONObject jsonResult = new JSONObject(responseInfo);
                            // Rows come from the "items" array of the response, parsed by Gson
                            // into an array of models and appended in server order.
                            ResultTeacherCheckExerciseListModel[] list = GsonUtil.getInstance().getGson().fromJson(jsonResult.optJSONArray("items").toString(), ResultTeacherCheckExerciseListModel[].class);
                            Collections.addAll(exerciseList, list);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A load-more page that fails to parse gives its page number back, so the
                        // next load-more asks for the same page again.
                        if (pageNum > 1) {
                            pageNum--;
                        }
                        myAdapter.notifyDataSetChanged();
                    } finally {
                        // Runs after both a good parse and a parse error, choosing between the
                        // list and the no-data view by whether any rows remain.
                        if (exerciseList.size() > 0) {
                            ll_fragment_teacher_check_exercise_list_no_data.setVisibility(View.GONE);
                            srl_fragment_teacher_check_exercise_list.setVisibility(View.VISIBLE);
                            myAdapter.notifyDataSetChanged();
                        } else {
                            ll_fragment_teacher_check_exercise_list_no_data.setVisibility(View.VISIBLE);
                            srl_fragment_teacher_check_exercise_list.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // On failure the error text is shown. A failed load-more keeps the rows from
                    // the last good load; a failed first page clears them.
                    ToastUtils.showToast(responseInfo);
                    // A failed load-more steps back one page so the retry asks for it again; a
                    // failed first page leaves nothing to show.
                    if (pageNum > 1) {
                        pageNum--;
                    } else {
                        exerciseList.clear();
                        myAdapter.notifyDataSetChanged();
                    }
                    if (exerciseList.size() > 0) {
                        ll_fragment_teacher_check_exercise_list_no_data.setVisibility(View.GONE);
                        srl_fragment_teacher_check_exercise_list.setVisibility(View.VISIBLE);
                        myAdapter.notifyDataSetChanged();
                    } else {
                        ll_fragment_teacher_check_exercise_list_no_data.setVisibility(View.VISIBLE);
                        srl_fragment_teacher_check_exercise_list.setVisibility(View.GONE);
                    }
                }
                // Both calls are made whichever way the request started, since this callback
                // cannot tell a refresh from a load-more or a plain load.
                srl_fragment_teacher_check_exercise_list.finishRefresh();
                srl_fragment_teacher_check_exercise_list.finishLoadMore();
            }
        });
    }

    /**
     * Tapping the no-data view reloads the current page and month, the back icon closes the host
     * activity, and the two arrows step the month back or forward.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_fragment_teacher_check_exercise_list_no_data) {
            showLoadingDialog();
            loadData();
        } else if (v.getId() == R.id.iv_fragment_teacher_check_exercise_list_back) {
            this.getHostActivity().finish();
        } else if (v.getId() == R.id.iv_fragment_teacher_check_exercise_list_last) {
            Calendar c = Calendar.getInstance();
            c.setTime(switchDate);
            // Setting the day to 1 first keeps the month step from overflowing: a day such as 31
            // moved into a 30-day month would otherwise roll into the following month.
            c.set(Calendar.DAY_OF_MONTH, 1);
            // A lenient `Calendar` normalises month -1 to December of the previous year, so
            // stepping back from January also changes the year.
            c.set(Calendar.MONTH, c.get(Calendar.MONTH) - 1);
            switchDate = c.getTime();
            tv_fragment_teacher_check_exercise_list_month.setText(TimeUtils.formatTime(switchDate, "yyyy年MM月"));
            showLoadingDialog();
            // `pageNum` is reset and the label updated before the call, so the request asks for
            // page 1 of the new month and its answer replaces the list.
            pageNum = 1;
            loadData();
            //首先判断是否是最新月份
            if (TimeUtils.formatTime(new Date(), "yyyy年MM月").equals(tv_fragment_teacher_check_exercise_list_month.getText().toString())) {
                // Stepping back can reach the current month only if a later month was shown; the
                // icon becomes the disabled image only while the current month is shown.
                iv_fragment_teacher_check_exercise_list_next.setImageResource(R.mipmap.ic_change_next_disable);
            } else {
                iv_fragment_teacher_check_exercise_list_next.setImageResource(R.mipmap.ic_change_next);
            }
        } else if (v.getId() == R.id.iv_fragment_teacher_check_exercise_list_next) {
            // The same current-month comparison used to choose the icon also blocks stepping past
            // the current month.
            if (TimeUtils.formatTime(new Date(), "yyyy年MM月").equals(tv_fragment_teacher_check_exercise_list_month.getText().toString())) {
                iv_fragment_teacher_check_exercise_list_next.setImageResource(R.mipmap.ic_change_next_disable);
                return;
            }

            Calendar c = Calendar.getInstance();
            c.setTime(switchDate);
            // The month moves forward by one; when the label was December, the year changes as
            // well.
            c.set(Calendar.MONTH, c.get(Calendar.MONTH) + 1);
            switchDate = c.getTime();
            tv_fragment_teacher_check_exercise_list_month.setText(TimeUtils.formatTime(switchDate, "yyyy年MM月"));
            showLoadingDialog();
            pageNum = 1;
            loadData();
            //首先判断是否是最新月份
            if (TimeUtils.formatTime(new Date(), "yyyy年MM月").equals(tv_fragment_teacher_check_exercise_list_month.getText().toString())) {
                iv_fragment_teacher_check_exercise_list_next.setImageResource(R.mipmap.ic_change_next_disable);
            } else {
                iv_fragment_teacher_check_exercise_list_next.setImageResource(R.mipmap.ic_change_next);
            }
        }
    }

    /**
     * Renders one row per entry of `exerciseList`, each with a title, an assignment time and one
     * child view per paper.
     */
    private class MyAdapter extends RecyclerView.Adapter {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with its parent but not attached, so the row layout gets its size from the
            // `RecyclerView`.
            View v = LayoutInflater.from(getContext()).inflate(R.layout.item_teacher_check_exercise_list, parent, false);
            ViewHolder viewHolder = new ViewHolder(v);
            return viewHolder;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // An empty time sets empty text, so a recycled holder never keeps the time of the row
            // it showed before.
            if (!TextUtils.isEmpty(exerciseList.get(position).getProblemBeginTime())) {
                ((ViewHolder) holder).tv_item_teacher_check_exercise_list_title_time.setText("布置时间：" + TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(exerciseList.get(position).getProblemBeginTime()), "MM.dd HH:mm"));
            } else {
                ((ViewHolder) holder).tv_item_teacher_check_exercise_list_title_time.setText("");
            }
            ((ViewHolder) holder).tv_item_teacher_check_exercise_list_title_name.setText(("·" + exerciseList.get(position).getDays() + "天作业"));
            //7天作业加几首曲子
            if (exerciseList.get(position).getDays() == 7) {
                ((ViewHolder) holder).tv_item_teacher_check_exercise_list_title_name.append("(" + exerciseList.get(position).getSongs().size() + "首曲目)");
            }

            // The marker image shows only on the very first row, also after more pages are added.
            // Every other row hides it with INVISIBLE, so it keeps its space.
            if (position == 0) {
                ((ViewHolder) holder).iv_item_teacher_check_exercise_list.setVisibility(View.VISIBLE);
            } else {
                ((ViewHolder) holder).iv_item_teacher_check_exercise_list.setVisibility(View.INVISIBLE);
            }

            //添加作业的view item_teacher_check_exercise_list_item layout
            ((ViewHolder) holder).ll_item_teacher_check_exercise_list.removeAllViews();
            // Recycled holders still hold the paper views of an earlier row, which is why they are
            // all removed above before one view per paper is added, numbered from 1.
            for (int i = 0; i < exerciseList.get(position).getPapers().size(); i++) {
                // Inflated without a parent, so the layout parameters are set by hand further
                // down.
                View childView = LayoutInflater.from(getContext()).inflate(R.layout.item_teacher_check_exercise_list_item, null);
                ColorTextView ctv_item_teacher_check_exercise_list_item = childView.findViewById(R.id.ctv_item_teacher_check_exercise_list_item);
                ctv_item_teacher_check_exercise_list_item.setText("- 作业" + (i + 1) + " -");
                ((ViewHolder) holder).ll_item_teacher_check_exercise_list.addView(childView);
                // The paper index is stored on the view under the text view's id, so the click
                // handler reads which paper was tapped.
                childView.setTag(R.id.ctv_item_teacher_check_exercise_list_item, i);
                childView.setOnClickListener(v -> {
                    // For the third paper the index is 2, so the question list opens with the
                    // title "作业3", that paper's id, the assignment's problem id and the student
                    // id.
                    int index = (int) v.getTag(R.id.ctv_item_teacher_check_exercise_list_item);
                    FragmentHolderActivity.startFragmentInNewActivity(TeacherCheckExerciseListFragment.this.getHostActivity(), TeacherCheckQuestionListFragment.newInstance("作业" + (index + 1), exerciseList.get(position).getPapers().get(index).getPaperId(), exerciseList.get(position).getProblemId(), studentId));
                });
                // Each paper view fills the row width and gets 10 dp above and 2 dp below,
                // converted to pixels for the current screen.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = UIUtils.dip2px(getContext(), 10);
                layoutParams.bottomMargin = UIUtils.dip2px(getContext(), 2);
                childView.setLayoutParams(layoutParams);
            }
        }

        /**
         * The row count follows `exerciseList`, so it changes only after the adapter is notified.
         */
        @Override
        public int getItemCount() {
            return exerciseList.size();
        }

        /**
         * Binds the row's child views once per holder, so `onBindViewHolder` only sets their
         * content.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ColorRelativeLayout crl_item_teacher_check_exercise_list;
            TextView tv_item_teacher_check_exercise_list_title_name;
            TextView tv_item_teacher_check_exercise_list_title_time;
            ImageView iv_item_teacher_check_exercise_list;
            LinearLayout ll_item_teacher_check_exercise_list;

            private ViewHolder(View v) {
                super(v);
                crl_item_teacher_check_exercise_list = v.findViewById(R.id.crl_item_teacher_check_exercise_list);
                tv_item_teacher_check_exercise_list_title_name = v.findViewById(R.id.tv_item_teacher_check_exercise_list_title_name);
                tv_item_teacher_check_exercise_list_title_time = v.findViewById(R.id.tv_item_teacher_check_exercise_list_title_time);
                iv_item_teacher_check_exercise_list = v.findViewById(R.id.iv_item_teacher_check_exercise_list);
                ll_item_teacher_check_exercise_list = v.findViewById(R.id.ll_item_teacher_check_exercise_list);
            }
        }
    }
}
