/*
 * Shows the detail of a student's resubmitted lesson: the score sheet in a ViewPager above a list
 * of graded attempts with teacher comments and playable recordings. When the view is created, it
 * binds the views, reads the five arguments, sets up the list, and parses the zip on a background
 * thread. After parsing, dataComplete fills the pager on the main thread and only then calls
 * loadData to fetch the graded list from the server. Rows share playIndex and audioManager, so
 * tapping a row stops the current recording before another starts, and onDestroy stops any
 * playback.
 */
package ltd.hyct.examaia.fragment.student.clazz;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import ltd.hyct.examaia.file.FileDownloanListener;
import ltd.hyct.examaia.file.FileManager;
import ltd.hyct.examaia.fragment.SheetPlayFragment;
import ltd.hyct.examaia.moudle.result.ResultBackClassDetailModel;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.TimeUtils;
import ltd.hyct.examaia.util.ToastUtils;
import ltd.hyct.examaia.util.audio.AudioRecordManager;
import ltd.hyct.examaia.weiget.ColorLinearLayout;
import ltd.hyct.examaia.weiget.RateIngView;
import ltd.hyct.examaia.xmldata.MusicDatabean;
import ltd.ityll.pianopre_school_education.R;

import org.json.JSONArray;
import org.json.JSONException;

public class StudentBackClassDetailFragment extends BaseFragment {
    private ImageView iv_fragment_teacher_check_question_detail_back;

    private ViewPager vp_fragment_teacher_check_question_detail;

    private RecyclerView rv_fragment_teacher_check_question_detail;

    private RelativeLayout rl_fragment_teacher_check_question_detail;

    /**
     * Backs the RecyclerView; loadData replaces its contents, and both MyAdapter and the click
     * handlers index into it by position.
     */
    private ArrayList<ResultBackClassDetailModel> answerDetailList = new ArrayList<>();
    /**
     * Local path of the zip that MusicDatabean.prepareData parses into sheet pages.
     */
    private String zipFilePath;
    private String studentId;
    /**
     * 回课id
     */
    private String classHourId;
    /**
     * 班级id
     */
    private String classId;
    /**
     * 歌曲id
     */
    private String songId;
    /**
     * Written on the background thread in prepareData and read on the main thread in dataComplete,
     * which runs only after parsing returns.
     */
    private MusicDatabean musicDatabean;

