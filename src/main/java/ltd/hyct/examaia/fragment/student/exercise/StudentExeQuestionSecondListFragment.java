/*
 * Shows one group of practice questions, passed in as a serialized bean, as a list in which
 * finished rows and rows after an unfinished one are dimmed and ignore taps. Tapping an open row
 * plays a click sound and, by question type, either fetches the question's zip through
 * ZipFileManager and opens a player with the unpacked path, or opens the pitch player at once;
 * each player is added over this list on the holder container and on the back stack. Players
 * report results through changeData, which updates the matching rows, removes this list once all
 * rows are done, and forwards the result to the parent.
 */
package ltd.hyct.examaia.fragment.student.exercise;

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

import ltd.hyct.examaia.App;
import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.enums.QuestionResourceEnum;
import ltd.hyct.examaia.enums.QuestionResourceImgEnumSecond;
import ltd.hyct.examaia.file.FileDownloanListener;
import ltd.hyct.examaia.file.ZipFileManager;
import ltd.hyct.examaia.fragment.student.exercise.play.StudentClausePlayingFragment;
import ltd.hyct.examaia.fragment.student.exercise.play.StudentPlayingPitchFragment;
import ltd.hyct.examaia.fragment.student.exercise.play.StudentPlayingWholeSongFragment;
import ltd.hyct.examaia.fragment.student.exercise.play.StudentSingingFingerFragment;
import ltd.hyct.examaia.fragment.student.exercise.play.StudentSingingMelodyFragment;
import ltd.hyct.examaia.moudle.StudentsExeQuestionBean;
import ltd.hyct.examaia.moudle.result.student.ResultStudentQuestionListBean;
import ltd.hyct.examaia.util.NumberUtil;
import ltd.hyct.examaia.util.common.DeviceUtil;
import ltd.hyct.examaia.weiget.ColorLinearLayout;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.hyct.examaia.weiget.RateIngView1;
import ltd.ityll.pianopre_school_education.R;

/**
 * 二级练习列表（所有exe列表的父控制器）
 */
public class StudentExeQuestionSecondListFragment extends BaseFragment implements DataChangeAble {
    private ImageView ivBack;
    private TextView tvTitle;
    private ImageView ivType;
    private TextView tvType;
    private RecyclerView recycle;
    private MyAdapter adapter;
    /**
     * Backing list for the adapter, filled once from bean in fetchData and updated in place by
     * changeData; its rows are the same item objects handed to the player fragments.
     */
    private List<ResultStudentQuestionListBean> data = new ArrayList<>();
    /**
     * Receiver of forwarded results; changeData calls it unconditionally, so it must be set
     * through setParentFragment before any player reports back.
     */
    private DataChangeAble listFragment;

    private String paperId;
    private String problemId;
    private String title;
    private int totalDay;
    /**
     * Question group from the arguments; its list must hold at least one entry, since the title
     * reads the first one.
     */
    private StudentsExeQuestionBean bean;

