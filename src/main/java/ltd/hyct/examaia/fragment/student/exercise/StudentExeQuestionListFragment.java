/*
 * Shows a student's exercise groups for one paper and problem and lets the student open a group's
 * detail fragment. fetchData runs when the view is created and on every pull-to-refresh. Its
 * response refills the shared data list through StudentsExeQuestionBean.prepareData, rebuilds the
 * demo-video list, redraws the adapter and scrolls to the first unfinished group. Groups unlock in
 * order: a group is dimmed and ignores taps when the group before it is not done, and finished
 * groups are dimmed too. The opened child fragment reports answers back through changeData, which
 * merges them into the same list. The demo-video button plays a single video directly or opens a
 * reusable chooser dialog when there are several.
 */
package ltd.hyct.examaia.fragment.student.exercise;

import android.app.Dialog;
import android.graphics.Rect;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ltd.hyct.examaia.App;
import ltd.hyct.examaia.activity.VideoPlayActivity;
import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.EventTag;
import ltd.hyct.examaia.core.MyEvent;
import ltd.hyct.examaia.enums.QuestionResourceEnum;
import ltd.hyct.examaia.enums.QuestionResourceImgEnum;
import ltd.hyct.examaia.enums.SPEnum;
import ltd.hyct.examaia.moudle.StudentsExeQuestionBean;
import ltd.hyct.examaia.moudle.result.student.ResultStudentQuestionListBean;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.SharePUtils;
import ltd.hyct.examaia.util.UIUtils;
import ltd.hyct.examaia.util.common.DeviceUtil;
import ltd.ityll.pianopre_school_education.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements DataChangeAble so the second-level fragment opened from a row can push updated
 * question results back through changeData.
 */
public class StudentExeQuestionListFragment extends BaseFragment implements DataChangeAble {

    private SmartRefreshLayout refreshLayout;
    private RecyclerView recycle;
    private MyAdapter adapter;
    private String paperId;
    private String problemId;
    private String title;
    private TextView tvTitle;
    private ImageView ivBack;
    private int totalDay;
    /**
     * Groups shown by MyAdapter, each wrapping one or more per-question results; fetches clear and
     * refill this same list object, so the adapter and changeData always read the current
     * contents.
     */
    private List<StudentsExeQuestionBean> data = new ArrayList<>();
    private RelativeLayout rlAnni;
    private TextView tvComment;
    private LottieAnimationView ltGift;
    /**
     * One entry per distinct question that has a non-empty video URL, rebuilt on each successful
     * fetch and read at click time by the demo button and VideoAdapter.
     */
    private List<VideoData> videoDataList = new ArrayList<>();

    /**
     * Pairs the song title shown in the chooser dialog with the URL handed to VideoPlayActivity.
     */
    private static class VideoData {
        public String title;
        public String videoUrl;

        public VideoData(String title, String videoUrl) {
            this.title = title;
            this.videoUrl = videoUrl;
        }
    }

    /**
     * Created lazily on the first showChooseVideoDialog call and reused for later calls.
     */
    private Dialog chooseDialog;


