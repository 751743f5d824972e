/*
 * Shows a student's assignment days for one class as a vertical list and optionally plays a
 * recorded teacher comment. onViewCreated wires the views and calls getData, whose network
 * callback passes the parsed response to bindData. bindData fills papersBeanList, which
 * OuterAdapter reads for every row, switches between the list and the no-data view, and starts
 * downloading the comment audio into voicePath. showCommentVoiceDialog later plays that file
 * through a single MediaPlayer and dialog. Both are created on first use and are shared until
 * onDestroy releases them.
 */
package ltd.hyct.examaia.fragment.student.exercise;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.media.MediaPlayer;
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
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.core.MyEvent;
import ltd.hyct.examaia.enums.SPEnum;
import ltd.hyct.examaia.file.FileDownloanListener;
import ltd.hyct.examaia.file.FileManager;
import ltd.hyct.examaia.fragment.student.exercise.history.StudentExerciseHistoryFragment;
import ltd.hyct.examaia.moudle.result.student.ResultStudentPaperList;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.SharePUtils;
import ltd.hyct.examaia.util.common.DateUtil;
import ltd.hyct.examaia.util.common.DeviceUtil;
import ltd.hyct.examaia.weiget.ColorRelativeLayout;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.ityll.pianopre_school_education.R;

/**
 * 功能：作业列表
 */

public class StudentExerciseListFragment extends BaseFragment {

    private ImageView ivBack;
    private TextView tvSum;
    private TextView tvTime;
    private TextView tvHistory;
    private SmartRefreshLayout refreshLayout;
    private RecyclerView recycle;
    private OuterAdapter adapter;
    /**
     * Backing list for OuterAdapter. It is cleared and refilled in place on each bind so the
     * adapter keeps the same list reference.
     */
    private List<ResultStudentPaperList.PapersBean> papersBeanList = new ArrayList<>();
    private String classId;
    private LinearLayout llNoData;
    private TextView tvComment;
    private LottieAnimationView ltGift;
    /**
     * Last non-null response. showCommentVoiceDialog checks its voice URL before opening.
     */
    private ResultStudentPaperList result;
    private RelativeLayout rl_fragment_student_exercise_list;
    /**
     * Local file of the downloaded comment audio. It stays null until the download's onFinish
     * runs, so the dialog cannot open before then.
     */
    private String voicePath;
    private MediaPlayer mediaPlayer;
    private Dialog voiceDialog;
    /**
     * Path currently loaded into mediaPlayer. It lets a reopened dialog skip reset and prepare
     * when voicePath has not changed.
     */
    private String preparedPath;
    /**
     * Playback flag written by the UI listeners. It decides whether a tap pauses or starts
     * playback and whether closing needs to stop audio.
     */
    private volatile boolean isPlaying = false;

    /**
     * The class id travels in the arguments bundle under "DATA1", where onViewCreated reads it
     * back.
     */
    public static StudentExerciseListFragment newInstance(String classId) {
        Bundle b = new Bundle();
        b.putString("DATA1", classId);
        StudentExerciseListFragment fragment = new StudentExerciseListFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_student_exercise_list;
    }

