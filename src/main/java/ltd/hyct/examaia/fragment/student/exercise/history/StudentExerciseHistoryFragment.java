/*
 * Shows a student's exercise history for one class, one calendar month at a time, loaded from the
 * server in pages of ten. onViewCreated binds the views and listeners and starts the first load.
 * loadData builds the query from the class id, the stored user id, the month label's text and
 * pageNum, and its callback merges the returned items into exerciseList and switches between the
 * list and the empty panel. The month arrows move switchDate, rewrite the label and reset pageNum
 * before reloading; the label must change first because loadData reads the month from it. The
 * adapter renders each entry with one clickable row per paper, and each row opens a detail screen
 * in a new activity.
 */
package ltd.hyct.examaia.fragment.student.exercise.history;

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
import ltd.hyct.examaia.enums.SPEnum;
import ltd.hyct.examaia.moudle.result.ResultTeacherCheckExerciseListModel;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.SharePUtils;
import ltd.hyct.examaia.util.TimeUtils;
import ltd.hyct.examaia.util.ToastUtils;
import ltd.hyct.examaia.weiget.ColorRelativeLayout;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.ityll.pianopre_school_education.R;

import org.json.JSONException;
import org.json.JSONObject;

public class StudentExerciseHistoryFragment extends BaseFragment implements View.OnClickListener {

    private ImageView iv_fragment_teacher_check_exercise_list_back;
    private LinearLayout ll_fragment_teacher_check_exercise_list_no_data;
    private SmartRefreshLayout srl_fragment_teacher_check_exercise_list;
    private RecyclerView rv_fragment_teacher_check_exercise_list;
    private TextView tv_fragment_teacher_check_exercise_list_month;
    private ImageView iv_fragment_teacher_check_exercise_list_last;
    private ImageView iv_fragment_teacher_check_exercise_list_next;

    /**
     * Shared by the load callback, which fills it page by page, and the adapter, which reads it
     * directly, so every change must be followed by notifyDataSetChanged.
     */
    private ArrayList<ResultTeacherCheckExerciseListModel> exerciseList = new ArrayList<>();
    /**
     * Month being viewed; it starts at the current moment, and only its year and month reach the
     * label and the query.
     */
    private Date switchDate = new Date();
    private MyAdapter myAdapter;
    /**
     * One-based page most recently requested. A failed load-more rolls it back so that the same
     * page is requested again.
     */
    private int pageNum = 1;
    /**
     * Also used by the load-more test to decide whether another page can exist.
     */
    private int pageSize = 10;
    private String classId;

