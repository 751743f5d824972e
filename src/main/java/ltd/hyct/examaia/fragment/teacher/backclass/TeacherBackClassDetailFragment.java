/*
 * Shows a music score parsed from a local zip as swipeable pages, above a list of answer records
 * fetched from the server, each with a score, a time, a text and a tap-to-play audio clip. Setup
 * runs in a fixed order: views are bound, then arguments are read, then the zip is parsed on a
 * background thread. Only after that finishes, back on the main thread, are the pager pages built
 * and the answer list requested. The list adapter and its click handlers share playIndex, which
 * marks the row drawn as playing, and playRequest, a token that lets only the newest tap's
 * download start audio.
 */
package ltd.hyct.examaia.fragment.teacher.backclass;

import android.graphics.Color;
import android.media.MediaPlayer;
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
import ltd.hyct.examaia.xmldata.MusicDatabean;
import ltd.ityll.pianopre_school_education.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds the ids that scope the answer query, the parsed score, the answer list and the single
 * audio player used by every row.
 */
public class TeacherBackClassDetailFragment extends BaseFragment {

    private ImageView iv_fragment_teacher_check_question_detail_back;
    private ViewPager vp_fragment_teacher_check_question_detail;
    private RecyclerView rv_fragment_teacher_check_question_detail;
    private RelativeLayout rl_fragment_teacher_check_question_detail;

    /**
     * Filled from the fragment arguments by getParam; each is null if newInstance was not used or
     * the key was missing.
     */
    private String zipFilePath;
    private String studentId;
    private String classId;
    private String classHourId;
    private String songId;