    /**
     * The list's gift animation runs only while the fragment is resumed and is paused in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        ltGift.playAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        ltGift.pauseAnimation();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments() is non-null only when the fragment was built through newInstance.
        classId = getArguments().getString("DATA1");
        ivBack = findViewById(R.id.iv_back);
        tvHistory = findViewById(R.id.tv_history);
        tvSum = findViewById(R.id.tv_sum);
        tvTime = findViewById(R.id.tv_time);
        refreshLayout = findViewById(R.id.refresh_layout);
        recycle = findViewById(R.id.recycle);
        llNoData = findViewById(R.id.ll_no_data);
        tvComment = findViewById(R.id.tv_comment);
        ltGift = findViewById(R.id.lt_gift);
        rl_fragment_student_exercise_list = findViewById(R.id.rl_fragment_student_exercise_list);
        ivBack.setOnClickListener((v) ->
                getHostActivity().finish());
        // Only pull-to-refresh is enabled, because the whole list comes from one request.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                getData();
            }
        });
        recycle.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        adapter = new OuterAdapter();
        recycle.setAdapter(adapter);
        /*每项底部留出间距*/
        recycle.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, int itemPosition, @NonNull RecyclerView parent) {
                // Adds a 20dp gap below every row, converted to pixels for the current density.
                outRect.bottom = DeviceUtil.dip2px(getHostActivity(), 20);
            }
        });
        tvHistory.setOnClickListener((v) ->
                FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(),
                        StudentExerciseHistoryFragment.newInstance(classId))
        );
        // Tapping the empty view retries the load with a loading dialog. Pull-to-refresh instead
        // shows its own header.
        llNoData.setOnClickListener((v) -> {
            showLoadingDialog();
            getData();
        });
        // The initial load shows a blocking loading dialog; getData's callback dismisses it.
        showLoadingDialog();
        getData();
    }


    /**
     * Queries the newest assignment record using classId and the user id stored in shared
     * preferences. An empty string is sent if no id is stored.
     */
    private void getData() {
        Map<String, String> map = new HashMap<>();
        map.put("classId", classId);
        map.put("studentId", SharePUtils.getInstence().getStringData(SPEnum.USER_ID, ""));
        HttpRequestUtil.mRequestInterface.queryProblemRecordNewest(map).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String body) {
                // Both the loading dialog and the refresh header are finished before the result is
                // checked, so either way of loading is closed on success and on error.
                dismissLoadingDialog();
                refreshLayout.finishRefresh();
                if (!isError) {
                    // A successful body is parsed with Gson. A null result, such as from a "null"
                    // body, sends bindData down its no-data branch.
                    ResultStudentPaperList r = GsonUtil.getInstance().getGson().fromJson(body, ResultStudentPaperList.class);
                    bindData(r);
                } else {
                    // On error, body carries the message that is shown to the user.
                    toast(body);
                }
            }
        });
    }

    /**
     * Another screen can post EventStudentRefreshPagerList to make this list reload without a
     * loading dialog.
     */
    @Override
    public void onMainThreadEvent(MyEvent event) {
        super.onMainThreadEvent(event);
        switch (event.getTag()) {
            case EventStudentRefreshPagerList:
                getData();
                break;
        }
    }

    /**
     * Applies one response to the screen: the comment banner, the header texts, the rows, and
     * whether the list or the empty view is visible.
     */
    private void bindData(ResultStudentPaperList r) {
        // A null response clears the rows and shows the empty view. The adapter is not notified
        // and result keeps its previous value.
        if (r == null) {
            papersBeanList.clear();
            llNoData.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
            return;
        }
        result = r;
        // The comment banner is shown only when a voice URL exists. Its file is downloaded now,
        // and only onFinish records a path, so a failed download leaves voicePath unchanged.
        if (!TextUtils.isEmpty(r.getVoiceUrl())) {
            rl_fragment_student_exercise_list.setVisibility(View.VISIBLE);
            FileManager.getInstance().downloadFileByFileUrl(r.getVoiceUrl(), FileManager.PATH_试题, new FileDownloanListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onFinish(String destFilePath) {
                    voicePath = destFilePath;
                }

                @Override
                public void onFail(String message) {

                }
            });
        } else {
            rl_fragment_student_exercise_list.setVisibility(View.GONE);
        }
        // The header shows the day count from the response and the start time reduced to a
        // year-month-day date.
        tvSum.setText(r.getDays() + "天的作业");
        tvTime.setText("布置时间：" + DateUtil.formYMDHmsToYMD(r.getProblemBeginTime()));
        // Clearing before addAll means a response with null papers leaves an empty list, which
        // then selects the empty view below.
        papersBeanList.clear();
        if (r.getPapers() != null) {
            papersBeanList.addAll(r.getPapers());
        }
        adapter.notifyDataSetChanged();
        if (papersBeanList.size() == 0) {
            llNoData.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        } else {
            llNoData.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
        }
        // The listener is attached again on every bind. It reads result and voicePath only when
        // tapped, so it always uses the latest values.
        tvComment.setOnClickListener((v) ->
                showCommentVoiceDialog()
        );
    }

    /**
     * Opens the teacher-comment player only when a voice URL exists and its file has been
     * downloaded; otherwise a tap does nothing.
     */
    private void showCommentVoiceDialog() {
        if (result != null && !TextUtils.isEmpty(result.getVoiceUrl()) && !TextUtils.isEmpty(voicePath)) {
            // The dialog and MediaPlayer are created together once. Later opens reuse both, so the
            // null check on voiceDialog also guards mediaPlayer.
            if (voiceDialog == null) {
                voiceDialog = new Dialog(getHostActivity(), R.style.animateDialog);
                ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getHostActivity()).inflate(R.layout.dialog_student_exe_list_teacher_comment, null);
                voiceDialog.setContentView(viewGroup);
                mediaPlayer = new MediaPlayer();
            }
            if (!voicePath.equals(preparedPath)) {
                try {
                    // preparedPath is nulled first, so a failed prepare forces the next open to
                    // reset and prepare again instead of using a half-loaded player.
                    preparedPath = null;
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(voicePath);
                    mediaPlayer.prepare();
                    preparedPath = voicePath;
                } catch (IOException e) {
                    e.printStackTrace();
                    toast("资源错误！");
                    return;
                }
            }
            // These views belong to the reused dialog. The listeners below are rebound on every
            // open and capture the same instances each time.
            ColorRelativeLayout rl_content = voiceDialog.findViewById(R.id.rl_content);
            LottieAnimationView lt_gift = voiceDialog.findViewById(R.id.lt_gift);
            TextView tv_time = voiceDialog.findViewById(R.id.tv_time);
            ImageView iv_close = voiceDialog.findViewById(R.id.iv_close);
            // Tapping the content toggles playback. Stopping pauses, rewinds to 1 ms and resets
            // the animation to frame 1, so the next start plays from the beginning.
            rl_content.setOnClickListener((v) -> {
                if (isPlaying) {
                    isPlaying = false;
                    mediaPlayer.pause();
                    mediaPlayer.seekTo(1);
                    lt_gift.setFrame(1);
                    lt_gift.pauseAnimation();
                } else {
                    isPlaying = true;
                    mediaPlayer.start();
                    lt_gift.playAnimation();
                }
            });
            // When playback ends on its own, the player and animation are rewound the same way and
            // the flag is cleared, so the next tap starts again.
            mediaPlayer.setOnCompletionListener((MediaPlayer mp) -> {
                isPlaying = false;
                mediaPlayer.seekTo(1);
                lt_gift.setFrame(1);
                lt_gift.pauseAnimation();
            });

            iv_close.setOnClickListener((v) -> {
                if (isPlaying) {
                    isPlaying = false;
                    mediaPlayer.pause();
                    mediaPlayer.seekTo(1);
                    lt_gift.setFrame(1);
                    lt_gift.pauseAnimation();
                }
                voiceDialog.dismiss();
            });

            // The duration is in milliseconds and is shown as whole seconds, so 12800 ms appears
            // as "12s".
            tv_time.setText(mediaPlayer.getDuration() / 1000 + "s");

            Window dialogWindow = voiceDialog.getWindow();
            dialogWindow.setGravity(Gravity.CENTER);
            WindowManager m = dialogWindow.getWindowManager();
            Display d = m.getDefaultDisplay(); // 获取屏幕宽、高度
            WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
            // The dialog takes the full display width and wraps its content height.
            p.width = (int) (d.getWidth()); // 宽度设置为屏幕宽度
            p.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialogWindow.setAttributes(p);
            // Back press and outside taps cannot close the dialog; only the close icon dismisses
            // it.
            voiceDialog.setCancelable(false);
            voiceDialog.setCanceledOnTouchOutside(false);
            voiceDialog.show();
            // Any dismissal stops playback the same way the close icon does, resetting the flag,
            // position and animation frame.
            voiceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (isPlaying) {
                        isPlaying = false;
                        mediaPlayer.pause();
                        mediaPlayer.seekTo(1);
                        lt_gift.setFrame(1);
                        lt_gift.pauseAnimation();
                    }
                }
            });
        }
    }

    /**
     * Dismissing the dialog first clears the playing state. The player is then released, and after
     * that it must not be used again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (voiceDialog != null) {
            isPlaying = false;
            voiceDialog.dismiss();
        }
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            mediaPlayer.release();
        }
    }

    /**
     * Builds one row per day from papersBeanList. A day is enabled only if it is unfinished and is
     * either the first day or follows a finished day.
     */
    private class OuterAdapter extends RecyclerView.Adapter<VH_OUTER> {

        @NonNull
        @Override
        public VH_OUTER onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH_OUTER(LayoutInflater.from(getHostActivity()).inflate(R.layout.adapter_student_exelist, parent, false));

        }

        @Override
        public void onBindViewHolder(@NonNull VH_OUTER holder, int position) {
            // The bean and the day number both come from the adapter position, so row N shows the
            // label for day N+1.
            ResultStudentPaperList.PapersBean bean = papersBeanList.get(holder.getAdapterPosition());
            // Backgrounds cycle day1, day2, day3 by position modulo 3.
            switch (holder.getAdapterPosition() % 3) {
                case 0:
                    holder.llAll.setBackgroundResource(R.mipmap.ic_student_exe_list_bg_day1);
                    break;
                case 1:
                    holder.llAll.setBackgroundResource(R.mipmap.ic_student_exe_list_bg_day2);
                    break;
                case 2:
                    holder.llAll.setBackgroundResource(R.mipmap.ic_student_exe_list_bg_day3);
                    break;
            }
            holder.tvName.setText("第" + (holder.getAdapterPosition() + 1) + "天");
            holder.tvSum.setText("已做" + bean.getCompletedNum() + "道/共" + bean.getTotalNum() + "道");
            // The arrow and click listener are reset before the branches run, because a recycled
            // holder may still carry an enabled row's state.
            holder.iv.setVisibility(View.INVISIBLE);
            holder.itemView.setOnClickListener(null);
            /*已完成*/
            if (bean.getCompletedNum() >= bean.getTotalNum()) {
                holder.tvGo.setVisibility(View.GONE);
                holder.tvDone.setVisibility(View.VISIBLE);
            } else {
                holder.tvDone.setVisibility(View.GONE);
                // For later days, the previous day must have completed exactly equal to total. For
                // example, with [3/3, 1/4, 0/2], day 2 is enabled with the "继续完成" label and day 3
                // stays locked, because 1 is not equal to 4.
                if (holder.getAdapterPosition() - 1 >= 0) {
                    /*如果本天未完成，前一天完成*/
                    if (bean.getCompletedNum() < bean.getTotalNum() && papersBeanList.get(holder.getAdapterPosition() - 1).getTotalNum() == papersBeanList.get(holder.getAdapterPosition() - 1).getCompletedNum()) {
                        holder.itemView.setOnClickListener((v) -> {
                            FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), StudentExeQuestionListFragment.newInstance(bean.getPaperId(), bean.getProblemId(), holder.tvName.getText().toString(), papersBeanList.size()));
                        });
                        holder.tvGo.setVisibility(View.VISIBLE);
                        holder.iv.setVisibility(View.VISIBLE);
                        if (bean.getCompletedNum() == 0) {
                            holder.tvGo.setText("去完成");
                        } else {
                            holder.tvGo.setText("继续完成");
                        }
                    } else {
                        holder.tvGo.setVisibility(View.GONE);
                    }
                } else {
                    // The first day is enabled whenever it is unfinished. The next screen receives
                    // paper and problem ids, the day label and the total day count.
                    holder.itemView.setOnClickListener((v) -> {
                        FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), StudentExeQuestionListFragment.newInstance(bean.getPaperId(), bean.getProblemId(), holder.tvName.getText().toString(), papersBeanList.size()));
                    });
                    holder.tvGo.setVisibility(View.VISIBLE);
                    holder.iv.setVisibility(View.VISIBLE);
                    if (bean.getCompletedNum() == 0) {
                        holder.tvGo.setText("去完成");
                    } else {
                        holder.tvGo.setText("继续完成");
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return papersBeanList.size();
        }
    }

    /**
     * Holds one day row's views, looked up once when the row is inflated.
     */
    private class VH_OUTER extends RecyclerView.ViewHolder {

        private TextView tvName;
        private TextView tvSum;
        private ColorTextView tvGo;
        private ColorTextView tvDone;
        private RelativeLayout llAll;
        private ImageView iv;

        VH_OUTER(@NonNull View itemView) {
            super(itemView);
            llAll = itemView.findViewById(R.id.ll_all);
            iv = itemView.findViewById(R.id.iv);
            tvName = itemView.findViewById(R.id.tv_name);
            tvSum = itemView.findViewById(R.id.tv_sum);
            tvGo = itemView.findViewById(R.id.tv_go);
            tvDone = itemView.findViewById(R.id.tv_done);
        }
    }
}
