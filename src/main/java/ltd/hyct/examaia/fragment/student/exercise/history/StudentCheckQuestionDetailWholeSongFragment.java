/*
 * Shows a student's answer history for one whole-song question: the score pages unpacked from a
 * zip sit in a ViewPager above a list of the student's recorded attempts. Setup runs in a fixed
 * order: onViewCreated binds views, reads the arguments and wires listeners, then prepareData
 * parses the zip on a worker thread and hands off to dataComplete on the main thread. dataComplete
 * builds one SheetPlayFragment per page and only then calls loadData, which fetches the attempt
 * records into answerDetailList. The list adapter, the shared audioManager and playIndex together
 * make sure at most one attempt's audio is marked as playing.
 */
package ltd.hyct.examaia.fragment.student.exercise.history;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.enums.QuestionResourceEnum;
import ltd.hyct.examaia.file.FileDownloanListener;
import ltd.hyct.examaia.file.FileManager;
import ltd.hyct.examaia.fragment.SheetPlayFragment;
import ltd.hyct.examaia.moudle.result.ResultQuestionAnswerDetailModel;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.TimeUtils;
import ltd.hyct.examaia.util.ToastUtils;
import ltd.hyct.examaia.util.audio.AudioRecordManager;
import ltd.hyct.examaia.weiget.ColorLinearLayout;
import ltd.hyct.examaia.weiget.ColorRelativeLayout;
import ltd.hyct.examaia.weiget.RateIngView;
import ltd.hyct.examaia.xmldata.MusicDatabean;
import ltd.ityll.pianopre_school_education.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 学生查看题目详情-整首曲子
 */
public class StudentCheckQuestionDetailWholeSongFragment extends BaseFragment {

