/*
 * Shows a student's past recorded answers for one question below a paged score sheet. Arguments
 * from newInstance are read back in onViewCreated. initView sets up the answer list and the
 * comment bar, and prepareData parses the sheet file on a worker thread. It then posts back to
 * build one SheetPlayFragment2 per page, and only after that requests the record list. Responses
 * fill answerDetailList, which MyAdapter draws. The playIndex field, shared by the adapter and the
 * download callbacks, marks the row being fetched or played, and audioManager plays one recording
 * at a time.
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.enums.QuestionResourceEnum;
import ltd.hyct.examaia.file.FileDownloanListener;
import ltd.hyct.examaia.file.FileManager;
import ltd.hyct.examaia.fragment.SheetPlayFragment2;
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
import ltd.hyct.examaia.xmldata2.PageBean;
import ltd.hyct.examaia.xmldata2.XmlDateMine;
import ltd.ityll.pianopre_school_education.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentCheckQuestionDetailClausePlayingFragment extends BaseFragment {
    private ImageView iv_fragment_teacher_check_question_detail_back;
    private ViewPager vp_fragment_teacher_check_question_detail;
    private RecyclerView rv_fragment_teacher_check_question_detail;
    private RelativeLayout rlComment;
    private TextView tvComment;
    private LottieAnimationView ltGift;
    private Dialog voiceDialog;

    /**
     * Filled by getParam from the arguments. zipFilePath is the file parsed into musicDatabean,
     * the four ids go into the record-list request, and textContent decides whether the comment
     * bar is shown.
     */
    private String zipFilePath;
    private String studentId;
    private String paperId;
    private String problemId;
    private String questionId;
    private String textContent;

    /**
     * Written on the worker thread in prepareData and read only in dataComplete, which is posted
     * to the UI thread after the assignment.
     */
    private XmlDateMine musicDatabean;
    MyAdapter myAdapter;
    /**
     * pageNum is never changed in this class, so every successful response clears the list before
     * adding items; pageSize limits one request to ten records.
     */
    private int pageNum = 1;
    private int pageSize = 10;
    private ArrayList<ResultQuestionAnswerDetailModel> answerDetailList = new ArrayList<>();
    /**
     * -1 means no row is active; otherwise it is the adapter position whose recording is
     * downloading or playing.
     */
    int playIndex = -1;
    /**
     * The same list object is handed to MyFragmentAdapter, so clearing or refilling it here
     * changes what the pager adapter returns.
     */
    private List<SheetPlayFragment2> fragments = new ArrayList<>();
    AudioRecordManager audioManager;

    /**
     * Stores the six values under fixed keys that getParam reads back, so the values survive the
     * fragment being recreated by the system.
     */
    public static StudentCheckQuestionDetailClausePlayingFragment newInstance(String zipFilePath, String studentId, String paperId, String problemId, String questionId, String textContent) {
        Bundle args = new Bundle();
        args.putString("zipFilePath", zipFilePath);
        args.putString("studentId", studentId);
        args.putString("paperId", paperId);
        args.putString("problemId", problemId);
        args.putString("questionId", questionId);
        args.putString("textContent", textContent);
        StudentCheckQuestionDetailClausePlayingFragment fragment = new StudentCheckQuestionDetailClausePlayingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs non-null arguments, so the fragment must be created through newInstance or a call here
     * throws.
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
        // findView must run before initView, which uses the view fields. getParam must also come
        // first, since initView reads textContent and prepareData reads zipFilePath.
        findView();
        getParam();
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a recording that is still playing so the audio does not continue after the screen
        // is destroyed. ltGift is paused even if its animation was never started.
        if (audioManager != null)
            audioManager.stopPlayRecord();
        ltGift.pauseAnimation();
    }

    private void findView() {
        iv_fragment_teacher_check_question_detail_back = findViewById(R.id.iv_fragment_teacher_check_question_detail_back);
        vp_fragment_teacher_check_question_detail = findViewById(R.id.vp_fragment_teacher_check_question_detail);
        rv_fragment_teacher_check_question_detail = findViewById(R.id.rv_fragment_teacher_check_question_detail);
        rlComment = findViewById(R.id.rl_comment);
        tvComment = findViewById(R.id.tv_comment);
        ltGift = findViewById(R.id.lt_gift);
    }

    private void initView() {
        audioManager = AudioRecordManager.NewInstance();
        // The back button closes the whole host activity, not just this fragment.
        iv_fragment_teacher_check_question_detail_back.setOnClickListener(view -> getHostActivity().finish());
        myAdapter = new MyAdapter();
        rv_fragment_teacher_check_question_detail.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_fragment_teacher_check_question_detail.setAdapter(myAdapter);
        prepareData();
        // The comment bar and its gift animation appear only when a text comment was passed in;
        // tapping the bar opens the comment dialog.
        if (!TextUtils.isEmpty(textContent)) {
            rlComment.setVisibility(View.VISIBLE);
            ltGift.playAnimation();
            rlComment.setOnClickListener(v -> showCommentVioceDialog(textContent));
        } else {
            rlComment.setVisibility(View.GONE);
        }
    }

    private void showCommentVioceDialog(String comment) {
        // The dialog is inflated once and reused. Later calls only refresh its text, close
        // listener and window settings, then show it again.
        if (voiceDialog == null) {
            voiceDialog = new Dialog(getHostActivity(), R.style.animateDialog);
            ViewGroup view = (ViewGroup) LayoutInflater.from(getHostActivity()).inflate(R.layout.dialog_student_exe_list_teacher_comment, null);
            voiceDialog.setContentView(view);
        }
        ColorRelativeLayout rl_content = voiceDialog.findViewById(R.id.rl_content);
        LottieAnimationView lt_gift = voiceDialog.findViewById(R.id.lt_gift);
        TextView tv_time = voiceDialog.findViewById(R.id.tv_time);
        TextView tv_comment = voiceDialog.findViewById(R.id.tv_comment);
        ImageView iv_close = voiceDialog.findViewById(R.id.iv_close);

        // The dialog layout has a voice area and a text area; only the text area is used here.
        rl_content.setVisibility(View.GONE);
        tv_comment.setVisibility(View.VISIBLE);
        iv_close.setOnClickListener(v -> voiceDialog.dismiss());
        tv_comment.setText(comment);

        Window dialogWindow = voiceDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager m = dialogWindow.getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // Width is the full display width, and -2 is the WRAP_CONTENT value, so the height follows
        // the comment text.
        p.width = d.getWidth();
        p.height = -2;
        dialogWindow.setAttributes(p);
        voiceDialog.setCancelable(true);
        voiceDialog.setCanceledOnTouchOutside(true);
        voiceDialog.show();
    }

    private void prepareData() {
        // Parsing runs off the main thread because it reads a file. The post calls bring the
        // result back to the UI thread, where views may be touched.
        new Thread(() -> {
            try {
                musicDatabean = XmlDateMine.parseFromXml(zipFilePath);
                vp_fragment_teacher_check_question_detail.post(() -> {
                    // The nested post makes dataComplete run one message later than the outer post
                    // would. dataComplete reads the pager's width and height at that point.
                    vp_fragment_teacher_check_question_detail.post(this::dataComplete);
                });
            } catch (IOException e) {
                // On a read failure only the stack trace is printed. dataComplete and loadData
                // never run, so the pager and the list stay empty.
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Creates one sheet fragment per parsed page, each sized from the pager's current width and
     * height. The records request starts only after the sheet has been set up.
     */
    private void dataComplete() {
        fragments.clear();
        for (PageBean pageBean : musicDatabean.pageBeans) {
            fragments.add(SheetPlayFragment2.newInstance(pageBean, vp_fragment_teacher_check_question_detail.getWidth(), vp_fragment_teacher_check_question_detail.getHeight()));
        }
        // Keeps up to ten pages on each side of the current one alive instead of destroying them
        // while paging.
        vp_fragment_teacher_check_question_detail.setOffscreenPageLimit(10);
        vp_fragment_teacher_check_question_detail.setAdapter(new MyFragmentAdapter(getChildFragmentManager(), fragments));
        loadData();
    }

    /**
     * Every value is sent as a string, so the paging numbers are concatenated with an empty
     * string.
     */
    private void loadData() {
        Map params = new HashMap<>();
        params.put("paperId", paperId);
        params.put("problemId", problemId);
        params.put("questionId", questionId);
        params.put("studentId", studentId);
        params.put("pageNum", pageNum + "");
        params.put("pageSize", pageSize + "");
        HttpRequestUtil.mRequestInterface.queryPaperQuestionAnswerRecordList(params).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String message) {
                dismissLoadingDialog();
                if (!isError) {
                    // With pageNum fixed at 1, each successful response replaces the list rather
                    // than appending to it.
                    if (pageNum == 1) {
                        answerDetailList.clear();
                    }
                    try {
                        // An empty message, or one without an items array, leaves the list empty.
                        // A JSON error is printed and then handled the same way by the finally
                        // block.
                        if (!TextUtils.isEmpty(message)) {
                            JSONObject jsonObject = new JSONObject(message);
                            JSONArray jsonArray = jsonObject.optJSONArray("items");
                            if (jsonArray != null) {
                                // Gson maps the items array straight to model objects, and
                                // Collections.addAll appends them in response order.
                                ResultQuestionAnswerDetailModel[] musicTypeModels = GsonUtil.getInstance().getGson().fromJson(jsonArray.toString(), ResultQuestionAnswerDetailModel[].class);
                                Collections.addAll(answerDetailList, musicTypeModels);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        //预加载数据
                        for (ResultQuestionAnswerDetailModel answerDetailModel : answerDetailList) {
                            FileManager.getInstance().downloadFileByFileUrl(answerDetailModel.getAudioUrl(), FileManager.PATH_作答文件, new FileDownloanListener() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onFinish(String filePath) {
                                }

                                @Override
                                public void onProgress(int progress) {
                                }

                                @Override
                                public void onFail(String error) {
                                }
                            });
                        }
                        // Redraws the list after every successful response, even if parsing
                        // failed.
                        myAdapter.notifyDataSetChanged();
                    }
                } else {
                    // On a request error the message is shown as a toast and the list is redrawn
                    // with its current contents.
                    ToastUtils.showToast(message);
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
     * Positions map directly into the shared fragment list, and the page count follows its size.
     */
    private static class MyFragmentAdapter extends FragmentPagerAdapter {
        private List<SheetPlayFragment2> fragments;

        MyFragmentAdapter(@NonNull FragmentManager fm, List<SheetPlayFragment2> fragments) {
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
     * Holds the row's views, looked up once when the row is inflated.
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

    /**
     * A non-static inner class so that binding and clicks can use answerDetailList, playIndex and
     * audioManager from the fragment.
     */
    class MyAdapter extends RecyclerView.Adapter<VH> {

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(getHostActivity()).inflate(R.layout.item_student_check_question_detail, viewGroup, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VH vh, int i) {
            vh.rating.setScore(answerDetailList.get(i).getScore());
            // The question code is mapped to a display name, and the creation time string is
            // parsed and then reformatted as month.day hour:minute.
            vh.tv_item_teacher_check_question_detail_type.setText(QuestionResourceEnum.getMapValueByKey(answerDetailList.get(i).getQuestionCode()));
            vh.tv_item_teacher_check_question_detail_time.setText(TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(answerDetailList.get(i).getCreateTime()), "MM.dd HH:mm"));
            // Rows are recycled, so every bind must set both states. The active row plays its
            // animations and shows the pause icon; any other row is reset to frame 0, paused, and
            // shows the play icon.
            if (playIndex == i) {
                vh.lt_item_teacher_check_question_detail_1.playAnimation();
                vh.lt_item_teacher_check_question_detail_2.playAnimation();
                vh.iv_item_teacher_check_question_detail.setImageResource(R.mipmap.ic_student_pause);
            } else {
                vh.lt_item_teacher_check_question_detail_1.setFrame(0);
                vh.lt_item_teacher_check_question_detail_2.setFrame(0);
                vh.lt_item_teacher_check_question_detail_1.pauseAnimation();
                vh.lt_item_teacher_check_question_detail_2.pauseAnimation();
                vh.iv_item_teacher_check_question_detail.setImageResource(R.mipmap.ic_student_play);
            }
            vh.cll_item_teacher_check_question_detail.setOnClickListener(v -> {
                // Tapping the active row stops playback and clears the marker. Tapping another row
                // marks it and stops the current playback before its file is fetched.
                if (playIndex == i) {
                    playIndex = -1;
                    audioManager.stopPlayRecord();
                } else {
                    playIndex = i;
                    audioManager.stopPlayRecord();
                    FileManager.getInstance().downloadFileByFileUrl(answerDetailList.get(i).getAudioUrl(), FileManager.PATH_作答文件, new FileDownloanListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onFinish(String filePath) {
                            // Guards against an outdated download. For example, tap row 0 and then
                            // row 2 before row 0's file arrives: playIndex is 2, so row 0's
                            // onFinish returns without playing anything.
                            if (playIndex != i) {
                                return;
                            }
                            // When playback ends, the marker is cleared and the list redrawn so
                            // the row returns to its play icon.
                            audioManager.playRecord(new File(filePath), mp -> {
                                playIndex = -1;
                                myAdapter.notifyDataSetChanged();
                            });
                        }

                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onFail(String error) {
                            // The marker is cleared only if this row is still the active one, so a
                            // late failure cannot undo a newer tap. The error toast is shown in
                            // every case.
                            if (playIndex == i) {
                                playIndex = -1;
                                myAdapter.notifyDataSetChanged();
                            }
                            ToastUtils.showToast(error);
                        }
                    });
                }
                // Redraws right away, so the icons reflect the new playIndex while the download is
                // still in progress.
                myAdapter.notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return answerDetailList.size();
        }

        /**
         * Uses the position itself as the row id.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }
    }
}