    /**
     * Packs the arguments under the keys DATA1 to DATA4, which onViewCreated reads back, so the
     * key names in both places must match.
     */
    public static StudentExeQuestionListFragment newInstance(String paperId, String problemId, String title, int totalDay) {
        Bundle args = new Bundle();
        args.putString("DATA1", paperId);
        args.putString("DATA2", problemId);
        args.putString("DATA3", title);
        args.putInt("DATA4", totalDay);
        StudentExeQuestionListFragment fragment = new StudentExeQuestionListFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected int setContentView() {
        return R.layout.fragment_student_exe_question_list_new;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments are expected to be present because instances are built through newInstance.
        paperId = getArguments().getString("DATA1");
        problemId = getArguments().getString("DATA2");
        title = getArguments().getString("DATA3");
        totalDay = getArguments().getInt("DATA4");

        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);

        refreshLayout = findViewById(R.id.refresh_layout);
        recycle = findViewById(R.id.recycle);
        rlAnni = findViewById(R.id.rl_anni);
        tvComment = findViewById(R.id.tv_comment);
        ltGift = findViewById(R.id.lt_gift);

        tvTitle.setText(title);
        ivBack.setOnClickListener(v -> {
            getHostActivity().finish();
        });


        // Only pull-to-refresh is enabled; each refresh reloads the whole list rather than
        // appending pages.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(refreshLayout -> {
            fetchData();
        });

        // The request is only enqueued here; its callback later uses the adapter assigned just
        // below.
        fetchData();

        adapter = new MyAdapter();
        recycle.setAdapter(adapter);
        recycle.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        recycle.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, int itemPosition, @NonNull RecyclerView parent) {
                // Every row, including the last, gets 17dp of bottom spacing converted to pixels
                // for the device.
                outRect.bottom = DeviceUtil.dip2px(getHostActivity(), 17);
            }
        });

    }

    /**
     * Queries by paper, problem and the logged-in student's id from shared preferences, falling
     * back to an empty string when no id is stored.
     */
    private void fetchData() {
        Map<String, String> params = new HashMap<>();
        params.put("paperId", paperId);
        params.put("problemId", problemId);
        params.put("studentId", SharePUtils.getInstence().getStringData(SPEnum.USER_ID, ""));
        HttpRequestUtil.mRequestInterface.queryPaperQuestionStudentList(params).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String smg2) {
                // Stopping the refresh spinner before checking for errors means it stops on both
                // success and failure.
                refreshLayout.finishRefresh();
                if (!isError) {
                    data.clear();
                    // The body is a flat JSON array of per-question results; prepareData groups
                    // them into data.
                    List<ResultStudentQuestionListBean> rightData = GsonUtil.getInstance().getGson().fromJson(smg2, new TypeToken<List<ResultStudentQuestionListBean>>() {
                    }.getType());
                    StudentsExeQuestionBean.prepareData(rightData, data);

                    prepareVideoData(rightData);

                    adapter.notifyDataSetChanged();
                    // Scrolls to the first group that still has an unfinished question so the
                    // student lands on where to continue.
                    recycle.smoothScrollToPosition(findFirstOne());
                } else {
                    // On failure smg2 carries the message shown to the user.
                    toast(smg2);
                }
            }
        });

    }

    /**
     * Questions are de-duplicated with contains, which uses equals, keeping first-seen order.
     * Example: three results where two share one question give two QuestionBeans; if only one has
     * a video URL, the list holds one entry and a tap plays it directly.
     */
    private void prepareVideoData(List<ResultStudentQuestionListBean> rightData) {
        videoDataList.clear();
        List<ResultStudentQuestionListBean.QuestionBean> tempList = new ArrayList<>();
        for (ResultStudentQuestionListBean rightDatum : rightData) {
            if (!tempList.contains(rightDatum.getQuestion())) {
                tempList.add(rightDatum.getQuestion());
            }
        }

        for (ResultStudentQuestionListBean.QuestionBean questionBean : tempList) {
            VideoData videoData = new VideoData(questionBean.getSong(), questionBean.getVideoUrl());
            if (!TextUtils.isEmpty(videoData.videoUrl)) {
                videoDataList.add(videoData);
            }
        }

        // The click listener is replaced on each fetch and reads videoDataList when tapped, so it
        // always reflects the latest response.
        if (videoDataList.size() > 0) {
            rlAnni.setVisibility(View.VISIBLE);
            rlAnni.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (videoDataList.size() == 1) {
                        VideoPlayActivity.startMySlef("动画演示", videoDataList.get(0).videoUrl, null, getHostActivity());
                    } else {
                        showChooseVideoDialog();
                    }
                }
            });
        } else {
            rlAnni.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the index of the first group holding any question with completedNum below times, or
     * 0 when every question is finished or the list is empty. Example: group 0 fully done and
     * group 1 holding a question at 1 of 3 returns 1.
     */
    private int findFirstOne() {
        for (int i = 0; i < data.size(); i++) {
            for (int j = 0; j < data.get(i).getListBeans().size(); j++) {
                if (data.get(i).getListBeans().get(j).getCompletedNum() < data.get(i).getListBeans().get(j).getTimes()) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Posts the refresh event first so other screens reload, then copies the new best score and
     * completion count into every entry with the same questionId, since one question can sit in
     * several groups. Returns true only when every group reports done afterwards, and true for an
     * empty list.
     */
    @Override
    public boolean changeData(ResultStudentQuestionListBean bean) {
        EventBus.getDefault().post(new MyEvent(EventTag.EventStudentRefreshPagerList));
        boolean done = true;
        for (int i = 0; i < data.size(); i++) {
            StudentsExeQuestionBean studentsExeQuestionBean = data.get(i);
            for (ResultStudentQuestionListBean listBean : studentsExeQuestionBean.getListBeans()) {
                if (listBean.getQuestionId().equals(bean.getQuestionId())) {
                    listBean.setMaxAnswerScore(bean.getMaxAnswerScore());
                    listBean.setCompletedNum(bean.getCompletedNum());
                }
            }
            // The flag is folded over every group, not just the one that changed, so one
            // unfinished group anywhere makes the result false.
            done &= studentsExeQuestionBean.done();
        }
        adapter.notifyDataSetChanged();
        recycle.smoothScrollToPosition(findFirstOne());
        return done;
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

    private class MyAdapter extends RecyclerView.Adapter<VH> {

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(getHostActivity()).inflate(R.layout.adapter_student_exe_question_list_new, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // The first result of a group stands for the whole row: its question type picks the
            // background and label and its song is the title, so each group needs at least one
            // entry.
            StudentsExeQuestionBean bean = data.get(holder.getAdapterPosition());

            ResultStudentQuestionListBean data = bean.getListBeans().get(0);
            holder.rlContent.setBackgroundResource(QuestionResourceImgEnum.getMapValueByKey(data.getQuestion().getType()));

            // 前一组未完成时当前组置灰不可点，已完成的组也置灰
            if (holder.getAdapterPosition() == 0) {
                if (bean.done()) {
                    bean.alpha = true;
                } else {
                    bean.alpha = false;
                }
            } else {
                // The dim flag is stored on the bean so the click listener below checks the same
                // state. Example: with groups done, not done, not done, rows 0 and 2 are dimmed
                // and only row 1 opens.
                if (StudentExeQuestionListFragment.this.data.get(holder.getAdapterPosition() - 1).done()) {
                    if (bean.done()) {
                        bean.alpha = true;
                    } else {
                        bean.alpha = false;
                    }
                } else {
                    bean.alpha = true;
                }
            }
            // Dimmed rows are drawn at half opacity; others are fully opaque.
            holder.itemView.setAlpha((bean.alpha ? 0.5f : 1));

            holder.tvTitle.setText(data.getQuestion().getSong());

            holder.tvName.setText(QuestionResourceEnum.getMapValueByKey(data.getQuestion().getType()));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bean.alpha) {
                        return;
                    }
                    // Plays the app's click sound before opening the group.
                    App.getINSTANCE().mSoundPool.play(App.click, 1, 1, 0, 0, 1);
                    // Passing this fragment as parent lets the child call changeData; the child is
                    // added over R.id.holder and put on the back stack so Back returns to this
                    // list.
                    StudentExeQuestionSecondListFragment fragment = StudentExeQuestionSecondListFragment.newInstance(paperId, problemId, title, totalDay, bean);
                    fragment.setParentFragment(StudentExeQuestionListFragment.this);
                    getFragmentManager().beginTransaction().add(R.id.holder, fragment, fragment.getClass().getSimpleName()).addToBackStack(fragment.getClass().getSimpleName()).commit();
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    private class VideoAdapter extends RecyclerView.Adapter<VideoViewHolder> {

        @NonNull
        @Override
        public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VideoViewHolder(LayoutInflater.from(getHostActivity()).inflate(R.layout.adapter_choose_video, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
            // Each row shows one video title; tapping it opens the player for that URL.
            VideoData videoData = videoDataList.get(holder.getAdapterPosition());
            holder.tv.setText(videoData.title);
            holder.tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VideoPlayActivity.startMySlef("动画演示", videoData.videoUrl, null, getHostActivity());
                }
            });
        }

        @Override
        public int getItemCount() {
            return videoDataList.size();
        }
    }

    private static class VideoViewHolder extends RecyclerView.ViewHolder {
        public TextView tv;

        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.tv);
        }
    }

    /**
     * A fresh VideoAdapter is attached on every call so the dialog lists the current videoDataList
     * even when the dialog itself is reused.
     */
    private void showChooseVideoDialog() {
        if (chooseDialog == null) {
            chooseDialog = new Dialog(getHostActivity(), R.style.animateDialog);
            ViewGroup layout = (ViewGroup) LayoutInflater.from(getHostActivity()).inflate(R.layout.dialog_choose_video, null);
            chooseDialog.setContentView(layout);
        }
        ImageView ivClose = chooseDialog.findViewById(R.id.iv_close);
        LinearLayout llDialogCommonConfirmBg = chooseDialog.findViewById(R.id.ll_dialog_common_confirm_bg);
        RecyclerView recycle = chooseDialog.findViewById(R.id.recycle);
        recycle.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        recycle.setAdapter(new VideoAdapter());
        // 对话框复用时列表已有间距，不再重复添加
        if (recycle.getItemDecorationCount() == 0) {
            recycle.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, int itemPosition, @NonNull RecyclerView parent) {
                    outRect.bottom = DeviceUtil.dip2px(getHostActivity(), 10);
                }
            });
        }

        // The close listener is set again on each call, replacing the previous one.
        ivClose.setOnClickListener(v -> {
            chooseDialog.dismiss();
        });

        // 窗口居中，宽度为屏幕宽度减去40dp，高度自适应
        Window window = chooseDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        Display defaultDisplay = window.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Example: on a 1080px-wide display where 40dp is 120px, the dialog is 960px wide.
        attributes.width = defaultDisplay.getWidth() - UIUtils.dip2px(getHostActivity(), 40);
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);

        chooseDialog.show();//显示对话框
    }
}