    /**
     * Packs the arguments under keys DATA1 to DATA5, which onViewCreated reads back, so the
     * fragment has to be built here rather than with the plain constructor; the bean travels as a
     * Serializable.
     */
    public static StudentExeQuestionSecondListFragment newInstance(String paperId,String problemId, String title, int totalDay, StudentsExeQuestionBean bean) {
        Bundle bundle = new Bundle();
        bundle.putString("DATA1", paperId);
        bundle.putString("DATA2", problemId);
        bundle.putString("DATA3", title);
        bundle.putInt("DATA4", totalDay);
        bundle.putSerializable("DATA5", bean);
        StudentExeQuestionSecondListFragment fragment = new StudentExeQuestionSecondListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_student_practise_list;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        paperId = getArguments().getString("DATA1");
        problemId = getArguments().getString("DATA2");
        title = getArguments().getString("DATA3");
        totalDay = getArguments().getInt("DATA4");
        bean = (StudentsExeQuestionBean) getArguments().getSerializable("DATA5");
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        ivType = findViewById(R.id.iv_type);
        tvType = findViewById(R.id.tv_type);
        recycle = findViewById(R.id.recycle);
        // Titles the screen with the song of the first question, so an empty question list throws
        // here.
        tvTitle.setText(bean.getListBeans().get(0).getQuestion().getSong());
        // The type label and the type icon both come from lookups keyed by the group's question
        // resource key.
        tvType.setText(QuestionResourceEnum.getMapValueByKey(bean.getQuestionResourceEnum().getKey()));
        ivBack.setOnClickListener(view1 -> {
            // Back pops the top entry of the back stack of the manager that holds this fragment.
            getFragmentManager().popBackStack();
        });
        ivType.setImageResource(QuestionResourceImgEnumSecond.getMapValueByKey(bean.getQuestionResourceEnum().getKey()));
        adapter = new MyAdapter();
        recycle.setAdapter(adapter);
        recycle.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        // Adds 17dp, converted to pixels by DeviceUtil.dip2px, under every row including the last
        // one.
        recycle.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, int itemPosition, @NonNull RecyclerView parent) {
                outRect.bottom = DeviceUtil.dip2px(getHostActivity(), 17f);
            }
        });
        fetchData();
    }

    private void fetchData() {
        data.addAll(bean.getListBeans());
        adapter.notifyDataSetChanged();
        // Example: with completed/times of 3/3, 1/3 and 0/3, findFirstOne returns 1, so the list
        // scrolls to the second row.
        recycle.smoothScrollToPosition(findFirstOne());
    }

    /**
     * Binds each question to a row: decides whether the row is locked, shows score and progress,
     * and routes taps to the player for the question type.
     */
    private class MyAdapter extends RecyclerView.Adapter<VH> {
        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(getHostActivity()).inflate(R.layout.adapter_student_second_list, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // Reads the item at the holder's adapter position; the lock rule below also looks at
            // the item before it.
            final ResultStudentQuestionListBean item = data.get(holder.getAdapterPosition());
            // Lock rule, stored in item.alpha: a row is open only if it is not done and it is
            // either the first row or the row before it is done; done rows and rows after an
            // unfinished row are locked. Example: done, done, not done, not done gives locked,
            // locked, open, locked.
            if (holder.getAdapterPosition() == 0) {
                if (item.done()) {
                    item.alpha = true;
                } else {
                    item.alpha = false;
                }
            } else {
                if (data.get(holder.getAdapterPosition() - 1).done()) {
                    if (item.done()) {
                        item.alpha = true;
                    } else {
                        item.alpha = false;
                    }
                } else {
                    item.alpha = true;
                }
            }
            // Locked rows are drawn at half opacity.
            holder.itemView.setAlpha(item.alpha ? 0.5f : 1.0f);
            // The rating shows only for a positive best score; INVISIBLE keeps the rating's space
            // in the layout.
            if (item.getMaxAnswerScore() > 0) {
                holder.rate.setVisibility(View.VISIBLE);
                holder.rate.setScore(item.getMaxAnswerScore());
            } else {
                holder.rate.setVisibility(View.INVISIBLE);
            }
            // Row label by type: whole-piece types get a fixed piece label, the pitch types a
            // fixed pitch label, and clause, fingering and melody types an ordinal built from the
            // 1-based position through NumberUtil.cvt. Example: the third row passes 3.
            if (item.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey())
                    || item.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_LEFT.getKey())
                    || item.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_RIGHT.getKey())) {
                holder.tvIndex.setText("乐曲");
            } else if (item.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING.getKey())
                    || item.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey())
                    || item.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey())) {
                holder.tvIndex.setText("第" + new NumberUtil().cvt(holder.getAdapterPosition() + 1, true) + "乐句");
            } else if (item.getQuestion().getType().equals(QuestionResourceEnum.PLAYING_PITCH.getKey())
                    || item.getQuestion().getType().equals(QuestionResourceEnum.SINGING_PITCH.getKey())) {
                holder.tvIndex.setText("音高");
            } else if (item.getQuestion().getType().equals(QuestionResourceEnum.SINGING_FINGERING.getKey())) {
                holder.tvIndex.setText("第" + new NumberUtil().cvt(holder.getAdapterPosition() + 1, true) + "乐句");
            } else if (item.getQuestion().getType().equals(QuestionResourceEnum.SINGING_MELODY.getKey())) {
                holder.tvIndex.setText("第" + new NumberUtil().cvt(holder.getAdapterPosition() + 1, true) + "乐句");
            }
            // Progress shows the completed count and the required times, the latter with a count
            // suffix.
            holder.tvDone.setText(item.getCompletedNum() + "");
            holder.tvAll.setText(item.getTimes() + "遍");
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Locked rows return before the click sound plays, so tapping them has no
                    // effect.
                    if (item.alpha) {
                        return;
                    }
                    // 播放点击声音
                    App.getINSTANCE().mSoundPool.play(App.click, 1, 1, 0, 0, 1);
                    // Whole-piece, clause, fingering and melody questions need their zip resource
                    // first; getZipDir takes the question URL and this fragment, and passes the
                    // unpacked directory path to onFinish.
                    if (item.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey())
                            || item.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_LEFT.getKey())
                            || item.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_RIGHT.getKey())) {

                        ZipFileManager.getInstance().getZipDir(item.getQuestion().getUrl(), StudentExeQuestionSecondListFragment.this,new FileDownloanListener() {
                            @Override
                            public void onStart() {}

                            @Override
                            public void onProgress(int current) {}

                            @Override
                            public void onFinish(String path) {
                                // The download can end after this fragment has left its activity;
                                // without this check getFragmentManager could return null and the
                                // transaction would fail.
                                if (!isAdded()) return;
                                StudentPlayingWholeSongFragment fragment = StudentPlayingWholeSongFragment.newInstance(path,item,problemId);
                                fragment.setParentFragment(StudentExeQuestionSecondListFragment.this);
                                // add rather than replace keeps this list's view alive under the
                                // player; the back stack entry named after the player class lets
                                // back remove it.
                                getFragmentManager().beginTransaction()
                                        .add(R.id.holder,fragment,fragment.getClass().getSimpleName())
                                        .addToBackStack(fragment.getClass().getSimpleName())
                                        .commit();
                            }

                            @Override
                            public void onFail(String msg) {
                                // A failed download or unpack only shows the message; no player
                                // opens and the row stays as it was.
                                toast(msg);
                            }
                        });

                    } else if (item.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING.getKey())
                            || item.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey())
                            || item.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey())) {

                        ZipFileManager.getInstance().getZipDir(item.getQuestion().getUrl(), StudentExeQuestionSecondListFragment.this,new FileDownloanListener() {
                            @Override
                            public void onStart() {}

                            @Override
                            public void onProgress(int current) {}

                            @Override
                            public void onFinish(String path) {
                                if (!isAdded()) return;
                                StudentClausePlayingFragment fragment = StudentClausePlayingFragment.newInstance(path,item,problemId);
                                fragment.setParentFragment(StudentExeQuestionSecondListFragment.this);
                                getFragmentManager().beginTransaction()
                                        .add(R.id.holder,fragment,fragment.getClass().getSimpleName())
                                        .addToBackStack(fragment.getClass().getSimpleName())
                                        .commit();
                            }

                            @Override
                            public void onFail(String msg) {
                                toast(msg);
                            }
                        });


                    } else if (item.getQuestion().getType().equals(QuestionResourceEnum.PLAYING_PITCH.getKey())
                            || item.getQuestion().getType().equals(QuestionResourceEnum.SINGING_PITCH.getKey())) {
                        // Pitch questions open at once without a download; this is the only player
                        // that also receives totalDay, passed as a string.
                        StudentPlayingPitchFragment fragment = StudentPlayingPitchFragment.newInstance(item,problemId,totalDay+"");
                        fragment.setParentFragment(StudentExeQuestionSecondListFragment.this);
                        getFragmentManager().beginTransaction()
                                .add(R.id.holder,fragment,fragment.getClass().getSimpleName())
                                .addToBackStack(fragment.getClass().getSimpleName())
                                .commit();

                    }
                    else if (item.getQuestion().getType().equals(QuestionResourceEnum.SINGING_FINGERING.getKey()))
                    {
                        ZipFileManager.getInstance().getZipDir(item.getQuestion().getUrl(), StudentExeQuestionSecondListFragment.this,new FileDownloanListener() {
                            @Override
                            public void onStart() {}

                            @Override
                            public void onProgress(int current) {}

                            @Override
                            public void onFinish(String path) {
                                if (!isAdded()) return;
                                StudentSingingFingerFragment fragment = StudentSingingFingerFragment.newInstance(path,item,problemId);
                                fragment.setParentFragment(StudentExeQuestionSecondListFragment.this);
                                getFragmentManager().beginTransaction()
                                        .add(R.id.holder,fragment,fragment.getClass().getSimpleName())
                                        .addToBackStack(fragment.getClass().getSimpleName())
                                        .commit();
                            }

                            @Override
                            public void onFail(String msg) {
                                toast(msg);
                            }
                        });


                    }
                    else if (item.getQuestion().getType().equals(QuestionResourceEnum.SINGING_MELODY.getKey()))
                    {
                        ZipFileManager.getInstance().getZipDir(item.getQuestion().getUrl(), StudentExeQuestionSecondListFragment.this,new FileDownloanListener() {
                            @Override
                            public void onStart() {}

                            @Override
                            public void onProgress(int current) {}

                            @Override
                            public void onFinish(String path) {
                                if (!isAdded()) return;
                                StudentSingingMelodyFragment fragment = StudentSingingMelodyFragment.newInstance(path,item,problemId);
                                fragment.setParentFragment(StudentExeQuestionSecondListFragment.this);
                                getFragmentManager().beginTransaction()
                                        .add(R.id.holder,fragment,fragment.getClass().getSimpleName())
                                        .addToBackStack(fragment.getClass().getSimpleName())
                                        .commit();
                            }

                            @Override
                            public void onFail(String msg) {
                                toast(msg);
                            }
                        });


                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    /**
     * Holds the row's views, looked up once when the row is inflated.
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

    /**
     * Sets the receiver that changeData forwards results to.
     */
    public void setParentFragment(DataChangeAble listFragment) {
        this.listFragment = listFragment;
    }

    /**
     * Index of the first row whose completed count is below its required times, or 0 when every
     * row has reached it or the list is empty; this count rule is separate from done(), which the
     * lock rule uses.
     */
    private int findFirstOne() {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getCompletedNum() < data.get(i).getTimes()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Called by a player with its updated result; returns whatever the parent's changeData
     * returns.
     */
    @Override
    public boolean changeData(ResultStudentQuestionListBean bean) {
        for (int i = 0; i < data.size(); i++) {
            ResultStudentQuestionListBean bean1 = data.get(i);
            // Matches by question id, so every row sharing the id gets the new best score and
            // completed count; no other field is copied.
            if (bean1.getQuestionId().equals(bean.getQuestionId())) {
                bean1.setMaxAnswerScore(bean.getMaxAnswerScore());
                bean1.setCompletedNum(bean.getCompletedNum());
            }
        }
        adapter.notifyDataSetChanged();
        recycle.smoothScrollToPosition(findFirstOne());
        // done starts true and is ANDed over every row, so it is also true for an empty list.
        boolean done = true;
        for (int i = 0; i < data.size(); i++) {
            done &= data.get(i).done();
        }
        if (done) {
            // The removal is posted to the view's message queue, so it runs after this method and
            // the forwarding call below have returned; it is not added to the back stack, so back
            // cannot restore this list.
            ivBack.post(new Runnable() {
                @Override
                public void run() {
                    getFragmentManager().beginTransaction().remove(StudentExeQuestionSecondListFragment.this).commit();
                }
            });
        }
        // Forwards even when this list is about to be removed, so the parent list also learns of
        // the new result.
        return listFragment.changeData(bean);
    }
}
