/*
 * Shows the entries of one question group handed over from StudentExeQuestionHistoryListFragment,
 * with no network call of its own. newInstance puts the title, paper id, problem id and the
 * serialized group into the arguments. onViewCreated restores them, fills the header from the
 * group's first entry and type, then copies the group's entries into data for MyAdapter. Each row
 * shows completion counts and a rating, or an undone label, plus an index label chosen by question
 * type. Tapping a full-performance or clause-playing row fetches the question's resources into a
 * local directory and opens the matching detail fragment in a new activity.
 */
package ltd.hyct.examaia.fragment.student.exercise.history;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.enums.QuestionResourceEnum;
import ltd.hyct.examaia.enums.QuestionResourceImgEnumSecond;
import ltd.hyct.examaia.enums.SPEnum;
import ltd.hyct.examaia.file.FileDownloanListener;
import ltd.hyct.examaia.file.ZipFileManager;
import ltd.hyct.examaia.moudle.StudentsExeQuestionBean;
import ltd.hyct.examaia.moudle.result.student.ResultStudentQuestionListBean;
import ltd.hyct.examaia.util.NumberUtil;
import ltd.hyct.examaia.util.SharePUtils;
import ltd.hyct.examaia.util.common.DeviceUtil;
import ltd.hyct.examaia.weiget.ColorLinearLayout;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.hyct.examaia.weiget.RateIngView1;
import ltd.ityll.pianopre_school_education.R;

