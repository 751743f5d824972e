/*
 * Shows a student's practice history for one paper and problem as a pull-to-refresh list of
 * question groups. The factory packs the title, paper id and problem id into the arguments.
 * onViewCreated reads them back, wires the views and starts fetchData. fetchData sends the ids
 * plus the stored user id, parses the JSON reply into result beans, and has
 * StudentsExeQuestionBean.prepareData fill the shared data list that MyAdapter renders. Tapping a
 * row opens StudentExeQuestionHistorySecondListFragment in a new activity with the same ids and
 * the tapped group.
 */
package ltd.hyct.examaia.fragment.student.exercise.history;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.enums.QuestionResourceEnum;
import ltd.hyct.examaia.enums.QuestionResourceImgEnum;
import ltd.hyct.examaia.enums.SPEnum;
import ltd.hyct.examaia.moudle.StudentsExeQuestionBean;
import ltd.hyct.examaia.moudle.result.student.ResultStudentQuestionListBean;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.SharePUtils;
import ltd.hyct.examaia.util.common.DeviceUtil;
import ltd.ityll.pianopre_school_education.R;

public class StudentExeQuestionHistoryListFragment extends BaseFragment {
    private String title;
    /**
     * Holds the groups shown by MyAdapter. fetchData refills this same instance, so the adapter
     * reads it directly rather than holding a copy.
     */
    private List<StudentsExeQuestionBean> data = new ArrayList<>();
    private MyAdapter adapter;
    private String paperId;
    private String problemId;

    /**
     * The keys DATA1 to DATA3 must match the ones onViewCreated reads. Title, paperId and
     * problemId are stored as given, null included.
     */
    public static StudentExeQuestionHistoryListFragment newInstance(String title, String paperId, String problemId) {
        Bundle args = new Bundle();
        args.putString("DATA1", title);
        args.putString("DATA2", paperId);
        args.putString("DATA3", problemId);
        StudentExeQuestionHistoryListFragment fragment = new StudentExeQuestionHistoryListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private ImageView ivBack;
    private TextView tvTitle;
    private SmartRefreshLayout refreshLayout;
    private RecyclerView recycle;

    @Override
    protected int setContentView() {
        return R.layout.fragment_student_exe_question_list_new;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments() is assumed non-null, which holds when the fragment is built through
        // newInstance.
        title = getArguments().getString("DATA1");
        paperId = getArguments().getString("DATA2");
        problemId = getArguments().getString("DATA3");
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        refreshLayout = findViewById(R.id.refresh_layout);
        recycle = findViewById(R.id.recycle);
        ivBack.setOnClickListener(v -> getHostActivity().finish());
        tvTitle.setText(title);
        // Load-more is off because each request returns the whole list, so only pull-to-refresh
        // triggers a reload.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                StudentExeQuestionHistoryListFragment.this.fetchData();
            }
        });
        // fetchData runs before the adapter is assigned. The request is enqueued, so the callback
        // that uses adapter runs later, after this method has finished.
        fetchData();
        adapter = new MyAdapter();
        recycle.setAdapter(adapter);
        recycle.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        recycle.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, int itemPosition, @NonNull RecyclerView parent) {
                // Every row, the last one included, gets a 17 dp bottom gap, converted to pixels
                // for the host's screen density.
                outRect.bottom = DeviceUtil.dip2px(getHostActivity(), 17);
            }
        });
    }

    private void fetchData() {
        Map<String, String> params = new HashMap<>();
        params.put("paperId", paperId);
        params.put("problemId", problemId);
        // Falls back to an empty studentId when no user id is stored.
        params.put("studentId", SharePUtils.getInstence().getStringData(SPEnum.USER_ID, ""));
        HttpRequestUtil.mRequestInterface.queryPaperQuestionStudentList(params).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String result) {
                // The refresh spinner is stopped on success and on error alike, so a failed pull
                // does not leave it spinning.
                refreshLayout.finishRefresh();
                if (!isError) {
                    // Clearing before parsing makes a refresh replace the rows instead of
                    // appending to them. On error this branch is skipped, so the old rows stay.
                    data.clear();
                    List<ResultStudentQuestionListBean> list = GsonUtil.getInstance().getGson().fromJson(result, new TypeToken<List<ResultStudentQuestionListBean>>() {
                    }.getType());
                    // prepareData fills data from the flat list of per-question results, producing
                    // the groups that each row shows.
                    StudentsExeQuestionBean.prepareData(list, data);
                    adapter.notifyDataSetChanged();
                } else {
                    // On error the result string itself is shown to the user as the message.
                    toast(result);
                }
            }
        });

    }

    private static class VH extends RecyclerView.ViewHolder {
        private RelativeLayout rlContent;
        private TextView tvName;
        private TextView tvTitle;

        public VH(@NonNull View itemView) {
            super(itemView);
            rlContent = itemView.findViewById(R.id.rl_content);
            tvName = itemView.findViewById(R.id.tv_name);
            tvTitle = itemView.findViewById(R.id.tv_title);
        }
    }

    private class MyAdapter extends RecyclerView.Adapter<VH> {
        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(getHostActivity()).inflate(R.layout.adapter_student_exe_question_list_new, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // Each group is assumed to hold at least one entry. Its first entry supplies the row's
            // background, song title and type name, with the type key looked up in two separate
            // maps.
            final StudentsExeQuestionBean outItem = data.get(holder.getAdapterPosition());
            final ResultStudentQuestionListBean firstBean = outItem.getListBeans().get(0);
            holder.rlContent.setBackgroundResource(QuestionResourceImgEnum.getMapValueByKey(firstBean.getQuestion().getType()));
            holder.tvTitle.setText(firstBean.getQuestion().getSong());
            holder.tvName.setText(QuestionResourceEnum.getMapValueByKey(firstBean.getQuestion().getType()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // outItem is captured at bind time and the listener is replaced on each bind,
                    // so a recycled row opens the group it currently shows.
                    FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), StudentExeQuestionHistorySecondListFragment.newInstance(title, paperId, problemId,outItem));
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

}
