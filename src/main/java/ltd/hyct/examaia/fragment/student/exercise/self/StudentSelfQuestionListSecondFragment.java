/*
 * Lists the entries of one question group, handed over as a serialized StudentsSelfQuestionBean,
 * and opens the practice screen that matches each entry's type. onViewCreated reads the arguments,
 * fills the header from the group, copies the group's entries into data and attaches MyAdapter. On
 * a tap, most types first fetch the entry's zip resource through ZipFileManager and open their
 * practice fragment with the returned path; the pitch types open their fragment at once with the
 * entry alone. Every practice fragment is added over R.id.holder and put on the back stack.
 */
package ltd.hyct.examaia.fragment.student.exercise.self;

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
import ltd.hyct.examaia.moudle.StudentsSelfQuestionBean;
import ltd.hyct.examaia.moudle.result.student.ResultStudentSelfQuestionListBean;
import ltd.hyct.examaia.util.NumberUtil;
import ltd.hyct.examaia.util.common.DeviceUtil;
import ltd.hyct.examaia.weiget.ColorLinearLayout;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.hyct.examaia.weiget.RateIngView1;
import ltd.ityll.pianopre_school_education.R;

public class StudentSelfQuestionListSecondFragment extends BaseFragment {
    private ImageView ivBack;
    private TextView tvTitle;
    private ImageView ivType;
    private TextView tvType;
    private RecyclerView recycle;
    private String songId;
    private String edition;
    private String song;
    private String resourceType;
    private StudentsSelfQuestionBean bean;
    private MyAdapter adapter;
    private List<ResultStudentSelfQuestionListBean> data = new ArrayList<>();