    /**
     * The class id is stored under "DATA1", which onViewCreated reads back from getArguments()
     * without a null check, so the fragment needs to be created through this method.
     */
    public static StudentExerciseHistoryFragment newInstance(String classId) {
        Bundle args = new Bundle();
        args.putString("DATA1", classId);
        StudentExerciseHistoryFragment fragment = new StudentExerciseHistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        classId=getArguments().getString("DATA1");
        iv_fragment_teacher_check_exercise_list_back=findViewById(R.id.iv_fragment_teacher_check_exercise_list_back);
        ll_fragment_teacher_check_exercise_list_no_data=findViewById(R.id.ll_fragment_teacher_check_exercise_list_no_data);
        srl_fragment_teacher_check_exercise_list=findViewById(R.id.srl_fragment_teacher_check_exercise_list);
        rv_fragment_teacher_check_exercise_list=findViewById(R.id.rv_fragment_teacher_check_exercise_list);
        tv_fragment_teacher_check_exercise_list_month=findViewById(R.id.tv_fragment_teacher_check_exercise_list_month);
        iv_fragment_teacher_check_exercise_list_last=findViewById(R.id.iv_fragment_teacher_check_exercise_list_last);
        iv_fragment_teacher_check_exercise_list_next=findViewById(R.id.iv_fragment_teacher_check_exercise_list_next);
        // The label is set before the first loadData because the query's month is taken from the
        // label text, not from switchDate.
        tv_fragment_teacher_check_exercise_list_month.setText(TimeUtils.formatTime(switchDate, "yyyy年MM月"));

        iv_fragment_teacher_check_exercise_list_back.setOnClickListener(this);
        ll_fragment_teacher_check_exercise_list_no_data.setOnClickListener(this);
        iv_fragment_teacher_check_exercise_list_last.setOnClickListener(this);
        iv_fragment_teacher_check_exercise_list_next.setOnClickListener(this);
        srl_fragment_teacher_check_exercise_list.setOnRefreshListener(refreshLayout -> {
            // Going back to page 1 makes the callback clear the list instead of appending to it.
            pageNum = 1;
            loadData();
        });
        srl_fragment_teacher_check_exercise_list.setOnLoadMoreListener(refreshLayout -> {
            // Requests the next page only when every page so far came back full. With pageNum 2
            // and 20 items, page 3 is requested. With 17 items, 17 % 10 = 7, so the indicator just
            // stops. An empty list gives 0 / 10 = 0, which is not 1, so nothing is requested.
            if (exerciseList.size() % pageSize == 0&&(exerciseList.size() / pageSize == pageNum)) {
                pageNum++;
                loadData();
            } else {
                srl_fragment_teacher_check_exercise_list.finishLoadMore();
            }
        });
        myAdapter = new MyAdapter();
        rv_fragment_teacher_check_exercise_list.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_fragment_teacher_check_exercise_list.setAdapter(myAdapter);

        // The dialog is dismissed at the start of the callback for both success and error.
        showLoadingDialog();
        loadData();
    }