    /**
     * Packs all five values into the argument Bundle under the same keys getParam reads back, so
     * the values survive the fragment being recreated by the system.
     */
    public static TeacherBackClassDetailFragment newInstance(String zipFilePath,String studentId,String classHourId,String classId,String songId){
        Bundle args = new Bundle();
        args.putString("zipFilePath",zipFilePath);
        args.putString("studentId",studentId);
        args.putString("classHourId",classHourId);
        args.putString("classId",classId);
        args.putString("songId",songId);
        TeacherBackClassDetailFragment fragment = new TeacherBackClassDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * getArguments() is dereferenced without a check, so the fragment must be created through
     * newInstance or be given arguments some other way.
     */
    private void getParam() {
        zipFilePath = getArguments().getString("zipFilePath");
        studentId = getArguments().getString("studentId");
        classHourId = getArguments().getString("classHourId");
        classId = getArguments().getString("classId");
        songId = getArguments().getString("songId");
    }

    /**
     * findView must come before initView, which touches the bound views, and getParam must also
     * come before it, because prepareData reads zipFilePath.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
        getParam();
        initView();
    }


    /**
     * Runs when the fragment is destroyed, so any download still in flight finds the token changed
     * and does not start audio.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the token makes the identity checks in the download callbacks fail for every
        // pending tap.
        playRequest = null;
        if(audioManager!=null)
            audioManager.stopPlayRecord();
    }

    private void findView() {
        iv_fragment_teacher_check_question_detail_back = findViewById(R.id.iv_fragment_teacher_check_question_detail_back);
        vp_fragment_teacher_check_question_detail = findViewById(R.id.vp_fragment_teacher_check_question_detail);
        rv_fragment_teacher_check_question_detail = findViewById(R.id.rv_fragment_teacher_check_question_detail);
        rl_fragment_teacher_check_question_detail = findViewById(R.id.rl_fragment_teacher_check_question_detail);
    }


    /**
     * Written on the background thread in prepareData and read on the main thread in dataComplete,
     * which only runs after the parse has finished.
     */
    private MusicDatabean musicDatabean;
    /**
     * One player shared by all rows; starting a new clip first stops the current one, so at most
     * one answer plays at a time.
     */
    AudioRecordManager audioManager;

    /**
     * The adapter is attached while answerDetailList is still empty, so the list shows nothing
     * until loadData reports back.
     */
    private void initView() {
        audioManager = AudioRecordManager.NewInstance();
        rl_fragment_teacher_check_question_detail.setBackgroundColor(Color.parseColor("#D1F4FF"));
        // The back button finishes the whole host activity, not just this fragment.
        iv_fragment_teacher_check_question_detail_back.setOnClickListener((v) -> {
            getHostActivity().finish();
        });
        myAdapter = new MyAdapter();
        rv_fragment_teacher_check_question_detail.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_fragment_teacher_check_question_detail.setAdapter(myAdapter);
        // Starts the async chain: parse the zip, then build the pages, then load the answers.
        prepareData();
    }

    /**
     * Parsing runs off the main thread; the view work that follows is handed back through post.
     */
    private void prepareData() {
        new Thread(() -> {
            musicDatabean = new MusicDatabean();
            musicDatabean.prepareData(zipFilePath);
            // post runs dataComplete on the main thread, where pager and adapter calls are
            // allowed; the nested post queues it behind whatever the pager already has waiting.
            vp_fragment_teacher_check_question_detail.post(() -> vp_fragment_teacher_check_question_detail.post(() -> dataComplete()));
        }).start();
    }

    /**
     * 数据准备完成
     */
    private void dataComplete() {
        // The same list object was passed to MyFragmentAdapter, so it is cleared and refilled in
        // place instead of being replaced.
        fragments.clear();
        for (MusicDatabean.PageInfo pageInfo : musicDatabean.pages) {
            // Each page gets the pager's current pixel size, which is zero if the pager has not
            // been laid out yet.
            fragments.add(SheetPlayFragment.newInstance(
                    pageInfo,
                    musicDatabean.xmlDataBean.precountBeans,
                    vp_fragment_teacher_check_question_detail.getWidth(),
                    vp_fragment_teacher_check_question_detail.getHeight()
            ));
        }
        // With a limit of 10, up to ten pages on each side of the current one are kept alive
        // rather than destroyed while swiping.
        vp_fragment_teacher_check_question_detail.setOffscreenPageLimit(10);
        vp_fragment_teacher_check_question_detail.setAdapter(new MyFragmentAdapter(getChildFragmentManager(), fragments));
        // Opens the first page that has beats; for example, if pages 0 and 1 have none and page 2
        // has some, page 2 is shown, and if no page has any, the pager stays on page 0.
        for (int i = 0; i < musicDatabean.pages.size(); i++) {
            if (musicDatabean.pages.get(i).beatBeans.size() > 0) {
                vp_fragment_teacher_check_question_detail.setCurrentItem(i);
                break;
            }
        }
        // The answers are requested only after the pages exist, so the list fills in after the
        // score is shown.
        loadData();
    }
    /**
     * Sends the four ids as the query map; any of them may be null if the matching argument was
     * never set.
     */
    private void loadData() {
        Map<String, String> map = new HashMap<>();
        map.put("classId", classId);
        map.put("classHourId", classHourId);
        map.put("songId", songId);
        map.put("studentId", studentId);
        // The callback calls dismissLoadingDialog first, whatever the outcome.
        HttpRequestUtil.mRequestInterface.queryAnewProblemSongAnswerList(map).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String content) {
                dismissLoadingDialog();
                if(!isError){
                    // The old rows are dropped before parsing, so a JSONException leaves the list
                    // empty rather than stale.
                    answerDetailList.clear();
                    try {
                        if(!TextUtils.isEmpty(content)){
                            // Parsing into a JSONArray first makes the body fail with
                            // JSONException unless it is an array; Gson then maps its text into
                            // the model array.
                            JSONArray jsonArray = new JSONArray(content);
                            ResultBackClassDetailModel[] list = GsonUtil.getInstance().getGson()
                                    .fromJson(jsonArray.toString(), ResultBackClassDetailModel[].class);
                            Collections.addAll(answerDetailList,list);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Downloads run even after a parse failure, over whatever rows were added;
                        // their listeners do nothing, so this only fetches each answer's audio
                        // into the answer-file folder ahead of any tap.
                        for (ResultBackClassDetailModel temp : answerDetailList) {
                            FileManager.getInstance()
                                    .downloadFileByFileUrl(temp.getAudioUrl(), FileManager.PATH_作答文件,
                                            new FileDownloanListener() {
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
                                                public void onFail(String erroInfo) {
                                                }
                                            });
                        }
                        // Redraws the list for both an empty result and a full one.
                        myAdapter.notifyDataSetChanged();
                    }
                }else{
                    // On error the body text is shown as the toast message and the list is redrawn
                    // unchanged, since it was not cleared on this path.
                    ToastUtils.showToast(content);
                    myAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    MyAdapter myAdapter;
    private ArrayList<ResultBackClassDetailModel> answerDetailList = new ArrayList<>();
    /**
     * Draws one row per entry in answerDetailList and handles the play and stop taps; playIndex
     * decides which single row is drawn as playing.
     */
    private class MyAdapter extends RecyclerView.Adapter<VH>{

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(getHostActivity()).inflate(R.layout.item_teacher_check_question_detail,parent,false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // The score is followed by a fixed suffix, so a score of 85 is shown with that suffix
            // directly after 85.
            holder.tv_item_teacher_check_question_detail_score.setText(answerDetailList.get(position).getScore() + "分");
            // The type label is always blank.
            holder.tv_item_teacher_check_question_detail_type.setText("");
            // createTime is first parsed as a string into a Date, then printed with the pattern
            // month.day hour:minute.
            holder.tv_item_teacher_check_question_detail_time.setText("回课时间：" + TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(answerDetailList.get(position).getCreateTime()), "MM.dd HH:mm"));

            holder.cll_item_teacher_check_question_detail_comment.setVisibility(View.VISIBLE);

            holder.tv_item_teacher_check_question_detail_comment.setText(answerDetailList.get(position).getTxtContent());

            // Drawing every row from playIndex means the full-list redraw after each tap resets
            // every other row to its idle frame and play icon.
            if(playIndex == position){
                holder.lt_item_teacher_check_question_detail_1.playAnimation();
                holder.lt_item_teacher_check_question_detail_2.playAnimation();
                holder.iv_item_teacher_check_question_detail.setImageResource(R.mipmap.ic_student_pause);
            }else{
                holder.lt_item_teacher_check_question_detail_1.setFrame(0);
                holder.lt_item_teacher_check_question_detail_2.setFrame(0);
                holder.lt_item_teacher_check_question_detail_1.pauseAnimation();
                holder.lt_item_teacher_check_question_detail_2.pauseAnimation();
                holder.iv_item_teacher_check_question_detail.setImageResource(R.mipmap.ic_student_play);
            }

            // The tap handler captures the position from this bind; the full redraw that follows
            // each tap rebinds every row with fresh positions.
            holder.cll_item_teacher_check_question_detail.setOnClickListener((v)->{
                // Tapping the row that is already playing stops it and clears the token, so a
                // download still running for it will not start audio.
                if(playIndex == position){
                    playIndex = -1;
                    playRequest = null;
                    audioManager.stopPlayRecord();
                }else{
                    // A fresh token replaces any earlier one, so an earlier row's download that
                    // finishes later is ignored.
                    playIndex = position;
                    final Object request = new Object();
                    playRequest = request;
                    // Whatever is playing stops at once, even before the new clip has been
                    // downloaded.
                    audioManager.stopPlayRecord();
                    FileManager.getInstance()
                            .downloadFileByFileUrl(answerDetailList.get(position).getAudioUrl(), FileManager.PATH_作答文件,
                                    new FileDownloanListener() {
                                        @Override
                                        public void onStart() {
                                        }

                                        @Override
                                        public void onProgress(int progress) {
                                        }

                                        @Override
                                        public void onFinish(String path) {
                                            // Identity check: only the download started by the
                                            // latest tap, and not cancelled since, may start
                                            // playback.
                                            if (playRequest != request) {
                                                return;
                                            }
                                            // When the clip ends, playIndex goes back to -1 and
                                            // the row returns to its idle look; playRequest keeps
                                            // its value until the next tap or destroy.
                                            audioManager.playRecord(new File(path), new MediaPlayer.OnCompletionListener() {
                                                @Override
                                                public void onCompletion(MediaPlayer mp) {
                                                    playIndex = -1;
                                                    myAdapter.notifyDataSetChanged();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFail(String erroInfo) {
                                            // Failures from superseded taps are ignored, so they
                                            // neither reset the current row nor show a toast.
                                            if (playRequest != request) {
                                                return;
                                            }
                                            playRequest = null;
                                            playIndex = -1;
                                            myAdapter.notifyDataSetChanged();
                                            ToastUtils.showToast(erroInfo);
                                        }
                                    });
                }
                // Redraws at once so the tapped row switches its icon and animation before the
                // audio is ready.
                myAdapter.notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return answerDetailList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    /**
     * Caches the row's child views once, so binding a row does not look them up again.
     */
    private static class VH extends RecyclerView.ViewHolder{

        private ColorLinearLayout cll_item_teacher_check_question_detail;
        private TextView tv_item_teacher_check_question_detail_score;
        private TextView tv_item_teacher_check_question_detail_type;
        private TextView tv_item_teacher_check_question_detail_time;
        private ImageView iv_item_teacher_check_question_detail;
        private LottieAnimationView lt_item_teacher_check_question_detail_1;
        private LottieAnimationView lt_item_teacher_check_question_detail_2;
        ColorLinearLayout cll_item_teacher_check_question_detail_comment;
        TextView tv_item_teacher_check_question_detail_comment;

        VH(@NonNull View itemView) {
            super(itemView);
            cll_item_teacher_check_question_detail = itemView.findViewById(R.id.cll_item_teacher_check_question_detail);
            tv_item_teacher_check_question_detail_score = itemView.findViewById(R.id.tv_item_teacher_check_question_detail_score);
            tv_item_teacher_check_question_detail_type = itemView.findViewById(R.id.tv_item_teacher_check_question_detail_type);
            tv_item_teacher_check_question_detail_time = itemView.findViewById(R.id.tv_item_teacher_check_question_detail_time);
            iv_item_teacher_check_question_detail = itemView.findViewById(R.id.iv_item_teacher_check_question_detail);
            lt_item_teacher_check_question_detail_1 = itemView.findViewById(R.id.lt_item_teacher_check_question_detail_1);
            lt_item_teacher_check_question_detail_2 = itemView.findViewById(R.id.lt_item_teacher_check_question_detail_2);
            cll_item_teacher_check_question_detail_comment = itemView.findViewById(R.id.cll_item_teacher_check_question_detail_comment);
            tv_item_teacher_check_question_detail_comment = itemView.findViewById(R.id.tv_item_teacher_check_question_detail_comment);
        }
    }

    /**
     * Serves the prepared SheetPlayFragment instances by index; the page count follows the shared
     * list's size.
     */
    private static class MyFragmentAdapter extends FragmentPagerAdapter {

        private List<SheetPlayFragment> fragments;

        MyFragmentAdapter(@NonNull FragmentManager fm, List<SheetPlayFragment> fragments) {
            super(fm);
            // Keeps a reference to the caller's list, not a copy, so changes to fragments in the
            // host show up here.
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
     * Index of the row drawn as playing, or -1 when none; it is set on tap, before its audio has
     * been downloaded.
     */
    int playIndex = -1;
    /**
     * Token of the latest row tap whose download may still start playback, or null when none.
     */
    private Object playRequest;
    /**
     * One SheetPlayFragment per parsed page, in page order; it is shared with the pager adapter.
     */
    private List<SheetPlayFragment> fragments = new ArrayList<>();


    /**
     * Gives BaseFragment the layout to inflate, whose ids findView looks up.
     */
    @Override
    protected int setContentView() {
        return R.layout.fragment_teacher_check_question_detail;
    }
}
