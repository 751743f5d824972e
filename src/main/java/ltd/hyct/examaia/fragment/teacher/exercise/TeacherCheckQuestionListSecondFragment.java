/*
 * Shows a teacher one student's results for each question of a single paper and problem, as a list
 * under a header with the question type's name and icon. A factory packs the ids, the type key and
 * a serializable list of question beans into the arguments, and onViewCreated unpacks them into
 * fields that the adapter and the event handler share. The adapter splits rows into not-started
 * and started holders by completed count and labels each row from its question type. For
 * full-piece and phrase-playing types, a tap downloads a zip and opens the detail screen in a new
 * activity. An EventBus event for the same paper and problem rewrites a question's text content in
 * the shared list, and the detail screen later receives that text.
 */
package ltd.hyct.examaia.fragment.teacher.exercise;

import android.graphics.Color;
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

import java.util.ArrayList;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.enums.QuestionResourceEnum;
import ltd.hyct.examaia.file.FileDownloanListener;
import ltd.hyct.examaia.file.ZipFileManager;
import ltd.hyct.examaia.moudle.event.TeacherQuestionDetailAddContentEvent;
import ltd.hyct.examaia.moudle.result.student.ResultStudentQuestionListBean;
import ltd.hyct.examaia.util.NumberUtil;
import ltd.hyct.examaia.util.common.DeviceUtil;
import ltd.hyct.examaia.weiget.ColorLinearLayout;
import ltd.ityll.pianopre_school_education.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TeacherCheckQuestionListSecondFragment extends BaseFragment {

    private MyAdapter adapter;
    /**
     * Starts empty, but getParam replaces it with the list from the arguments, so the adapter and
     * the event handler work on that list. A missing key makes getSerializable return null.
     */
    private ArrayList<ResultStudentQuestionListBean> data = new ArrayList<>();
    private String title;
    /**
     * Passed on to the detail screen when a row is tapped; paperId and problemId also decide which
     * events are applied.
     */
    String paperId, problemId, studentId;
    /**
     * Question type key that picks the header name and icon; onViewCreated calls equals on it, so
     * it must be non-null.
     */
    private String type;

    /**
     * Every value goes into the arguments Bundle, which the framework restores with the fragment;
     * getParam reads the same keys back, so renaming a key here means renaming it there too. The
     * question list is stored as Serializable, so the beans must be serializable for it to be
     * saved.
     */
    public static TeacherCheckQuestionListSecondFragment newInstance(String title,
                                                                     String paperId, String problemId,
                                                                     String studentId, String type,
                                                                     ArrayList<ResultStudentQuestionListBean> questionList) {

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("paperId", paperId);
        args.putString("problemId", problemId);
        args.putString("studentId", studentId);
        args.putString("type", type);
        args.putSerializable("questionList", questionList);
        TeacherCheckQuestionListSecondFragment fragment = new TeacherCheckQuestionListSecondFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must run before anything reads these fields, which is why onViewCreated calls it first; a
     * missing string key comes back as null.
     */
    private void getParam() {
        title = getArguments().getString("title");
        paperId = getArguments().getString("paperId");
        problemId = getArguments().getString("problemId");
        studentId = getArguments().getString("studentId");
        type = getArguments().getString("type");
        data = (ArrayList<ResultStudentQuestionListBean>) getArguments().getSerializable("questionList");
    }

    /**
     * Runs on the main thread, the same thread the adapter reads data on. An event is applied only
     * when both its paper id and problem id match. Every bean carrying the event's question id
     * then gets the new text, so duplicates are all updated. Rows never display the text, but the
     * click handler reads bean.getTextContent() at tap time, so the next detail screen opened
     * receives the updated text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainThreadEvent(TeacherQuestionDetailAddContentEvent event) {
        // Any exception, such as a null id in the event or in a bean, ends the update silently;
        // beans already visited keep their new text.
        try {
            if (event.getPaperId().equals(paperId) && event.getProblemId().equals(problemId)) {
                for (int i=0;i<data.size();i++) {
                    if (data.get(i).getQuestionId().equals(event.getQuestionId())) {
                        data.get(i).setTextContent(event.getTxtContent());
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views and the adapter below read title, type and data, so the arguments must be
        // unpacked first.
        getParam();

        ImageView ivBack = findViewById(R.id.iv_back);
        TextView tvTitle = findViewById(R.id.tv_title);

        RecyclerView recyclerView = findViewById(R.id.rv_fragment_teacher_check_question_list_second);

        tvTitle.setText(title);

        // Back closes the whole host activity, not just this fragment.
        ivBack.setOnClickListener(v -> getHostActivity().finish());

        adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        // Each item gets 15dp below and 5dp above (converted through DeviceUtil.dip2px), so
        // neighbouring items sit 20dp apart and the first item sits 5dp from the top.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, int itemPosition, @NonNull RecyclerView parent) {
                outRect.bottom = DeviceUtil.dip2px(getHostActivity(), 15.0F);
                outRect.top = DeviceUtil.dip2px(getHostActivity(), 5.0F);
            }
        });

        ImageView typeImage = findViewById(R.id.iv_fragment_teacher_check_question_list_second_type);
        TextView typeName = findViewById(R.id.tv_fragment_teacher_check_question_list_second_type);
        // The header label comes from the type's mapped name. The icon is chosen from eight type
        // keys below; any other type leaves the image view as the layout set it.
        typeName.setText(QuestionResourceEnum.getMapValueByKey(type));
        if (type.equals(QuestionResourceEnum.SINGING_PITCH.getKey())) {
            typeImage.setImageResource(R.mipmap.ic_changyingao1);
        } else if (type.equals(QuestionResourceEnum.SINGING_FINGERING.getKey())) {
            typeImage.setImageResource(R.mipmap.ic_changzhifa1);
        } else if (type.equals(QuestionResourceEnum.PLAYING_PITCH.getKey())) {
            typeImage.setImageResource(R.mipmap.ic_tanyinggao1);
        } else if (type.equals(QuestionResourceEnum.SINGING_MELODY.getKey())) {
            typeImage.setImageResource(R.mipmap.ic_changxuanlv1);
        } else if (type.equals(QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey())) {
            typeImage.setImageResource(R.mipmap.ic_fanju_zuoshou1);
        } else if (type.equals(QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey())) {
            typeImage.setImageResource(R.mipmap.ic_fenju_youshou1);
        } else if (type.equals(QuestionResourceEnum.CLAUSE_PLAYING.getKey())) {
            typeImage.setImageResource(R.mipmap.ic_fenjuyanzou1);
        } else if (type.equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey())) {
            typeImage.setImageResource(R.mipmap.ic_quanqu1);
        }


    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_teacher_check_question_list_second;
    }

    //已完成
    private static class VHolderDone extends RecyclerView.ViewHolder {

        RelativeLayout rl_item_fragment_teacher_check_question_list_second;
        TextView tv_item_fragment_teacher_check_question_list_second_index;
        TextView tv_item_fragment_teacher_check_question_list_second_score;
        ColorLinearLayout cll_item_fragment_teacher_check_question_list_second_done;
        TextView tv_item_teacher_check_question_list_second_done;
        TextView tv_item_teacher_check_question_list_second_all;
        TextView ctv_item_fragment_teacher_check_question_list_second;

        /**
         * Both holders find the same ids because both inflate the same item layout; only the
         * holder class tells onBindViewHolder which state to draw.
         */
        VHolderDone(@NonNull View itemView) {
            super(itemView);
            rl_item_fragment_teacher_check_question_list_second = itemView.findViewById(R.id.rl_item_fragment_teacher_check_question_list_second);
            tv_item_fragment_teacher_check_question_list_second_index = itemView.findViewById(R.id.tv_item_fragment_teacher_check_question_list_second_index);
            tv_item_fragment_teacher_check_question_list_second_score = itemView.findViewById(R.id.tv_item_fragment_teacher_check_question_list_second_score);
            cll_item_fragment_teacher_check_question_list_second_done = itemView.findViewById(R.id.cll_item_fragment_teacher_check_question_list_second_done);
            tv_item_teacher_check_question_list_second_done = itemView.findViewById(R.id.tv_item_teacher_check_question_list_second_done);
            tv_item_teacher_check_question_list_second_all = itemView.findViewById(R.id.tv_item_teacher_check_question_list_second_all);
            ctv_item_fragment_teacher_check_question_list_second = itemView.findViewById(R.id.ctv_item_fragment_teacher_check_question_list_second);
        }
    }

    //未完成
    private static class VHolderUndone extends RecyclerView.ViewHolder {

        RelativeLayout rl_item_fragment_teacher_check_question_list_second;
        TextView tv_item_fragment_teacher_check_question_list_second_index;
        TextView tv_item_fragment_teacher_check_question_list_second_score;
        ColorLinearLayout cll_item_fragment_teacher_check_question_list_second_done;
        TextView tv_item_teacher_check_question_list_second_done;
        TextView tv_item_teacher_check_question_list_second_all;
        TextView ctv_item_fragment_teacher_check_question_list_second;

        /**
         * Same fields as VHolderDone; it is a separate class so that the instanceof checks in
         * onBindViewHolder pick the not-started drawing.
         */
        VHolderUndone(@NonNull View itemView) {
            super(itemView);
            rl_item_fragment_teacher_check_question_list_second = itemView.findViewById(R.id.rl_item_fragment_teacher_check_question_list_second);
            tv_item_fragment_teacher_check_question_list_second_index = itemView.findViewById(R.id.tv_item_fragment_teacher_check_question_list_second_index);
            tv_item_fragment_teacher_check_question_list_second_score = itemView.findViewById(R.id.tv_item_fragment_teacher_check_question_list_second_score);
            cll_item_fragment_teacher_check_question_list_second_done = itemView.findViewById(R.id.cll_item_fragment_teacher_check_question_list_second_done);
            tv_item_teacher_check_question_list_second_done = itemView.findViewById(R.id.tv_item_teacher_check_question_list_second_done);
            tv_item_teacher_check_question_list_second_all = itemView.findViewById(R.id.tv_item_teacher_check_question_list_second_all);
            ctv_item_fragment_teacher_check_question_list_second = itemView.findViewById(R.id.ctv_item_fragment_teacher_check_question_list_second);
        }
    }

    /**
     * Raw-typed adapter over the fragment's data field. It keeps no copy, so counting and binding
     * always use the list as it is now.
     */
    class MyAdapter extends RecyclerView.Adapter {

        private MyAdapter() {}

        @Override
        public int getItemViewType(int position) {

            // A completed count of zero or less gives type 0 (not started), and any positive count
            // gives 1. Example: 0 maps to 0, 3 maps to 1.
            if(data.get(position).getCompletedNum() <= 0){
                //未完成
                return 0;
            }else {
                //已完成
                return 1;
            }


        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            //已完成
            if (1 == viewType) {
                // Both types inflate the same layout with attachToRoot false, as RecyclerView
                // requires; the holder class is what carries the state.
                return new VHolderDone(LayoutInflater.from(getHostActivity())
                        .inflate(R.layout.item_fragment_teacher_check_question_list_second, parent, false));
            }

            //未完成
            return new VHolderUndone(LayoutInflater.from(getHostActivity())
                    .inflate(R.layout.item_fragment_teacher_check_question_list_second, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            try {

                ResultStudentQuestionListBean bean = data.get(holder.getAdapterPosition());

                if (holder instanceof VHolderUndone) {

                    // Phrase-based types (full left and right, clause left, right and both,
                    // singing melody, singing fingering) label the row as phrase N. N is
                    // NumberUtil.cvt(position + 1, true), so the first row passes 1. The two pitch
                    // types show a fixed pitch label, full performance shows a fixed piece label,
                    // and any other type shows only the converted number.
                    if (bean.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_LEFT.getKey())
                            || bean.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_RIGHT.getKey())
                            || bean.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey())
                            || bean.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey())
                            || bean.getQuestion().getType().equals(QuestionResourceEnum.SINGING_MELODY.getKey())
                            || bean.getQuestion().getType().equals(QuestionResourceEnum.SINGING_FINGERING.getKey())
                            || bean.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING.getKey())) {
                        ((VHolderUndone) holder).tv_item_fragment_teacher_check_question_list_second_index
                                .setText("第" + new NumberUtil().cvt(position + 1, true) + "乐句");
                    } else if (bean.getQuestion().getType().equals(QuestionResourceEnum.SINGING_PITCH.getKey())
                            || bean.getQuestion().getType().equals(QuestionResourceEnum.PLAYING_PITCH.getKey())) {
                        ((VHolderUndone) holder).tv_item_fragment_teacher_check_question_list_second_index
                                .setText("音高");
                    } else if (bean.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey())) {
                        ((VHolderUndone) holder).tv_item_fragment_teacher_check_question_list_second_index
                                .setText("乐曲");
                    } else {
                        ((VHolderUndone) holder).tv_item_fragment_teacher_check_question_list_second_index
                                .setText(new NumberUtil().cvt(position + 1, true));
                    }


                    ((VHolderUndone) holder).ctv_item_fragment_teacher_check_question_list_second.setVisibility(View.VISIBLE);
                    ((VHolderUndone) holder).tv_item_fragment_teacher_check_question_list_second_score.setVisibility(View.INVISIBLE);
                    ((VHolderUndone) holder).cll_item_fragment_teacher_check_question_list_second_done.setVisibility(View.INVISIBLE);

                    ((VHolderUndone) holder).rl_item_fragment_teacher_check_question_list_second.setOnClickListener(v -> {
                        // A not-started row opens nothing; a tap only shows a not-completed toast.
                        // Its status text is visible, while the score and count are INVISIBLE,
                        // which keeps their layout space.
                        toast("没有完成哦");
                    });

                } else if (holder instanceof VHolderDone) {

                    // Same labelling rules as the not-started branch; a change to one has to be
                    // repeated in the other.
                    if (bean.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_LEFT.getKey())
                            || bean.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_RIGHT.getKey())
                            || bean.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey())
                            || bean.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey())
                            || bean.getQuestion().getType().equals(QuestionResourceEnum.SINGING_MELODY.getKey())
                            || bean.getQuestion().getType().equals(QuestionResourceEnum.SINGING_FINGERING.getKey())
                            || bean.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING.getKey())) {
                        ((VHolderDone) holder).tv_item_fragment_teacher_check_question_list_second_index
                                .setText("第" + new NumberUtil().cvt(position + 1, true) + "乐句");
                    } else if (bean.getQuestion().getType().equals(QuestionResourceEnum.SINGING_PITCH.getKey())
                            || bean.getQuestion().getType().equals(QuestionResourceEnum.PLAYING_PITCH.getKey())) {
                        ((VHolderDone) holder).tv_item_fragment_teacher_check_question_list_second_index
                                .setText("音高");
                    } else if (bean.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey())) {
                        ((VHolderDone) holder).tv_item_fragment_teacher_check_question_list_second_index
                                .setText("乐曲");
                    } else {
                        ((VHolderDone) holder).tv_item_fragment_teacher_check_question_list_second_index
                                .setText(new NumberUtil().cvt(position + 1, true));
                    }

                    ((VHolderDone) holder).ctv_item_fragment_teacher_check_question_list_second.setVisibility(View.INVISIBLE);
                    ((VHolderDone) holder).tv_item_fragment_teacher_check_question_list_second_score.setVisibility(View.VISIBLE);
                    ((VHolderDone) holder).cll_item_fragment_teacher_check_question_list_second_done.setVisibility(View.VISIBLE);
                    ((VHolderDone) holder).tv_item_teacher_check_question_list_second_done.setText("" + bean.getCompletedNum());
                    ((VHolderDone) holder).tv_item_teacher_check_question_list_second_all.setText("/" + bean.getTimes() + "遍");

                    // The count reads as completed followed by "/times". A count below the
                    // required times draws in the first colour, otherwise in the second. Example:
                    // 3 of 5 takes the first; 5 of 5 or 6 of 5 takes the second.
                    if (bean.getCompletedNum() < bean.getTimes()) {
                        ((VHolderDone) holder).tv_item_teacher_check_question_list_second_done.setTextColor(Color.parseColor("#FF4400"));
                    } else {
                        ((VHolderDone) holder).tv_item_teacher_check_question_list_second_done.setTextColor(Color.parseColor("#086C96"));
                    }

                    ((VHolderDone) holder).tv_item_fragment_teacher_check_question_list_second_score.setText(bean.getMaxAnswerScore() + "分");

                    ((VHolderDone) holder).rl_item_fragment_teacher_check_question_list_second.setOnClickListener(v -> {

                        //如果是全曲
                        if (bean.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey()) || bean.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_LEFT.getKey())
                                || bean.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_RIGHT.getKey())) {
                            // Full-piece types (whole, left, right) fetch the question's zip
                            // through ZipFileManager, passing this fragment, behind a loading
                            // dialog that both onFinish and onFail dismiss.
                            showLoadingDialog();
                            ZipFileManager.getInstance().getZipDir(bean.getQuestion().getUrl(), TeacherCheckQuestionListSecondFragment.this, new FileDownloanListener() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onProgress(int progress) {

                                }

                                @Override
                                public void onFinish(String path) {
                                    dismissLoadingDialog();
                                    // The detail screen gets the extracted path, the ids, the type
                                    // and the bean's text content as read at this moment, which
                                    // includes text set by an earlier matching event.
                                    FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), TeacherCheckQuestionDetailFragment.newInstance(path, studentId,
                                            paperId,
                                            problemId,
                                            bean.getQuestionId(), bean.getTextContent(), bean.getQuestion().getType()));
                                }

                                @Override
                                public void onFail(String errorMsg) {
                                    // On failure the error message is toasted and nothing opens.
                                    dismissLoadingDialog();
                                    toast(errorMsg);
                                }
                            });
                        } else if (bean.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING.getKey())
                                || bean.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey())
                                || bean.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey())) {
                            // Phrase-playing types take the same download-and-open path. Singing
                            // melody and fingering, although labelled as phrases, fall through to
                            // the toast below.
                            showLoadingDialog();
                            ZipFileManager.getInstance().getZipDir(bean.getQuestion().getUrl(), TeacherCheckQuestionListSecondFragment.this, new FileDownloanListener() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onProgress(int progress) {

                                }

                                @Override
                                public void onFinish(String path) {
                                    dismissLoadingDialog();
                                    FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), TeacherCheckQuestionDetailFragment.newInstance(path, studentId,
                                            paperId,
                                            problemId,
                                            bean.getQuestionId(), bean.getTextContent(), bean.getQuestion().getType()));
                                }

                                @Override
                                public void onFail(String errorMsg) {
                                    dismissLoadingDialog();
                                    toast(errorMsg);
                                }
                            });
                        } else {
                            // Any other type, pitch types included, toasts its mapped name with a
                            // no-details message.
                            toast(QuestionResourceEnum.getMapValueByKey(bean.getQuestion().getType()) + "无可查看详情哦~");
                        }

                    });
                }
            } catch (Exception e) {
                // An exception while binding is printed, and the row stays as far as it had been
                // filled.
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            // Counts the shared data list as it is at this call.
            return data.size();
        }
    }
}