    /**
     * Uses the same DATA1 to DATA4 keys as the first list plus the group under DATA5;
     * putSerializable requires StudentsSelfQuestionBean to be Serializable, and so must be what it
     * holds for the arguments to be saved.
     */
    public static StudentSelfQuestionListSecondFragment newInstance(String songId, String edition, String song, String resourceType, StudentsSelfQuestionBean bean) {
        Bundle bundle = new Bundle();
        bundle.putString("DATA1", songId);
        bundle.putString("DATA2", edition);
        bundle.putString("DATA3", song);
        bundle.putString("DATA4", resourceType);
        bundle.putSerializable("DATA5", bean);
        StudentSelfQuestionListSecondFragment fragment = new StudentSelfQuestionListSecondFragment();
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
        songId = getArguments().getString("DATA1");
        edition = getArguments().getString("DATA2");
        song = getArguments().getString("DATA3");
        resourceType = getArguments().getString("DATA4");
        bean = (StudentsSelfQuestionBean) getArguments().getSerializable("DATA5");
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        ivType = findViewById(R.id.iv_type);
        tvType = findViewById(R.id.tv_type);
        recycle = findViewById(R.id.recycle);
        // The title comes from the first entry's song field, not from the song argument, so the
        // group must hold at least one entry.
        tvTitle.setText(bean.getListBeans().get(0).getSong());
        // Label and icon both come from maps keyed by the group's resource enum key.
        tvType.setText(QuestionResourceEnum.getMapValueByKey(bean.getQuestionResourceEnum().getKey()));
        ivBack.setOnClickListener(view1 -> {
            // Pops the top back-stack entry, which is this fragment when it was opened from the
            // first list.
            getFragmentManager().popBackStack();
        });
        ivType.setImageResource(QuestionResourceImgEnumSecond.getMapValueByKey(bean.getQuestionResourceEnum().getKey()));
        // The entries go into this fragment's own list; the entry objects themselves are shared
        // with bean.
        data.addAll(bean.getListBeans());
        adapter = new MyAdapter();
        recycle.setAdapter(adapter);
        recycle.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        // Same 17dp gap below every row as in the first list.
        recycle.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, int itemPosition, @NonNull RecyclerView parent) {
                outRect.bottom = DeviceUtil.dip2px(getHostActivity(), 17);
            }
        });
    }

    private class MyAdapter extends RecyclerView.Adapter<VH> {
        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(getHostActivity()).inflate(R.layout.adapter_student_second_list, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // The entry's type key decides both the row label here and the screen opened on tap,
            // so the two if-chains must list the same types in the same groups.
            ResultStudentSelfQuestionListBean bean = data.get(holder.getAdapterPosition());
            if (bean.getType().equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey()) || bean.getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_LEFT.getKey()) || bean.getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_RIGHT.getKey())) {
                // Whole-piece types, plain, left and right hand, share one fixed label.
                holder.tvIndex.setText("乐曲");
            } else if (bean.getType().equals(QuestionResourceEnum.CLAUSE_PLAYING.getKey()) || bean.getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey()) || bean.getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey())) {
                // Phrase-playing types are numbered by row: the first row gets cvt(1, true), the
                // third cvt(3, true), so the number follows list order rather than any field of
                // the entry.
                holder.tvIndex.setText("第" + new NumberUtil().cvt(holder.getAdapterPosition() + 1, true) + "乐句");
            } else if (bean.getType().equals(QuestionResourceEnum.PLAYING_PITCH.getKey()) || bean.getType().equals(QuestionResourceEnum.SINGING_PITCH.getKey())) {
                // Both pitch types share one fixed label.
                holder.tvIndex.setText("音高");
            } else if (bean.getType().equals(QuestionResourceEnum.SINGING_FINGERING.getKey())) {
                holder.tvIndex.setText("第" + new NumberUtil().cvt(holder.getAdapterPosition() + 1, true) + "乐句");
            } else if (bean.getType().equals(QuestionResourceEnum.SINGING_MELODY.getKey())) {
                holder.tvIndex.setText("第" + new NumberUtil().cvt(holder.getAdapterPosition() + 1, true) + "乐句");
            }
            // A type matching none of the branches sets no label. The listener captures this
            // bind's entry, and each rebind replaces it with one for the new entry.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click sound plays before any download starts.
                    App.getINSTANCE().mSoundPool.play(App.click, 1, 1, 0, 0, 1);

                    if (bean.getType().equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey()) || bean.getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_LEFT.getKey()) || bean.getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_RIGHT.getKey())) {

                        // Whole-piece entries need their zip resource first; getZipDir gets the
                        // url and this fragment, and reports back through the listener with a
                        // local path or a failure message.
                        ZipFileManager.getInstance().getZipDir(bean.getUrl(), StudentSelfQuestionListSecondFragment.this, new FileDownloanListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onFinish(String path) {
                                // The download can finish after this fragment has left; without
                                // this check getFragmentManager would return null and the
                                // transaction below would fail.
                                if (!isAdded()) return;
                                // The practice fragment receives the unpacked path and the entry.
                                StudentSelfPlayingWholeSongFragment fragment = StudentSelfPlayingWholeSongFragment.newInstance(path, bean);
                                getFragmentManager().beginTransaction().add(R.id.holder, fragment, fragment.getClass().getSimpleName()).addToBackStack(fragment.getClass().getSimpleName()).commit();
                            }

                            @Override
                            public void onProgress(int progress) {

                            }

                            @Override
                            public void onFail(String info) {
                                // A failure only shows the message; the user stays on this list
                                // and can tap again.
                                toast(info);
                            }
                        });
                    } else if (bean.getType().equals(QuestionResourceEnum.CLAUSE_PLAYING.getKey()) || bean.getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey()) || bean.getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey())) {
                        // Phrase-playing entries follow the same download-then-open path, ending
                        // in the clause playing screen.
                        ZipFileManager.getInstance().getZipDir(bean.getUrl(), StudentSelfQuestionListSecondFragment.this, new FileDownloanListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onFinish(String path) {
                                if (!isAdded()) return;
                                StudentSelfClausePlayingFragment fragment = StudentSelfClausePlayingFragment.newInstance(path, bean);
                                getFragmentManager().beginTransaction().add(R.id.holder, fragment, fragment.getClass().getSimpleName()).addToBackStack(fragment.getClass().getSimpleName()).commit();
                            }

                            @Override
                            public void onProgress(int progress) {

                            }

                            @Override
                            public void onFail(String info) {
                                toast(info);
                            }
                        });
                    } else if (bean.getType().equals(QuestionResourceEnum.PLAYING_PITCH.getKey()) || bean.getType().equals(QuestionResourceEnum.SINGING_PITCH.getKey())) {
                        // Pitch entries skip the download and pass only the entry to their screen.
                        StudentSelfPlayingPitchFragment fragment = StudentSelfPlayingPitchFragment.newInstance(bean);
                        getFragmentManager().beginTransaction().add(R.id.holder, fragment, fragment.getClass().getSimpleName()).addToBackStack(fragment.getClass().getSimpleName()).commit();
                    } else if (bean.getType().equals(QuestionResourceEnum.SINGING_FINGERING.getKey())) {
                        // Fingering entries go through the same download step and isAdded check
                        // before opening their screen.
                        ZipFileManager.getInstance().getZipDir(bean.getUrl(), StudentSelfQuestionListSecondFragment.this, new FileDownloanListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onFinish(String path) {
                                if (!isAdded()) return;
                                StudentSelfSingingFingerFragment fragment = StudentSelfSingingFingerFragment.newInstance(path, bean);
                                getFragmentManager().beginTransaction().add(R.id.holder, fragment, fragment.getClass().getSimpleName()).addToBackStack(fragment.getClass().getSimpleName()).commit();
                            }

                            @Override
                            public void onProgress(int progress) {
                            }

                            @Override
                            public void onFail(String info) {
                                toast(info);
                            }
                        });
                    } else if (bean.getType().equals(QuestionResourceEnum.SINGING_MELODY.getKey())) {
                        // Melody entries use the same download step as the other non-pitch types.
                        ZipFileManager.getInstance().getZipDir(bean.getUrl(), StudentSelfQuestionListSecondFragment.this, new FileDownloanListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onFinish(String path) {
                                if (!isAdded()) return;
                                StudentSelfSingingMelodyFragment fragment = StudentSelfSingingMelodyFragment.newInstance(path, bean);
                                getFragmentManager().beginTransaction().add(R.id.holder, fragment, fragment.getClass().getSimpleName()).addToBackStack(fragment.getClass().getSimpleName()).commit();
                            }

                            @Override
                            public void onProgress(int progress) {
                            }

                            @Override
                            public void onFail(String info) {
                                toast(info);
                            }
                        });
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // One row per entry of the group.
            return data.size();
        }
    }

    private static class VH extends RecyclerView.ViewHolder {
        private ColorLinearLayout llTimes;
        private TextView tvIndex;
        private RateIngView1 rate;
        private ColorLinearLayout times;
        private TextView tvDone;
        private TextView tvAll;
        private ColorTextView tvUndo;

        public VH(@NonNull View itemView) {
            super(itemView);
            llTimes = itemView.findViewById(R.id.ll_times);
            tvIndex = itemView.findViewById(R.id.tv_index);
            rate = itemView.findViewById(R.id.rate);
            times = itemView.findViewById(R.id.times);
            tvDone = itemView.findViewById(R.id.tv_done);
            tvAll = itemView.findViewById(R.id.tv_all);
            tvUndo = itemView.findViewById(R.id.tv_undo);
            // Every row hides the counts, rating and times views when created, so this list shows
            // only the label; INVISIBLE keeps their space in the layout.
            tvAll.setVisibility(View.INVISIBLE);
            tvDone.setVisibility(View.INVISIBLE);
            tvUndo.setVisibility(View.INVISIBLE);
            rate.setVisibility(View.INVISIBLE);
            times.setVisibility(View.INVISIBLE);
        }
    }


}