    /**
     * Packs the six values into the arguments bundle under the same keys that getParam reads back,
     * so a key renamed here must be renamed there too.
     */
    public static StudentCheckQuestionDetailWholeSongFragment newInstance(String zipFilePath, String studentId, String paperId, String problemId, String questionId, String textContent) {
        Bundle args = new Bundle();
        args.putString("zipFilePath", zipFilePath);
        args.putString("studentId", studentId);
        args.putString("paperId", paperId);
        args.putString("problemId", problemId);
        args.putString("questionId", questionId);
        args.putString("textContent", textContent);
        StudentCheckQuestionDetailWholeSongFragment fragment = new StudentCheckQuestionDetailWholeSongFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private String zipFilePath;
    private String studentId;
    private String paperId;
    private String problemId;
    private String questionId;
    private ImageView iv_fragment_teacher_check_question_detail_back;
    private RecyclerView rv_fragment_teacher_check_question_detail;
    private ViewPager vp_fragment_teacher_check_question_detail;

    private LottieAnimationView ltGift;
    private RelativeLayout rlComment;
    private TextView tvComment;
    private String textContent;

    /**
     * The request sends pageNum and pageSize; nothing shown changes pageNum from 1, so each
     * response replaces the list rather than appending to it.
     */
    private int pageNum = 1;
    private int pageSize = 10;
    MyAdapter myAdapter;
    /**
     * Filled by the loadData callback and read by MyAdapter, so every change must be followed by a
     * notifyDataSetChanged on the main thread.
     */
    private ArrayList<ResultQuestionAnswerDetailModel> answerDetailList = new ArrayList<>();

    /**
     * Assumes the fragment was built through newInstance; without arguments getArguments() returns
     * null and every line here throws.
     */
    private void getParam() {
        zipFilePath = getArguments().getString("zipFilePath");
        studentId = getArguments().getString("studentId");
        paperId = getArguments().getString("paperId");
        problemId = getArguments().getString("problemId");
        questionId = getArguments().getString("questionId");
        textContent = getArguments().getString("textContent");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findView must run before initView, which sets listeners on these views, and getParam
        // must run before initView, which reads textContent.
        findView();
        getParam();
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any attempt audio still playing so it does not outlive the screen.
        if (audioManager != null) {
            audioManager.stopPlayRecord();
        }
        ltGift.pauseAnimation();
    }

    /**
     * 初始化view
     */
    private void findView() {
        iv_fragment_teacher_check_question_detail_back = findViewById(R.id.iv_fragment_teacher_check_question_detail_back);
        vp_fragment_teacher_check_question_detail = findViewById(R.id.vp_fragment_teacher_check_question_detail);
        rv_fragment_teacher_check_question_detail = findViewById(R.id.rv_fragment_teacher_check_question_detail);
        ltGift = findViewById(R.id.lt_gift);
        rlComment = findViewById(R.id.rl_comment);
        tvComment = findViewById(R.id.tv_comment);

        ltGift = findViewById(R.id.lt_gift);
    }

    /**
     * One player shared by all list rows; a row stops it before starting its own audio, so only
     * one attempt sounds at a time.
     */
    AudioRecordManager audioManager;

    /**
     * init
     */
    private void initView() {
        audioManager = AudioRecordManager.NewInstance();
        iv_fragment_teacher_check_question_detail_back.setOnClickListener(v -> {
            getHostActivity().finish();
        });

        myAdapter = new MyAdapter();
        rv_fragment_teacher_check_question_detail.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_fragment_teacher_check_question_detail.setAdapter(myAdapter);

        // The comment panel and its animation appear only when a non-empty text comment was passed
        // in; tapping the panel opens the dialog with that text.
        if (!TextUtils.isEmpty(textContent)) {
            rlComment.setVisibility(View.VISIBLE);
            ltGift.playAnimation();
            rlComment.setOnClickListener(v -> {
                showCommentVioceDialog(textContent);
            });
        } else {
            rlComment.setVisibility(View.GONE);
        }

        prepareData();
    }

    /**
     * Built on first use in showCommentVioceDialog and reused afterwards, so the layout is
     * inflated only once.
     */
    private Dialog voiceDialog;

    private void showCommentVioceDialog(String commentContent) {
        if (voiceDialog == null) {
            voiceDialog = new Dialog(getHostActivity(), R.style.animateDialog);
            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getHostActivity()).inflate(R.layout.dialog_student_exe_list_teacher_comment, null);
            voiceDialog.setContentView(viewGroup);
        }

        // Views are looked up again on each call; the dialog's other content block is hidden and
        // only the text comment is shown.
        ColorRelativeLayout rl_content = voiceDialog.findViewById(R.id.rl_content);
        LottieAnimationView ltGift = voiceDialog.findViewById(R.id.lt_gift);
        TextView tvTime = voiceDialog.findViewById(R.id.tv_time);
        TextView tvComment = voiceDialog.findViewById(R.id.tv_comment);
        ImageView iv_close = voiceDialog.findViewById(R.id.iv_close);

        rl_content.setVisibility(View.GONE);
        tvComment.setVisibility(View.VISIBLE);
        iv_close.setOnClickListener(v -> {
            voiceDialog.dismiss();
        });
        tvComment.setText(commentContent);

        // Centers the dialog and makes it as wide as the screen, with the height following the
        // comment text.
        Window dialogWindow = voiceDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager m = dialogWindow.getWindowManager();
        Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = d.getWidth(); // 宽度设置为屏幕宽度
        p.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度自适应内容
        dialogWindow.setAttributes(p);
        voiceDialog.setCancelable(true); // 设置是否可以通过点击Back键取消
        voiceDialog.setCanceledOnTouchOutside(true); // 设置在点击Dialog外是否取消Dialog
        voiceDialog.show();
    }

    private MusicDatabean musicDatabean;
    private List<SheetPlayFragment> fragments = new ArrayList<>();

    /**
     * 准备数据
     */
    private void prepareData() {
        // The zip is parsed off the main thread; the worker only fills musicDatabean, and all view
        // work is posted back to the pager's thread.
        new Thread(() -> {
            musicDatabean = new MusicDatabean();
            musicDatabean.prepareData(zipFilePath);

            // The inner post queues dataComplete behind anything added to the main queue after the
            // outer post runs, so it runs later than a single post would; dataComplete reads the
            // pager's width and height.
            vp_fragment_teacher_check_question_detail.post(() -> {
                vp_fragment_teacher_check_question_detail.post(() -> {
                    dataComplete();
                });
            });
        }).start();
    }

