/*
 * Shows one student's recorded answers to a single question so a teacher can review them, play
 * each recording and send a text comment. After the view is created, the arguments are read, the
 * score file is parsed on a background thread, and the sheet pages are then built in a ViewPager
 * on the main thread. Only after the pages are in place does it fetch the answer records and fill
 * the RecyclerView. The list, the adapter's click handlers and the audio callbacks all share
 * answerDetailList, playIndex and one AudioRecordManager. playIndex marks the row whose recording
 * is playing, or is -1 when nothing plays.
 */
package ltd.hyct.examaia.fragment.teacher.exercise;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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
import ltd.hyct.examaia.fragment.SheetPlayFragment;
import ltd.hyct.examaia.fragment.SheetPlayFragment2;
import ltd.hyct.examaia.moudle.event.TeacherQuestionDetailAddContentEvent;
import ltd.hyct.examaia.moudle.result.ResultQuestionAnswerDetailModel;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.TimeUtils;
import ltd.hyct.examaia.util.ToastUtils;
import ltd.hyct.examaia.util.audio.AudioRecordManager;
import ltd.hyct.examaia.weiget.ColorLinearLayout;
import ltd.hyct.examaia.xmldata.MusicDatabean;
import ltd.hyct.examaia.xmldata2.PageBean;
import ltd.hyct.examaia.xmldata2.XmlDateMine;
import ltd.ityll.pianopre_school_education.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherCheckQuestionDetailFragment extends BaseFragment {
    /**
     * These ids select the question. They go with both the comment request and the answer-record
     * request, and are copied into the event posted after a comment is saved.
     */
    String paperId;
    String problemId;
    String questionId;

    /**
     * Local path handed to the score parsers; which parser reads it depends on questionType.
     */
    private String zipFilePath;
    private String studentId;
    /**
     * Existing comment text, placed in the comment box when it is not empty.
     */
    private String textContent;
    /**
     * Compared with QuestionResourceEnum keys to choose the full-performance parser or the
     * clause-playing parser. Any other value builds no pages and loads no records.
     */
    private String questionType;

    private ImageView iv_fragment_teacher_check_question_detail_back;

    private ViewPager vp_fragment_teacher_check_question_detail;

    private RecyclerView rv_fragment_teacher_check_question_detail;

    private RelativeLayout rl_fragment_teacher_check_question_detail_lott;
    ColorLinearLayout cll_fragment_teacher_check_question_detail_comment;
    EditText et_fragment_teacher_check_question_detail_comment;

    MyAdapter myAdapter;

    AudioRecordManager audioManager;

    /**
     * pageNum never changes in the code shown, so every load asks for the first 10 records and
     * replaces the list instead of adding to it.
     */
    private int pageNum = 1;
    private int pageSize = 10;

    /**
     * Backing list for MyAdapter. loadData fills it and binding reads it by position, always on
     * the main thread through the network callback.
     */
    private ArrayList<ResultQuestionAnswerDetailModel> answerDetailList = new ArrayList<>();

    /**
     * Stores every value under its own key in the argument Bundle, so getParam can read them back
     * after the fragment is recreated.
     */
    public static TeacherCheckQuestionDetailFragment newInstance(String zipFilePath, String studentId,
                                                                 String paperId, String problemId, String questionId,
                                                                 String textContent, String questionType) {
        Bundle args = new Bundle();
        args.putString("zipFilePath", zipFilePath);
        args.putString("studentId", studentId);
        args.putString("paperId", paperId);
        args.putString("problemId", problemId);
        args.putString("questionId", questionId);
        args.putString("textContent", textContent);
        args.putString("questionType", questionType);

        TeacherCheckQuestionDetailFragment fragment = new TeacherCheckQuestionDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must run before initView, which reads textContent and questionType. getArguments() is
     * assumed non-null, which holds when the fragment is made through newInstance.
     */
    private void getParam() {
        zipFilePath = getArguments().getString("zipFilePath");
        studentId = getArguments().getString("studentId");
        paperId = getArguments().getString("paperId");
        problemId = getArguments().getString("problemId");
        questionId = getArguments().getString("questionId");
        textContent = getArguments().getString("textContent");
        questionType = getArguments().getString("questionType");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The three steps run in a fixed order. Views are bound first, then the arguments are
        // read, and only then are listeners wired and loading started.
        super.onViewCreated(view, savedInstanceState);
        findView();
        getParam();
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any recording still playing when the fragment is destroyed, so audio does not go
        // on after the screen is gone.
        if(audioManager != null){
            audioManager.stopPlayRecord();
        }
    }

    private void findView() {
        iv_fragment_teacher_check_question_detail_back = findViewById(R.id.iv_fragment_teacher_check_question_detail_back);

        vp_fragment_teacher_check_question_detail = findViewById(R.id.vp_fragment_teacher_check_question_detail);

        rv_fragment_teacher_check_question_detail = findViewById(R.id.rv_fragment_teacher_check_question_detail);

        cll_fragment_teacher_check_question_detail_comment = findViewById(R.id.cll_fragment_teacher_check_question_detail_comment);
        et_fragment_teacher_check_question_detail_comment = findViewById(R.id.et_fragment_teacher_check_question_detail_comment);

        rl_fragment_teacher_check_question_detail_lott = findViewById(R.id.rl_fragment_teacher_check_question_detail_lott);
    }

    private void initView() {
        // One manager is used for all rows, so starting a new recording stops the previous one
        // through stopPlayRecord.
        audioManager = AudioRecordManager.NewInstance();
        if (!TextUtils.isEmpty(textContent)) {
            et_fragment_teacher_check_question_detail_comment.setText(textContent);
        }
        iv_fragment_teacher_check_question_detail_back.setOnClickListener(v -> getHostActivity().finish());

        // This layout acts as a toggle: each tap shows the comment panel if it is hidden and hides
        // it if it is shown.
        rl_fragment_teacher_check_question_detail_lott.setVisibility(View.VISIBLE);
        rl_fragment_teacher_check_question_detail_lott.setOnClickListener(v -> {
            cll_fragment_teacher_check_question_detail_comment.setVisibility(cll_fragment_teacher_check_question_detail_comment.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });

        // Submits on the keyboard's send action or on an Enter key event; event can be null for
        // IME actions, hence the null check.
        et_fragment_teacher_check_question_detail_comment.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                // A blank or whitespace-only comment only shows a toast. It still returns true so
                // the key is consumed and no request goes out.
                if (et_fragment_teacher_check_question_detail_comment.getText().toString().trim().equals("")) {
                    toast("请输入作业点评");
                    return true;
                } else {
                    showLoadingDialog();
                    Map<String, String> map = new HashMap<>(6);
                    map.put("paperId", paperId);
                    map.put("problemId", problemId);
                    map.put("questionId", questionId);
                    // The text is sent untrimmed, and voiceContent is always empty here, so only a
                    // text comment is stored.
                    map.put("txtContent", et_fragment_teacher_check_question_detail_comment.getText().toString());
                    map.put("voiceContent", "");
                    HttpRequestUtil.mRequestInterface.TeacherAddPaperQuectionContent(map).enqueue(new BaseCallback() {
                        @Override
                        public void responseInfo(boolean isError, String urlStr, String content) {
                            dismissLoading();
                            if (!isError) {
                                cll_fragment_teacher_check_question_detail_comment.setVisibility(View.GONE);
                                // On success the text is read again from the box, so the event
                                // carries what the box holds when the response comes back.
                                // Listeners can use the event to update their copy of the
                                // question's comment.
                                EventBus.getDefault().post(new TeacherQuestionDetailAddContentEvent(paperId, questionId, problemId, et_fragment_teacher_check_question_detail_comment.getText().toString(), ""));
                            } else {
                                toast(content);
                            }
                        }
                    });
                }
                // Returning true consumes the action so the editor does not also handle it. Any
                // other action falls through to false.
                return true;
            }
            return false;
        });

        myAdapter = new MyAdapter();
        rv_fragment_teacher_check_question_detail.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_fragment_teacher_check_question_detail.setAdapter(myAdapter);

        // Started last, after the adapter is attached, so the later notifyDataSetChanged calls
        // always find an adapter.
        prepareData();
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_teacher_check_question_detail;
    }

    /**
     * Written on the background thread in prepareData and read on the main thread in dataComplete.
     * The handoff goes through a view post, so the read only happens after the write has finished.
     */
    private MusicDatabean musicDatabean;
    private XmlDateMine musicDatabeanMine;

    //数据准备
    private void prepareData() {
        // Parsing a score file can take a while, so it runs off the main thread. UI work waits
        // until the result is posted back.
        new Thread(() -> {
            //准备数据
            if (questionType.equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey()) ||
                    questionType.equals(QuestionResourceEnum.FULL_PERFORMANCE_LEFT.getKey()) ||
                    questionType.equals(QuestionResourceEnum.FULL_PERFORMANCE_RIGHT.getKey())) {
                musicDatabean = new MusicDatabean();
                musicDatabean.prepareData(zipFilePath);
            } else {
                if (questionType.equals(QuestionResourceEnum.CLAUSE_PLAYING.getKey()) ||
                        questionType.equals(QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey()) ||
                        questionType.equals(QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey())) {
                    try {
                        // If parsing throws, musicDatabeanMine stays null. dataComplete checks for
                        // that and shows an error toast instead of building pages.
                        musicDatabeanMine = XmlDateMine.parseFromXml(zipFilePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The nested post runs dataComplete on the main thread after one more pass through the
            // ViewPager's queue. dataComplete reads the pager's width and height to size each
            // page.
            vp_fragment_teacher_check_question_detail.post(() -> vp_fragment_teacher_check_question_detail.post(this::dataComplete));
        }).start();
    }

    //数据完成，拼装谱子
    private void dataComplete() {
        if (questionType.equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey()) ||
                questionType.equals(QuestionResourceEnum.FULL_PERFORMANCE_LEFT.getKey()) ||
                questionType.equals(QuestionResourceEnum.FULL_PERFORMANCE_RIGHT.getKey())) {
            List<SheetPlayFragment> list = new ArrayList<>();
            // One SheetPlayFragment per parsed page, each sized to the pager and given the shared
            // count-in beats.
            for (MusicDatabean.PageInfo pageInfo : musicDatabean.pages) {
                list.add(SheetPlayFragment.newInstance(pageInfo,
                        musicDatabean.xmlDataBean.precountBeans,
                        vp_fragment_teacher_check_question_detail.getWidth(),
                        vp_fragment_teacher_check_question_detail.getHeight()));
            }
            // With a limit of 10, up to ten pages on each side of the current page stay alive, so
            // most short scores keep every page built while the teacher swipes.
            vp_fragment_teacher_check_question_detail.setOffscreenPageLimit(10);
            vp_fragment_teacher_check_question_detail.setAdapter(new MyFragmentAdapter(getChildFragmentManager(), list));

            // Opens on the first page that has any beats. For example, if pages 0 and 1 are empty
            // and page 2 has beats, the pager starts on page 2. If no page has beats, it stays on
            // page 0.
            for (int i = 0; i < musicDatabean.pages.size(); i++) {
                if (musicDatabean.pages.get(i).beatBeans.size() > 0) {
                    vp_fragment_teacher_check_question_detail.setCurrentItem(i);
                    break;
                }
            }

            // Records are fetched only after the pages exist, in both branches.
            loadData();
        } else {
            if (questionType.equals(QuestionResourceEnum.CLAUSE_PLAYING.getKey()) ||
                    questionType.equals(QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey()) ||
                    questionType.equals(QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey())) {
                if (musicDatabeanMine == null) {
                    toast("数据异常，请稍后重试");
                    return;
                }
                List<SheetPlayFragment2> list = new ArrayList<>();
                // Same page building as above, but from the clause-playing parser's pages. It has
                // no count-in beats and does not jump to a start page.
                for (PageBean pageBean : musicDatabeanMine.pageBeans) {
                    list.add(SheetPlayFragment2.newInstance(pageBean,
                            vp_fragment_teacher_check_question_detail.getWidth(),
                            vp_fragment_teacher_check_question_detail.getHeight()));
                }
                vp_fragment_teacher_check_question_detail.setOffscreenPageLimit(10);
                vp_fragment_teacher_check_question_detail.setAdapter(new MyFragment2Adapter(getChildFragmentManager(), list));
                loadData();
            }
        }
    }

    /**
     * Requests the student's answer records for this question, one page at a time. The response is
     * expected to be a JSON object whose "items" array maps to ResultQuestionAnswerDetailModel.
     */
    private void loadData() {
        Map<String, String> map = new HashMap<>(6);
        map.put("paperId", paperId);
        map.put("problemId", problemId);
        map.put("questionId", questionId);
        map.put("studentId", studentId);
        map.put("pageNum", "" + pageNum);
        map.put("pageSize", "" + pageSize);
        HttpRequestUtil.mRequestInterface.queryPaperQuestionAnswerRecordList(map).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String content) {
                dismissLoadingDialog();
                if (!isError) {
                    // On page 1 the old records are dropped first, so a reload replaces the list
                    // instead of repeating it.
                    if (pageNum == 1) {
                        answerDetailList.clear();
                    }
                    try {
                        if (!TextUtils.isEmpty(content)) {
                            JSONArray items = new JSONObject(content).optJSONArray("items");
                            if (items != null) {
                                // Gson maps the array text straight onto model objects.
                                // Collections.addAll then appends them in server order.
                                ResultQuestionAnswerDetailModel[] list = GsonUtil.getInstance().getGson().fromJson(items.toString(), ResultQuestionAnswerDetailModel[].class);
                                Collections.addAll(answerDetailList, list);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        for (ResultQuestionAnswerDetailModel model : answerDetailList) {
                            // Starts a download of every record's audio into the answer-file
                            // folder as soon as the list loads. Progress and results are not used
                            // here; playback asks for the file again when a row is tapped.
                            FileManager.getInstance().downloadFileByFileUrl(model.getAudioUrl(), FileManager.PATH_作答文件, new FileDownloanListener() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onFinish(String faileLocalPath) {

                                }

                                @Override
                                public void onProgress(int progress) {

                                }

                                @Override
                                public void onFail(String msg) {

                                }
                            });
                        }
                        myAdapter.notifyDataSetChanged();
                    }
                } else {
                    // On a failed request the message from the callback is shown, and the list is
                    // redrawn with its current contents.
                    ToastUtils.showToast(content);
                    myAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Position of the row whose recording is loading or playing, or -1 when none is. It changes on
     * row taps, on the end of playback and on download failure.
     */
    int playIndex = -1;

    /**
     * Each row shows one answer record: its score, its question type label, its time, and a
     * play/pause control with two Lottie animations.
     */
    class MyAdapter extends RecyclerView.Adapter<VH> {

        private MyAdapter() {
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(getHostActivity()).inflate(R.layout.item_teacher_check_question_detail, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            //作答分数
            holder.tv_item_teacher_check_question_detail_score.setText(answerDetailList.get(position).getScore() + "分");
            //作答题型
            holder.tv_item_teacher_check_question_detail_type.setText(QuestionResourceEnum.getMapValueByKey(answerDetailList.get(position).getQuestionCode()));
            //作答时间
            holder.tv_item_teacher_check_question_detail_time.setText(TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(answerDetailList.get(position).getCreateTime()), "MM.dd HH:mm"));

            // The animations and the pause icon are tied to playIndex. Any rebind, such as from
            // notifyDataSetChanged, brings every row in line with the one playing row.
            if(playIndex == position){
                holder.lt_item_teacher_check_question_detail_1.playAnimation();
                holder.lt_item_teacher_check_question_detail_2.playAnimation();
                holder.iv_item_teacher_check_question_detail.setImageResource(R.mipmap.ic_student_pause);
            }else{
                // Non-playing rows are reset to frame 0 and paused, so a recycled view that had
                // been animating does not carry that state over.
                holder.lt_item_teacher_check_question_detail_1.setFrame(0);
                holder.lt_item_teacher_check_question_detail_2.setFrame(0);
                holder.lt_item_teacher_check_question_detail_1.pauseAnimation();
                holder.lt_item_teacher_check_question_detail_2.pauseAnimation();
                holder.iv_item_teacher_check_question_detail.setImageResource(R.mipmap.ic_student_play);
            }

            // position is captured when the row is bound. The handler then compares it with
            // playIndex to tell a second tap on the playing row from a tap on another row.
            holder.cll_item_teacher_check_question_detail.setOnClickListener(v->{
                // Tapping the playing row stops playback and clears the selection.
                if (playIndex == position) {
                    playIndex = -1;
                    audioManager.stopPlayRecord();
                } else {
                    playIndex = position;
                    // Any current playback is stopped before the new recording is fetched, so only
                    // one recording plays at a time.
                    audioManager.stopPlayRecord();
                    //播放
                    FileManager.getInstance().downloadFileByFileUrl(answerDetailList.get(position).getAudioUrl(), FileManager.PATH_作答文件, new FileDownloanListener() {

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onFinish(String faileLocalPath) {
                            // If the teacher tapped another row or stopped playback while the file
                            // was downloading, playIndex no longer matches. The finished download
                            // is then not played.
                            if (playIndex != position)
                                return;
                            // When playback ends on its own, the selection is cleared and the rows
                            // are redrawn, which returns this row to its play icon.
                            audioManager.playRecord(new File(faileLocalPath), mediaPlayer -> {
                                //播放完成，修改
                                playIndex = -1;
                                myAdapter.notifyDataSetChanged();
                            });
                        }

                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onFail(String msg) {
                            // A failed download only resets the row if it is still the selected
                            // one. A failure for a row already tapped away from does not clear the
                            // newer selection.
                            if (playIndex == position) {
                                playIndex = -1;
                                ToastUtils.showToast(msg);
                                myAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }

                // Redraws at once so the tapped row shows the pause icon and animations while its
                // file downloads, or drops them when stopped.
                myAdapter.notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return answerDetailList.size();
        }

        /**
         * Ids are simply the row positions.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Holds a row's views. The coloured layout is the tap target that starts and stops playback.
     */
    private static class VH extends RecyclerView.ViewHolder {
        private TextView tv_item_teacher_check_question_detail_score;
        private TextView tv_item_teacher_check_question_detail_type;
        private TextView tv_item_teacher_check_question_detail_time;
        private ImageView iv_item_teacher_check_question_detail;
        private LottieAnimationView lt_item_teacher_check_question_detail_1;
        private LottieAnimationView lt_item_teacher_check_question_detail_2;
        private ColorLinearLayout cll_item_teacher_check_question_detail;

        VH(@NonNull View itemView) {
            super(itemView);
            cll_item_teacher_check_question_detail = itemView.findViewById(R.id.cll_item_teacher_check_question_detail);
            tv_item_teacher_check_question_detail_score = itemView.findViewById(R.id.tv_item_teacher_check_question_detail_score);
            tv_item_teacher_check_question_detail_type = itemView.findViewById(R.id.tv_item_teacher_check_question_detail_type);
            tv_item_teacher_check_question_detail_time = itemView.findViewById(R.id.tv_item_teacher_check_question_detail_time);
            iv_item_teacher_check_question_detail = itemView.findViewById(R.id.iv_item_teacher_check_question_detail);
            lt_item_teacher_check_question_detail_1 = itemView.findViewById(R.id.lt_item_teacher_check_question_detail_1);
            lt_item_teacher_check_question_detail_2 = itemView.findViewById(R.id.lt_item_teacher_check_question_detail_2);
        }
    }

    /**
     * Serves the prebuilt full-performance page fragments to the pager. It is given the child
     * fragment manager, so the pages belong to this fragment.
     */
    private static class MyFragmentAdapter extends FragmentPagerAdapter {
        private List<SheetPlayFragment> fragments;

        MyFragmentAdapter(@NonNull FragmentManager fm, List<SheetPlayFragment> list) {
            super(fm);
            fragments = list;
        }

        @NonNull
        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * The same kind of pager adapter, for the clause-playing pages built from XmlDateMine data.
     */
    private static class MyFragment2Adapter extends FragmentPagerAdapter {
        private List<SheetPlayFragment2> fragments;

        MyFragment2Adapter(@NonNull FragmentManager fm, List<SheetPlayFragment2> list) {
            super(fm);
            fragments = list;
        }

        @NonNull
        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