    private void loadData() {
        Map<String, String> map = new HashMap<>();
        map.put("classId", classId);
        map.put("studentId", SharePUtils.getInstence().getStringData(SPEnum.USER_ID, ""));
        // Turns the label "yyyy年MM月" into "yyyy-MM" by replacing 年 with a dash and dropping 月.
        map.put("dateStr", tv_fragment_teacher_check_exercise_list_month.getText().toString().replace("年","-").replace("月",""));
        map.put("pageNum", pageNum + "");
        map.put("pageSize", pageSize + "");
        HttpRequestUtil.mRequestInterface.teacherQueryProblemList(map).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String data) {
                dismissLoadingDialog();
                if (!isError) {
                    // Page 1 replaces the list; later pages are appended to it.
                    if (pageNum == 1) {
                        exerciseList.clear();
                    }
                    try {
                        // An empty body adds nothing, so a first page with an empty body leaves
                        // the list empty and the empty panel is shown.
                        if (!TextUtils.isEmpty(data)) {
                            JSONObject jsonObject =  new JSONObject(data);;
                            // The "items" array is re-serialised and parsed by Gson into model
                            // objects, which are then appended in server order.
                            ResultTeacherCheckExerciseListModel[] exerciseList1 =GsonUtil.getInstance().getGson().fromJson(jsonObject.optJSONArray("items").toString(), ResultTeacherCheckExerciseListModel[].class);
                            Collections.addAll(exerciseList, exerciseList1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // After a parse error the adapter is refreshed here, and the finally block
                        // still decides which panel is visible.
                        myAdapter.notifyDataSetChanged();
                    }finally {
                        // Runs after both the parsed and the failed path. A non-empty list shows
                        // the refresh layout; an empty one hides it, which also hides the
                        // RecyclerView inside it.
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
                    // On a load-more error the previously loaded items stay on screen. A failed
                    // first page clears them, so the empty panel is shown.
                    ToastUtils.showToast(data);
                    if (pageNum > 1) {
                        // For example, a failed request for page 3 puts pageNum back to 2. The
                        // list still holds 20 items, so 20 / 10 == 2 holds and the next load-more
                        // retries page 3.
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
                // Both are called on every response, so whichever indicator started the load
                // (pull-to-refresh or load-more) is stopped.
                srl_fragment_teacher_check_exercise_list.finishRefresh();
                srl_fragment_teacher_check_exercise_list.finishLoadMore();
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Retries with the current month and the current pageNum. The panel is only visible when
        // the list is empty, which after an error means pageNum is 1.
        if (v.getId() == R.id.ll_fragment_teacher_check_exercise_list_no_data) {//重新加载
            showLoadingDialog();
            loadData();
        } else if (v.getId() == R.id.iv_fragment_teacher_check_exercise_list_back) {//返回
            getHostActivity().finish();
        } else if (v.getId() == R.id.iv_fragment_teacher_check_exercise_list_last) {//上月
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(switchDate);
            // Moving to day 1 first stops day overflow. Without it, the 31st of a month minus one
            // month would become the 31st of a 30-day month, and lenient Calendar would roll that
            // into the following month. Subtracting from January gives -1, which lenient Calendar
            // turns into December of the previous year.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
            switchDate = calendar.getTime();
            tv_fragment_teacher_check_exercise_list_month.setText(TimeUtils.formatTime(switchDate, "yyyy年MM月"));
            showLoadingDialog();
            // Reset before loading so the callback replaces the list with the new month's first
            // page instead of appending to the old month's items.
            pageNum = 1;
            loadData();
            // The forward arrow shows its disabled icon when the label equals the current month
            // and its normal icon otherwise. The check compares formatted strings, so only year
            // and month matter.
            if (TimeUtils.formatTime(new Date(), "yyyy年MM月").equals(tv_fragment_teacher_check_exercise_list_month.getText().toString())) {
                iv_fragment_teacher_check_exercise_list_next.setImageResource(R.mipmap.ic_change_next_disable);
            } else {
                iv_fragment_teacher_check_exercise_list_next.setImageResource(R.mipmap.ic_change_next);
            }
        } else if (v.getId() == R.id.iv_fragment_teacher_check_exercise_list_next) {//下月
            // Moving forward is refused while the current month is shown, so future months can
            // never be requested. The icon is set again in case it was stale.
            if (TimeUtils.formatTime(new Date(), "yyyy年MM月").equals(tv_fragment_teacher_check_exercise_list_month.getText().toString())) {
                iv_fragment_teacher_check_exercise_list_next.setImageResource(R.mipmap.ic_change_next_disable);
                return;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(switchDate);
            // Adds one month; a step from December rolls into January of the next year through
            // Calendar's lenient arithmetic.
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
            switchDate = calendar.getTime();
            tv_fragment_teacher_check_exercise_list_month.setText(TimeUtils.formatTime(switchDate, "yyyy年MM月"));
            showLoadingDialog();
            pageNum = 1;
            loadData();
            if (TimeUtils.formatTime(new Date(), "yyyy年MM月").equals(tv_fragment_teacher_check_exercise_list_month.getText().toString())) {
                iv_fragment_teacher_check_exercise_list_next.setImageResource(R.mipmap.ic_change_next_disable);
            } else {
                iv_fragment_teacher_check_exercise_list_next.setImageResource(R.mipmap.ic_change_next);
            }
        }
    }


    @Override
    protected int setContentView() {
        // Layout inflated by BaseFragment, which provides the views that onViewCreated looks up
        // with findViewById.
        return R.layout.fragment_student_exercise_history;
    }

    /**
     * Binds directly to exerciseList with one view type; getItemCount follows the list size.
     */
    private class MyAdapter extends RecyclerView.Adapter{
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view= LayoutInflater.from(getContext()).inflate(R.layout.item_student_check_exercise_list,parent,false);
            return new ViewHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // A missing begin time clears the text, so a recycled holder does not keep the
            // previous row's time.
            if(!TextUtils.isEmpty(exerciseList.get(position).getProblemBeginTime())) {
                ((ViewHolder) holder).tv_item_teacher_check_exercise_list_title_time.setText("布置时间：" + TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(exerciseList.get(position).getProblemBeginTime()), "MM.dd HH:mm"));
            }else{
                ((ViewHolder) holder).tv_item_teacher_check_exercise_list_title_time.setText("");
            }
            ((ViewHolder) holder).tv_item_teacher_check_exercise_list_title_name.setText("·" + exerciseList.get(position).getDays() + "天作业");
            // Only 7-day entries also show their song count. With 3 songs the title becomes
            // "·7天作业(3首曲目)".
            if(exerciseList.get(position).getDays()==7){
                ((ViewHolder) holder).tv_item_teacher_check_exercise_list_title_name.append("("+exerciseList.get(position).getSongs().size()+"首曲目)");
            }
            // Only the first item shows the marker image, also after more pages are added. Every
            // other row sets it to INVISIBLE explicitly, because holders are recycled.
            if(position==0){
                ((ViewHolder) holder).iv_item_teacher_check_exercise_list.setVisibility(View.VISIBLE);
            }else{
                ((ViewHolder) holder).iv_item_teacher_check_exercise_list.setVisibility(View.INVISIBLE);
            }
            ((ViewHolder) holder).ll_item_teacher_check_exercise_list.removeAllViews();
            // The container was emptied just above because a recycled holder still contains the
            // paper rows from its previous bind. One row is then added per paper, numbered from 1.
            for (int i = 0; i < exerciseList.get(position).getPapers().size(); i++) {
                // Inflated with the card as the parent for layout parameters but not attached to
                // it; the row is added to the linear container instead.
                View view=LayoutInflater.from(getContext()).inflate(R.layout.item_student_check_exercise_list_item,((ViewHolder) holder).crl_item_teacher_check_exercise_list,false);
                ColorTextView ctv_item_teacher_check_exercise_list_item=view.findViewById(R.id.ctv_item_teacher_check_exercise_list_item);
                ctv_item_teacher_check_exercise_list_item.setText("- 作业"+(i+1)+" -");
                ((ViewHolder) holder).ll_item_teacher_check_exercise_list.addView(view);
                // The paper index is stored as a tag keyed by the text view id, and the click
                // listener reads it back from the clicked view.
                view.setTag(R.id.ctv_item_teacher_check_exercise_list_item,i);
                view.setOnClickListener(v -> {
                    int index3 = (int) v.getTag(R.id.ctv_item_teacher_check_exercise_list_item);
                    // Opens the paper detail in a new activity, passing the title "作业N", that
                    // paper's id and the entry's problem id. The position captured at bind time is
                    // used to find the entry.
                    FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), StudentExeQuestionHistoryListFragment.newInstance("作业"+(index3+1), exerciseList.get(position).getPapers().get(index3).getPaperId(),exerciseList.get(position).getProblemId()));
                });
            }
        }

        @Override
        public int getItemCount() {
            return exerciseList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder{
            ColorRelativeLayout crl_item_teacher_check_exercise_list;
            TextView tv_item_teacher_check_exercise_list_title_name;
            TextView tv_item_teacher_check_exercise_list_title_time;
            ImageView iv_item_teacher_check_exercise_list;
            LinearLayout ll_item_teacher_check_exercise_list;

            /**
             * Looks up each child view once so that binds do not repeat findViewById.
             */
            private ViewHolder(View itemView) {
                super(itemView);
                crl_item_teacher_check_exercise_list=itemView.findViewById(R.id.crl_item_teacher_check_exercise_list);
                tv_item_teacher_check_exercise_list_title_name=itemView.findViewById(R.id.tv_item_teacher_check_exercise_list_title_name);
                tv_item_teacher_check_exercise_list_title_time=itemView.findViewById(R.id.tv_item_teacher_check_exercise_list_title_time);
                iv_item_teacher_check_exercise_list=itemView.findViewById(R.id.iv_item_teacher_check_exercise_list);
                ll_item_teacher_check_exercise_list=itemView.findViewById(R.id.ll_item_teacher_check_exercise_list);
            }
        }
    }
}