    /**
     * The bundle keys here must match those read in getParam; the three ids and studentId are sent
     * as-is as request parameters in loadData.
     */
    public static StudentBackClassDetailFragment newInstance(String zipFilePath, String studentId, String classHourId, String classId, String songId) {
        Bundle bundle = new Bundle();
        bundle.putString("zipFilePath", zipFilePath);
        bundle.putString("studentId", studentId);
        bundle.putString("classHourId", classHourId);
        bundle.putString("classId", classId);
        bundle.putString("songId", songId);
        StudentBackClassDetailFragment fragment = new StudentBackClassDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Needs the fragment to have been built through newInstance, because getArguments() is
     * dereferenced without a null check.
     */
    private void getParam() {
        zipFilePath = getArguments().getString("zipFilePath");
        studentId = getArguments().getString("studentId");
        classHourId = getArguments().getString("classHourId");
        classId = getArguments().getString("classId");
        songId = getArguments().getString("songId");

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
        // Arguments are read before initView because prepareData uses zipFilePath and loadData
        // uses the ids.
        getParam();
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (audioManager != null)
            audioManager.stopPlayRecord();
    }

    private void findView() {
        iv_fragment_teacher_check_question_detail_back = findViewById(R.id.iv_fragment_teacher_check_question_detail_back);
        vp_fragment_teacher_check_question_detail = findViewById(R.id.vp_fragment_teacher_check_question_detail);
        rv_fragment_teacher_check_question_detail = findViewById(R.id.rv_fragment_teacher_check_question_detail);
        rl_fragment_teacher_check_question_detail = findViewById(R.id.rl_fragment_teacher_check_question_detail);
    }

    /**
     * Created in initView; shared by every row's click handler, so only one player is used for all
     * recordings.
     */
    AudioRecordManager audioManager;

    private void initView() {
        audioManager = AudioRecordManager.NewInstance();
        // The colour is parsed at runtime from a hex string; parseColor accepts the #RRGGBB form
        // used here.
        rl_fragment_teacher_check_question_detail.setBackgroundColor(Color.parseColor("#D1F4FF"));
        // 返回
        iv_fragment_teacher_check_question_detail_back.setOnClickListener(v -> {
            getHostActivity().finish();
        });

        // The adapter is attached while answerDetailList is still empty, so the list shows no rows
        // until loadData refreshes it.
        myAdapter = new MyAdapter();
        rv_fragment_teacher_check_question_detail.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_fragment_teacher_check_question_detail.setAdapter(myAdapter);

        prepareData();

    }

    /**
     * Parsing the zip runs off the main thread; the UI is touched only inside the posted
     * runnables.
     */
    private void prepareData() {
        new Thread(() -> {
            musicDatabean = new MusicDatabean();
            musicDatabean.prepareData(zipFilePath);
            // The nested post defers dataComplete by two main-thread messages, and dataComplete
            // reads the pager's width and height when it builds each page.
            vp_fragment_teacher_check_question_detail.post(() -> {
                vp_fragment_teacher_check_question_detail.post(() -> {
                    dataComplete();
                });
            });
        }).start();

    }

    /**
     * Clearing fragments also clears the adapter's list, because MyFragmentAdapter keeps the same
     * list reference, not a copy.
     */
    private void dataComplete() {
        fragments.clear();
        for (MusicDatabean.PageInfo pageInfo : musicDatabean.pages)
            fragments.add(SheetPlayFragment.newInstance(pageInfo, musicDatabean.xmlDataBean.precountBeans, vp_fragment_teacher_check_question_detail.getWidth(), vp_fragment_teacher_check_question_detail.getHeight()));
        // Keeps up to ten pages on each side of the current one attached, so nearby sheet
        // fragments are not rebuilt while swiping.
        vp_fragment_teacher_check_question_detail.setOffscreenPageLimit(10);
        vp_fragment_teacher_check_question_detail.setAdapter(new MyFragmentAdapter(getChildFragmentManager(), fragments));
        // Opens on the first page that has beats. For example, if pages 0 and 1 have empty
        // beatBeans and page 2 has three, page 2 is shown; if no page has beats, the pager stays
        // on page 0.
        for (int i = 0; i < musicDatabean.pages.size(); i++)
            if (musicDatabean.pages.get(i).beatBeans.size() > 0) {
                vp_fragment_teacher_check_question_detail.setCurrentItem(i);
                break;
            }
        // The graded list is requested only after the sheet is ready, so it never appears before
        // the pager is filled.
        loadData();
    }

    private void loadData() {
        Map<String, String> map = new HashMap<>();
        map.put("classId", classId);
        map.put("classHourId", classHourId);
        map.put("songId", songId);
        map.put("studentId", studentId); // 回课的评分列表

        // The callback runs on the main thread through BaseCallback, so it updates the adapter
        // directly.
        HttpRequestUtil.mRequestInterface.queryAnewProblemSongAnswerList(map).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String result) {
                dismissLoadingDialog();
                if (!isError) {
                    // The list is cleared before parsing, so a failed parse leaves it empty rather
                    // than holding stale rows.
                    answerDetailList.clear();
                    try {
                        if (!TextUtils.isEmpty(result)) {
                            // The text goes through JSONArray first, so a body that is not a JSON
                            // array raises JSONException and adds no rows; Gson then maps the
                            // re-serialised array to ResultBackClassDetailModel objects.
                            JSONArray jsonArrayResult = new JSONArray(result);
                            Collections.addAll(answerDetailList, GsonUtil.getInstance().getGson().fromJson(jsonArrayResult.toString(), ResultBackClassDetailModel[].class));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Runs even after a JSONException. It requests each answer's audio into
                        // the answer-file folder with listeners that ignore every callback, and
                        // playback later asks for the same URL again.
                        for (ResultBackClassDetailModel model : answerDetailList) {
                            FileManager.getInstance().downloadFileByFileUrl(model.getAudioUrl(), FileManager.PATH_作答文件, new FileDownloanListener() {

                                @Override
                                public void onFinish(String localPath) {
                                }

                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onProgress(int progress) {
                                }

                                @Override
                                public void onFail(String failInfo) {
                                }
                            });
                        }
                        myAdapter.notifyDataSetChanged();
                    }
                } else {
                    // On a request error, the result text is shown as a toast and the list keeps
                    // whatever it held before.
                    ToastUtils.showToast(result);
                    myAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_teacher_check_question_detail;
    }

    private List<SheetPlayFragment> fragments = new ArrayList<>();

    /**
     * FragmentPagerAdapter keeps the created fragments in the FragmentManager, so the list should
     * be filled before setAdapter is called, as dataComplete does.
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

    MyAdapter myAdapter;
    /**
     * Index of the row whose recording is playing or loading, or -1 when none is; onBindViewHolder
     * uses it to pick between the play and pause state.
     */
    int playIndex = -1;

    class MyAdapter extends RecyclerView.Adapter<VH> {
        private MyAdapter() {
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(getHostActivity()).inflate(R.layout.item_student_check_question_detail_comment, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // The row model is taken by adapter position, while the time and comment text below
            // use the bound position; both refer to the same row at bind time.
            ResultBackClassDetailModel resultBackClassDetailModel = answerDetailList.get(holder.getAdapterPosition());

            holder.rating.setScore(resultBackClassDetailModel.getScore());
            holder.tvItemTeacherCheckQuestionDetailType.setText("");
            holder.tvItemTeacherCheckQuestionDetailTime.setText("回课时间：" + TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(answerDetailList.get(position).getCreateTime()), "MM.dd HH:mm"));
            // Empty or null text comments hide the comment view; the text is still set, so it is
            // ready if the row is rebound.
            holder.tvComment.setVisibility(TextUtils.isEmpty(resultBackClassDetailModel.getTxtContent()) ? View.GONE : View.VISIBLE);
            holder.tvComment.setText("老师点评:" + answerDetailList.get(position).getTxtContent());
            holder.llVoiceComment.setVisibility(TextUtils.isEmpty(resultBackClassDetailModel.getVoiceContent()) ? View.GONE : View.VISIBLE);
            // The playing row loops both Lottie animations and shows the pause icon. Every other
            // row resets its animations to frame 0, pauses them, and shows the play icon.
            if (playIndex == position) {
                holder.ltItemTeacherCheckQuestionDetail1.playAnimation();
                holder.ltItemTeacherCheckQuestionDetail2.playAnimation();
                holder.ivItemTeacherCheckQuestionDetail.setImageResource(R.mipmap.ic_student_pause);
            } else {
                holder.ltItemTeacherCheckQuestionDetail1.setFrame(0);
                holder.ltItemTeacherCheckQuestionDetail2.setFrame(0);
                holder.ltItemTeacherCheckQuestionDetail1.pauseAnimation();
                holder.ltItemTeacherCheckQuestionDetail2.pauseAnimation();
                holder.ivItemTeacherCheckQuestionDetail.setImageResource(R.mipmap.ic_student_play);
            }
            holder.cllItemTeacherCheckQuestionDetail.setOnClickListener(v -> {
                // Tapping the playing row stops it and clears playIndex. Tapping any other row
                // first stops the current player, then claims playIndex before the download
                // starts.
                if (playIndex == position) {
                    playIndex = -1;
                    audioManager.stopPlayRecord();
                } else {
                    playIndex = position;
                    audioManager.stopPlayRecord();
                    FileManager.getInstance().downloadFileByFileUrl(answerDetailList.get(position).getAudioUrl(), FileManager.PATH_作答文件, new FileDownloanListener() {

                        @Override
                        public void onFinish(String localPath) {
                            // Drops a finished download if the user has tapped another row or
                            // stopped playback meanwhile, so only the latest tap starts audio.
                            if (playIndex != position)
                                return;
                            // The completion callback clears playIndex and rebinds all rows, which
                            // turns the playing row back to its play icon.
                            audioManager.playRecord(new File(localPath), mp -> {
                                playIndex = -1;
                                myAdapter.notifyDataSetChanged();
                            });
                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onFail(String failInfo) {
                            // A failure is reported only if this row is still the one waiting;
                            // otherwise a later tap owns playIndex and is left alone.
                            if (playIndex == position) {
                                playIndex = -1;
                                ToastUtils.showToast(failInfo);
                                myAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
                // Rebinds right away so the tapped row shows its new play or stop state before the
                // download finishes.
                myAdapter.notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return answerDetailList.size();
        }

        @Override
        public long getItemId(int position) {
            // Returns the position itself as the id; stable ids are not enabled here, so
            // RecyclerView does not rely on it.
            return position;
        }
    }

    private static class VH extends RecyclerView.ViewHolder {
        private TextView tvTime, tvComment, tvItemTeacherCheckQuestionDetailScore, tvItemTeacherCheckQuestionDetailType, tvItemTeacherCheckQuestionDetailTime;
        private RateIngView rating;
        private LottieAnimationView ltItemTeacherCheckQuestionDetail3, ltItemTeacherCheckQuestionDetail4, ltItemTeacherCheckQuestionDetail1, ltItemTeacherCheckQuestionDetail2;
        private ImageView ivItemTeacherCheckQuestionDetail;
        private ColorLinearLayout cllItemTeacherCheckQuestionDetail, llVoiceComment;

        VH(@NonNull View itemView) {
            super(itemView);
            cllItemTeacherCheckQuestionDetail = itemView.findViewById(R.id.cll_item_teacher_check_question_detail);
            tvItemTeacherCheckQuestionDetailScore = itemView.findViewById(R.id.tv_item_teacher_check_question_detail_score);
            rating = itemView.findViewById(R.id.rating);
            tvItemTeacherCheckQuestionDetailType = itemView.findViewById(R.id.tv_item_teacher_check_question_detail_type);
            tvItemTeacherCheckQuestionDetailTime = itemView.findViewById(R.id.tv_item_teacher_check_question_detail_time);
            ivItemTeacherCheckQuestionDetail = itemView.findViewById(R.id.iv_item_teacher_check_question_detail);
            ltItemTeacherCheckQuestionDetail1 = itemView.findViewById(R.id.lt_item_teacher_check_question_detail_1);
            ltItemTeacherCheckQuestionDetail2 = itemView.findViewById(R.id.lt_item_teacher_check_question_detail_2);
            tvComment = itemView.findViewById(R.id.tv_comment);
            llVoiceComment = itemView.findViewById(R.id.ll_voice_comment);
            ltItemTeacherCheckQuestionDetail3 = itemView.findViewById(R.id.lt_item_teacher_check_question_detail_3);
            ltItemTeacherCheckQuestionDetail4 = itemView.findViewById(R.id.lt_item_teacher_check_question_detail_4);
            tvTime = itemView.findViewById(R.id.tv_time);
        }
    }
}