public class StudentExeQuestionHistorySecondListFragment extends BaseFragment {
    private String title;
    /**
     * Entries rendered by MyAdapter, copied from bean.getListBeans() by fetchData.
     */
    private List<ResultStudentQuestionListBean> data = new ArrayList<>();
    private MyAdapter adapter;
    /**
     * The group read back from DATA4. Both the header and data are built from it.
     */
    private StudentsExeQuestionBean bean;
    private String paperId;
    private String problemId;
    /**
     * The group travels as a Serializable, so StudentsExeQuestionBean and everything it holds must
     * be serializable whenever the Bundle is saved.
     */
    public static StudentExeQuestionHistorySecondListFragment newInstance(String title, String paperId, String problemId, StudentsExeQuestionBean bean) {
        Bundle args = new Bundle();
        args.putString("DATA1", title);
        args.putString("DATA2", paperId);
        args.putString("DATA3", problemId);
        args.putSerializable("DATA4", bean);
        StudentExeQuestionHistorySecondListFragment fragment = new StudentExeQuestionHistorySecondListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private ImageView ivBack;
    private TextView tvTitle;
    private ImageView ivType;
    private TextView tvType;
    private RecyclerView recycle;

    @Override
    protected int setContentView() {
        return R.layout.fragment_student_practise_list;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        title = getArguments().getString("DATA1");
        paperId = getArguments().getString("DATA2");
        problemId = getArguments().getString("DATA3");
        bean = (StudentsExeQuestionBean) getArguments().getSerializable("DATA4");
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        ivType = findViewById(R.id.iv_type);
        tvType = findViewById(R.id.tv_type);
        recycle = findViewById(R.id.recycle);
        ivBack.setOnClickListener(v -> getHostActivity().finish());
        // The header takes the song from the first entry, so the group must have at least one
        // entry. The type text and icon both come from the group's own type key, looked up in two
        // separate maps.
        tvTitle.setText(bean.getListBeans().get(0).getQuestion().getSong());
        tvType.setText(QuestionResourceEnum.getMapValueByKey(bean.getQuestionResourceEnum().getKey()));
        ivType.setImageResource(QuestionResourceImgEnumSecond.getMapValueByKey(bean.getQuestionResourceEnum().getKey()));
        // The adapter is set before fetchData, which fills data synchronously and then notifies
        // the adapter.
        adapter = new MyAdapter();
        recycle.setAdapter(adapter);
        recycle.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        recycle.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, int itemPosition, @NonNull RecyclerView parent) {
                outRect.bottom = DeviceUtil.dip2px(getHostActivity(), 17);
            }
        });
        fetchData();
    }

    private void fetchData() {
        // Appends without clearing. It runs once per onViewCreated, after the adapter exists.
        data.addAll(bean.getListBeans());
        adapter.notifyDataSetChanged();
    }

    /**
     * Caches the row views. rate and times show the best score and the counts, and tvUndo is the
     * label for entries never completed.
     */
    private static class VH extends RecyclerView.ViewHolder {
        private TextView tvIndex;
        private RateIngView1 rate;
        private ColorLinearLayout times;
        private TextView tvDone;
        private TextView tvAll;
        private ColorTextView tvUndo;

        public VH(@NonNull View itemView) {
            super(itemView);
            tvIndex = itemView.findViewById(R.id.tv_index);
            rate = itemView.findViewById(R.id.rate);
            times = itemView.findViewById(R.id.times);
            tvDone = itemView.findViewById(R.id.tv_done);
            tvAll = itemView.findViewById(R.id.tv_all);
            tvUndo = itemView.findViewById(R.id.tv_undo);
        }
    }

    private class MyAdapter extends RecyclerView.Adapter<VH> {
        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(getHostActivity()).inflate(R.layout.adapter_student_second_list, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            ResultStudentQuestionListBean item = data.get(holder.getAdapterPosition());
            // Each branch sets all three visibilities because a recycled holder may still carry
            // another row's state. INVISIBLE rather than GONE keeps the row's layout space, so
            // rows keep the same shape.
            if (item.getCompletedNum() == 0) {
                holder.rate.setVisibility(View.INVISIBLE);
                holder.times.setVisibility(View.INVISIBLE);
                holder.tvUndo.setVisibility(View.VISIBLE);
            } else {
                holder.tvUndo.setVisibility(View.INVISIBLE);
                holder.times.setVisibility(View.VISIBLE);
                holder.rate.setVisibility(View.VISIBLE);
                // The done/total counts ("遍" suffix) show for every completed attempt; the rating
                // only when the best score is above 0. With completed attempts but a score of 0,
                // the rating is hidden again while times stays visible.
                holder.rate.setScore(item.getMaxAnswerScore());
                holder.tvDone.setText(item.getCompletedNum() + "");
                holder.tvAll.setText(item.getTimes() + "遍");
                if (item.getMaxAnswerScore() > 0) {
                    holder.rate.setVisibility(View.VISIBLE);
                } else {
                    holder.rate.setVisibility(View.INVISIBLE);
                }
            }
            // The type key picks the index label. The three full-performance types show "乐曲", the
            // three clause-playing types plus singing fingering and singing melody show a numbered
            // "乐句" label, and the two pitch types show "音高".
            if (item.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey())
                    || item.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_LEFT.getKey())
                    || item.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_RIGHT.getKey())
            ) {
                holder.tvIndex.setText("乐曲");
            } else if (item.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING.getKey())||
                    item.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey())||
                    item.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey())){
                // The number is the one-based position passed to NumberUtil.cvt, so the first row
                // uses cvt(1, true) and the second cvt(2, true). Types matching none of these
                // branches leave tvIndex as it was.
                holder.tvIndex.setText("第" + (new NumberUtil().cvt(holder.getAdapterPosition() + 1, true)) + "乐句");
            } else if (item.getQuestion().getType().equals(QuestionResourceEnum.PLAYING_PITCH.getKey()) ||
                    item.getQuestion().getType().equals(QuestionResourceEnum.SINGING_PITCH.getKey())) {
                holder.tvIndex.setText("音高");
            } else if (item.getQuestion().getType().equals(QuestionResourceEnum.SINGING_FINGERING.getKey())) {
                holder.tvIndex.setText("第" + (new NumberUtil().cvt(holder.getAdapterPosition() + 1, true)) + "乐句");
            } else if (item.getQuestion().getType().equals(QuestionResourceEnum.SINGING_MELODY.getKey())) {
                holder.tvIndex.setText("第" + (new NumberUtil().cvt(holder.getAdapterPosition() + 1, true)) + "乐句");
            }
            // Only the full-performance and clause-playing types react to a tap. For any other
            // type neither branch runs, so the click does nothing.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey())
                            || item.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_LEFT.getKey())
                            || item.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_RIGHT.getKey())
                    ) {
                        // The loading dialog shown here is dismissed in onFinish and in onFail, so
                        // it closes whether the fetch succeeds or fails.
                        showLoadingDialog();
                        // getZipDir resolves the question's url to a local directory, taking this
                        // fragment as its second argument, and reports back through the listener.
                        // Progress and start events are ignored.
                        ZipFileManager.getInstance().getZipDir(item.getQuestion().getUrl(), StudentExeQuestionHistorySecondListFragment.this, new FileDownloanListener() {
                            @Override
                            public void onProgress(int progress) {

                            }

                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onFinish(String dir) {
                                dismissLoadingDialog();
                                FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(),
                                        StudentCheckQuestionDetailWholeSongFragment.newInstance(dir,
                                                SharePUtils.getInstence().getStringData(SPEnum.USER_ID, ""),
                                              paperId,   problemId, item.getQuestionId(), item.getTextContent()));
                            }

                            @Override
                            public void onFail(String message) {
                                dismissLoadingDialog();
                                // The failure message from the download manager is shown as a
                                // toast, and no screen is opened.
                                toast(message);
                            }
                        });
                    } else if (item.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING.getKey())||
                            item.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey())||
                            item.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey())) {
                        showLoadingDialog();
                        // Follows the same flow as the full-performance branch. Only the detail
                        // fragment opened on success differs.
                        ZipFileManager.getInstance().getZipDir(item.getQuestion().getUrl(), StudentExeQuestionHistorySecondListFragment.this, new FileDownloanListener() {
                            @Override
                            public void onProgress(int progress) {

                            }

                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onFinish(String dir) {
                                dismissLoadingDialog();
                                // Opens the clause-playing detail view with the same arguments, in
                                // the same order, as the whole-song branch.
                                FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(),
                                        StudentCheckQuestionDetailClausePlayingFragment.newInstance(dir,
                                                SharePUtils.getInstence().getStringData(SPEnum.USER_ID, ""),
                                                paperId,  problemId, item.getQuestionId(), item.getTextContent()));
                            }

                            @Override
                            public void onFail(String message) {
                                dismissLoadingDialog();
                                toast(message);
                            }
                        });
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count comes from data, which holds the entries copied by fetchData.
            return data.size();
        }
    }
}