    /**
     * 数据准备就绪
     */
    private void dataComplete() {
        // Cleared first so the list holds exactly one fragment per parsed page, each given the
        // pager's current size and the shared pre-count data.
        fragments.clear();
        for (MusicDatabean.PageInfo pageInfo : musicDatabean.pages) {
            fragments.add(SheetPlayFragment.newInstance(pageInfo, musicDatabean.xmlDataBean.precountBeans, vp_fragment_teacher_check_question_detail.getWidth(), vp_fragment_teacher_check_question_detail.getHeight()));
        }
        // Keeps up to ten pages on each side of the current one alive instead of the default one.
        vp_fragment_teacher_check_question_detail.setOffscreenPageLimit(10);
        vp_fragment_teacher_check_question_detail.setAdapter(new MyFragmentAdapter(getChildFragmentManager(), fragments));
        // Opens on the first page that has beats: if pages 0 and 1 have none and page 2 has some,
        // item 2 is shown; if no page has any, the pager stays on item 0.
        for (int i = 0; i < musicDatabean.pages.size(); i++) {
            if (musicDatabean.pages.get(i).beatBeans.size() > 0) {
                vp_fragment_teacher_check_question_detail.setCurrentItem(i);
                break;
            }
        }
        // Records are requested only after the pager is set up, so the list fills in after the
        // score is visible.
        loadData();
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Identifies the paper, problem, question and student, plus the page window of results.
        Map<String, String> param = new HashMap<>();
        param.put("paperId", paperId);
        param.put("problemId", problemId);
        param.put("questionId", questionId);
        param.put("studentId", studentId);
        param.put("pageNum", "" + pageNum);
        param.put("pageSize", "" + pageSize);
        HttpRequestUtil.mRequestInterface.queryPaperQuestionAnswerRecordList(param).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String responseMsg) {
                // The loading dialog is dismissed on both success and error.
                dismissLoadingDialog();
                if (!isError) {
                    // On the first page the old records are dropped before the new ones are added.
                    if (pageNum == 1) {
                        answerDetailList.clear();
                    }
                    try {
                        if (!TextUtils.isEmpty(responseMsg)) {
                            // Expects a JSON object with an "items" array; if the body is empty or
                            // has no items, the list simply stays empty after the clear above.
                            JSONArray items = new JSONObject(responseMsg).optJSONArray("items");
                            if (items != null) {
                                // Gson maps the array straight onto model objects and every
                                // element is appended in server order.
                                ResultQuestionAnswerDetailModel[] arr = GsonUtil.getInstance().getGson().fromJson(items.toString(), ResultQuestionAnswerDetailModel[].class);
                                Collections.addAll(answerDetailList, arr);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Runs even when parsing threw, and starts a download of each record's
                        // audio into the answer-file folder; its listener ignores every event, so
                        // these downloads only prepare files for later taps.
                        for (ResultQuestionAnswerDetailModel detailModel : answerDetailList) {
                            FileManager.getInstance().downloadFileByFileUrl(detailModel.getAudioUrl(), FileManager.PATH_作答文件, new FileDownloanListener() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onProgress(int progress) {

                                }

                                @Override
                                public void onFinish(String path) {

                                }

                                @Override
                                public void onFail(String errorInfo) {

                                }
                            });
                        }
                        myAdapter.notifyDataSetChanged();
                    }

                } else {
                    // On failure the server message is shown as a toast and the list is redrawn
                    // with whatever it already held.
                    ToastUtils.showToast(responseMsg);
                    myAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    @Override
    protected int setContentView() {
        return R.layout.fragment_student_check_question_detail;
    }

    /**
     * Holds the same list object that dataComplete fills, with one pager page per
     * SheetPlayFragment.
     */
    private static class MyFragmentAdapter extends FragmentPagerAdapter {
        private List<SheetPlayFragment> fragments;

        MyFragmentAdapter(@NonNull FragmentManager fm, List<SheetPlayFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Position of the row whose audio is loading or playing, or -1 when none is; onBindViewHolder
     * and the click and playback callbacks all read and reset it.
     */
    int playIndex = -1;

    /**
     * Caches the row's views once per inflated item so binding does not search the layout again.
     */
    private static class VH extends RecyclerView.ViewHolder {
        private ColorLinearLayout cll_item_teacher_check_question_detail;
        private TextView tv_item_teacher_check_question_detail_score;
        private TextView tv_item_teacher_check_question_detail_type;
        private TextView tv_item_teacher_check_question_detail_time;
        private ImageView iv_item_teacher_check_question_detail;
        private LottieAnimationView lt_item_teacher_check_question_detail_1;
        private LottieAnimationView lt_item_teacher_check_question_detail_2;
        private RateIngView rating;

        VH(@NonNull View itemView) {
            super(itemView);
            cll_item_teacher_check_question_detail = itemView.findViewById(R.id.cll_item_teacher_check_question_detail);
            tv_item_teacher_check_question_detail_score = itemView.findViewById(R.id.tv_item_teacher_check_question_detail_score);
            tv_item_teacher_check_question_detail_type = itemView.findViewById(R.id.tv_item_teacher_check_question_detail_type);
            tv_item_teacher_check_question_detail_time = itemView.findViewById(R.id.tv_item_teacher_check_question_detail_time);
            iv_item_teacher_check_question_detail = itemView.findViewById(R.id.iv_item_teacher_check_question_detail);
            lt_item_teacher_check_question_detail_1 = itemView.findViewById(R.id.lt_item_teacher_check_question_detail_1);
            lt_item_teacher_check_question_detail_2 = itemView.findViewById(R.id.lt_item_teacher_check_question_detail_2);
            rating = itemView.findViewById(R.id.rating);
        }
    }

    class MyAdapter extends RecyclerView.Adapter<VH> {

        private MyAdapter() {
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(getHostActivity()).inflate(R.layout.item_student_check_question_detail, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // Each row shows the attempt's score as a rating, its question type mapped from the
            // code, and its creation time.
            holder.rating.setScore(answerDetailList.get(position).getScore());
            holder.tv_item_teacher_check_question_detail_type.setText(QuestionResourceEnum.getMapValueByKey(answerDetailList.get(position).getQuestionCode()));
            // The server time string is parsed to a date and reprinted as month, day, hour and
            // minute, e.g. "03.07 14:05".
            holder.tv_item_teacher_check_question_detail_time.setText(TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(answerDetailList.get(position).getCreateTime()), "MM.dd HH:mm"));
            // The active row runs both animations and shows the pause icon; every other row is
            // reset to frame 0, paused and shows the play icon, because recycled holders may still
            // hold the old state.
            if (playIndex == position) {
                holder.lt_item_teacher_check_question_detail_1.playAnimation();
                holder.lt_item_teacher_check_question_detail_2.playAnimation();
                holder.iv_item_teacher_check_question_detail.setImageResource(R.mipmap.ic_student_pause);
            } else {
                holder.lt_item_teacher_check_question_detail_1.setFrame(0);
                holder.lt_item_teacher_check_question_detail_2.setFrame(0);
                holder.lt_item_teacher_check_question_detail_1.pauseAnimation();
                holder.lt_item_teacher_check_question_detail_2.pauseAnimation();
                holder.iv_item_teacher_check_question_detail.setImageResource(R.mipmap.ic_student_play);
            }
            // The listener captures the position at bind time; the full refresh after each tap
            // rebinds rows so the captured positions match the list.
            holder.cll_item_teacher_check_question_detail.setOnClickListener(v -> {
                // Tapping the row that is already active stops playback and clears the selection.
                if (playIndex == position) {
                    playIndex = -1;
                    audioManager.stopPlayRecord();
                } else {
                    // Selecting a new row first stops whatever is playing, then fetches this row's
                    // file before playing it.
                    playIndex = position;
                    audioManager.stopPlayRecord();
                    // Playback starts only once the file is available locally. If the download
                    // fails, playIndex is reset and the error is shown.
                    FileManager.getInstance().downloadFileByFileUrl(answerDetailList.get(position).getAudioUrl(), FileManager.PATH_作答文件, new FileDownloanListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onFinish(String path) {
                            // Ignores a download that finishes after the user picked another row:
                            // tap row 1, then row 3 before row 1's file arrives, and row 1's
                            // onFinish returns without playing.
                            if (playIndex != position) {
                                return;
                            }
                            // When playback ends the selection is cleared and the list redrawn so
                            // the row goes back to the play icon.
                            audioManager.playRecord(new File(path), mp -> {
                                playIndex = -1;
                                myAdapter.notifyDataSetChanged();
                            });
                        }

                        @Override
                        public void onFail(String errorInfo) {
                            // Clears the selection only if this row is still the active one, so a
                            // late failure cannot undo a newer choice; the error is toasted either
                            // way.
                            if (playIndex == position) {
                                playIndex = -1;
                                myAdapter.notifyDataSetChanged();
                            }
                            ToastUtils.showToast(errorInfo);
                        }
                    });
                }
                // Redraws at once so the tapped row switches icon and animation before its audio
                // is ready.
                myAdapter.notifyDataSetChanged();
            });
        }

        @Override
        public long getItemId(int i) {
            // The row's id is its position, so ids shift whenever the list is replaced.
            return i;
        }

        @Override
        public int getItemCount() {
            // The list size drives the row count, so an empty or failed response shows no rows.
            return answerDetailList.size();
        }
    }


}
