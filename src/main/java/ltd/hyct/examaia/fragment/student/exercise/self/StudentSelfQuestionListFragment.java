/*
 * Shows one row per question group for a song and resource type, loaded from the server, and opens
 * a second-level list for the tapped group. newInstance packs the song id, edition, song name and
 * resource type into arguments, which onViewCreated reads back before calling fetchData. fetchData
 * requests the questions, parses the JSON reply and has StudentsSelfQuestionBean.prepareData
 * refill the shared data list that MyAdapter reads for its count and rows. Pull-to-refresh repeats
 * the same fetch, and load-more is turned off.
 */
package ltd.hyct.examaia.fragment.student.exercise.self;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import ltd.hyct.examaia.App;
import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.enums.QuestionResourceEnum;
import ltd.hyct.examaia.enums.QuestionResourceImgEnum;
import ltd.hyct.examaia.moudle.StudentsSelfQuestionBean;
import ltd.hyct.examaia.moudle.result.student.ResultStudentSelfQuestionListBean;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.common.DeviceUtil;
import ltd.ityll.pianopre_school_education.R;

public class StudentSelfQuestionListFragment extends BaseFragment {
    private SmartRefreshLayout refreshLayout;
    private RecyclerView recycle;
    private String songId;
    private String edition;
    private String song;
    private String resourceType;
    private List<StudentsSelfQuestionBean> data = new ArrayList<>();
    private MyAdapter adapter;

    /**
     * Stores the four strings under keys DATA1 to DATA4; onViewCreated reads them back by the same
     * keys, so a key renamed here must be renamed there too.
     */
    public static StudentSelfQuestionListFragment newInstance(String songId, String edition, String song, String resourceType) {
        Bundle bundle = new Bundle();
        bundle.putString("DATA1", songId);
        bundle.putString("DATA2", edition);
        bundle.putString("DATA3", song);
        bundle.putString("DATA4", resourceType);
        StudentSelfQuestionListFragment fragment = new StudentSelfQuestionListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_student_exe_question_list;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        songId = getArguments().getString("DATA1");
        edition = getArguments().getString("DATA2");
        song = getArguments().getString("DATA3");
        resourceType = getArguments().getString("DATA4");
        refreshLayout = findViewById(R.id.refresh_layout);
        recycle = findViewById(R.id.recycle);
        refreshLayout.setEnableLoadMore(false);
        // Each pull reruns fetchData, whose callback ends the refresh animation.
        refreshLayout.setOnRefreshListener(refreshLayout -> fetchData());
        // The request is only enqueued here, so adapter is assigned on the next lines before
        // responseInfo, which calls adapter.notifyDataSetChanged, is expected to run.
        fetchData();
        adapter = new MyAdapter();
        recycle.setAdapter(adapter);
        recycle.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        // Adds a 17dp gap below every row, converted to pixels for the screen density each time
        // offsets are queried.
        recycle.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, int itemPosition, @NonNull RecyclerView parent) {
                outRect.bottom = DeviceUtil.dip2px(getHostActivity(), 17);
            }
        });
    }

    private void fetchData() {
        HttpRequestUtil.mRequestInterface.bookQuestions(songId, resourceType).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String info) {
                // Both finish calls come before the error check, so the refresh indicator stops on
                // success and on failure alike.
                refreshLayout.finishLoadMore();
                refreshLayout.finishRefresh();
                if (!isError) {
                    // The reply body is read as a JSON array of result beans; the TypeToken
                    // carries the generic element type Gson needs to build the list.
                    List<ResultStudentSelfQuestionListBean> list = GsonUtil.getInstance().getGson().fromJson(info, new TypeToken<List<ResultStudentSelfQuestionListBean>>() {
                    }.getType());
                    // Clearing first makes a refresh replace the rows instead of appending to
                    // them; on an error reply the previous rows stay and only the message is
                    // shown.
                    data.clear();
                    prepareData(list);
                    adapter.notifyDataSetChanged();
                } else {
                    toast(info);
                }
            }
        });
    }

    /**
     * Hands the conversion to StudentsSelfQuestionBean.prepareData, which receives the parsed
     * list, the resource type and the data list to fill; the caller has already cleared data.
     */
    private void prepareData(List<ResultStudentSelfQuestionListBean> list) {

        //处理每种形式下的数据

        StudentsSelfQuestionBean.prepareData(list, resourceType, data);
    }

    private class MyAdapter extends RecyclerView.Adapter<VH> {
        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(getHostActivity()).inflate(R.layout.adapter_student_exe_question_list_new, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // Each row is typed by the first entry of its group, so every group in data must hold
            // at least one entry; that type key picks both the background image and the label.
            StudentsSelfQuestionBean bean = data.get(holder.getAdapterPosition());
            ResultStudentSelfQuestionListBean bean1 = bean.getListBeans().get(0);
            holder.rlContent.setBackgroundResource(QuestionResourceImgEnum.getMapValueByKey(bean1.getType()));
            // Every row shows the same song name from the arguments.
            holder.tvTitle.setText(song);
            holder.tvName.setText(QuestionResourceEnum.getMapValueByKey(bean1.getType()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    App.getINSTANCE().mSoundPool.play(App.click, 1, 1, 0, 0, 1);
                    // Passes the tapped group to the second list; it is added over R.id.holder
                    // through the parent fragment's manager and put on the back stack under its
                    // class name, so back returns to this list.
                    StudentSelfQuestionListSecondFragment questionListSecondFragment = StudentSelfQuestionListSecondFragment.newInstance(songId, edition, song, resourceType, bean);
                    getParentFragment().getFragmentManager().beginTransaction().add(R.id.holder, questionListSecondFragment, questionListSecondFragment.getClass().getSimpleName()).addToBackStack(questionListSecondFragment.getClass().getSimpleName()).commit();

                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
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


}
