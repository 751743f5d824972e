/*
 * Runs a timed pitch exercise: it downloads a list of target notes, shows each one as a staff
 * image, a highlighted piano key and a dot image, and records audio for five seconds per note.
 * Samples from AudioRecordManager arrive through a main-thread Handler that keeps the reading
 * closest to the target pitch. When the timer ends, the note is scored. The score dialog then
 * advances to the next note, or, after the last note, the average of all scores is submitted. The
 * fields current, currentPitch, currentNearestPitch and recording are shared by changeData, the
 * Handler, the CountDownTimer and the record button, so changeData must reset them before each
 * recording starts.
 */
package ltd.hyct.examaia.fragment.student.exercise.play;

import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;

import java.util.ArrayList;
import java.util.List;

import ltd.hyct.examaia.App;
import ltd.hyct.examaia.enums.QuestionResourceEnum;
import ltd.hyct.examaia.moudle.result.student.ResultStudentJsonBean;
import ltd.hyct.examaia.moudle.result.student.ResultStudentQuestionListBean;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.audio.AudioRecordManager;
import ltd.hyct.examaia.weiget.ColorLinearLayout;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.hyct.examaia.weiget.PianoKeyBoardView;
import ltd.hyct.examaia.weiget.RoundProcessView;
import ltd.ityll.pianopre_school_education.R;

public class StudentPlayingPitchFragment extends StudentBasePlayFragment {
    private ResultStudentQuestionListBean listBean;
    private String problemId;
    private String totalDay;

    /**
     * Packs the arguments under the keys DATA1 to DATA3, which onViewCreated reads back, so the
     * keys must match on both sides. oneMoreTime reuses this method to rebuild the same exercise.
     */
    public static StudentPlayingPitchFragment newInstance(ResultStudentQuestionListBean bean, String problemId, String totalDay) {

        Bundle args = new Bundle();
        args.putSerializable("DATA1", bean);
        args.putString("DATA2", problemId);
        args.putString("DATA3", totalDay);

        StudentPlayingPitchFragment fragment = new StudentPlayingPitchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Notes for this exercise, replaced as a whole by getJsonData. Each bean also carries the
     * score computed for it, which sendResult averages.
     */
    private List<ResultStudentJsonBean> data = new ArrayList<>();
    private PianoKeyBoardView keyboard;
    private ImageView iv;
    private ImageView ivBack;
    private ImageView ivBook;
    private TextView tvTitle;
    private LottieAnimationView ltGift;
    private ColorLinearLayout llKey;

    private Dialog scoreDialog;

    /**
     * Index of the note shown in data. The timer and the score dialog compare it with data.size()
     * - 1 to find the last note.
     */
    private int current = 0;
    /**
     * Target pitch of the current note, copied from the bean so the Handler can compare incoming
     * samples against it.
     */
    private int currentPitch = 0;

    private AudioRecordManager manager;
    private Handler handler;
    /**
     * Integer.MAX_VALUE marks that no usable sample has been kept yet for the current note.
     * onFinish skips scoring while it still holds this value.
     */
    private int currentNearestPitch = Integer.MAX_VALUE;
    private RoundProcessView roundProcess;
    /**
     * Set true only once permission is granted and recording has started, and cleared in onFinish.
     * Taps on the progress ring are ignored while it is true.
     */
    private boolean recording = false;
    private CountDownTimer timer;

    @Override
    protected int setContentView() {
        return R.layout.fragment_student_playing_pitch;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listBean = (ResultStudentQuestionListBean) getArguments().getSerializable("DATA1");
        problemId = getArguments().getString("DATA2");
        totalDay = getArguments().getString("DATA3");

        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        ivBook = findViewById(R.id.iv_book);
        iv = findViewById(R.id.iv);
        llKey = findViewById(R.id.ll_key);
        keyboard = findViewById(R.id.keyboard);
        roundProcess = findViewById(R.id.round_process);
        ltGift = findViewById(R.id.lt_gift);

        ltGift.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(v -> getFragmentManager().popBackStack());
        // The key panel is shown only for the PLAYING_PITCH question type; every other type hides
        // it.
        if (listBean.getQuestion().getType().equals(QuestionResourceEnum.PLAYING_PITCH.getKey())) {
            llKey.setVisibility(View.VISIBLE);
        }else{
            llKey.setVisibility(View.GONE);
        }

        getJsonData();

        // A Handler built with no Looper binds to the thread running onViewCreated, the main
        // thread. Its updates to currentNearestPitch therefore run on the same thread as the timer
        // callbacks that read it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    // The payload is a double array. Index 1 is read as the pitch, and index 2
                    // must also exceed 1 for the sample to count.
                    double[] obj = (double[]) msg.obj;
                    if (obj.length >= 3) {
                        if (obj[2] <= 1 || obj[1] <= 1) {
                            // too quiet to pick up a pitch, ignore this sample
                        } else {
                            double pitch = obj[1];
                            // currentNearestPitch starts at Integer.MAX_VALUE, so for a
                            // non-negative target the sentinel's distance is huge and the first
                            // accepted sample nearly always replaces it. Later samples replace it
                            // only when strictly closer. The stored value is rounded to the nearest
                            // int, so 61.8 is kept as 62.
                            if (Math.abs(currentNearestPitch - currentPitch) > Math.abs(currentPitch - pitch)) {
                                currentNearestPitch = (int) Math.round(pitch);
                            }
                        }
                    }
                }
            }
        };
        // The handler must be set on the manager before startRecord is called, or samples have
        // nowhere to go.
        manager = AudioRecordManager.NewInstance();
        manager.setHandler(handler);
    }

    private void getJsonData() {
        // Asks for the notes of this paper, question type and song for the given day. A successful
        // body is parsed as a JSON list of ResultStudentJsonBean.
        HttpRequestUtil.mRequestInterface.pagerQuestions(listBean.getPaperNum() + "", listBean.getQuestion().getType(), listBean.getQuestion().getSongId(), totalDay).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String data) {
                if (!isError) {
                    StudentPlayingPitchFragment.this.data.clear();
                    StudentPlayingPitchFragment.this.data.addAll(GsonUtil.getInstance().getGson().fromJson(data, new TypeToken<List<ResultStudentJsonBean>>() {
                    }.getType()));
                    // An empty list never calls changeData, so no timer or record button listener
                    // is set up. Posting through iv queues the first changeData on the view's UI
                    // thread.
                    if (StudentPlayingPitchFragment.this.data.size() > 0) {
                        iv.post(new Runnable() {
                            @Override
                            public void run() {
                                changeData(0);
                            }
                        });
                    }
                } else {
                    // Any request error shows a toast and leaves data as it was.
                    toast("资源异常");
                }
            }
        });
    }

    /**
     * Prepares one note for recording. It sets the target, keyboard key, staff image and dot
     * image, resets the nearest-pitch sentinel, and builds a new timer and click listener bound to
     * this note's bean.
     */
    private void changeData(int index) {
        this.current = index;
        ResultStudentJsonBean bean = data.get(index);
        currentPitch = bean.getPitch();
        // The keyboard takes the pitch class counted from 1; pitch 62 gives 62 % 12 = 2, so key 3.
        keyboard.setCurrent((bean.getPitch() % 12) + 1);
        Glide.with(this).load("file:///android_asset/note/" + bean.getFileName()).into(ivBook);
        currentNearestPitch = Integer.MAX_VALUE;
        int alter = bean.getAlter();
        // Each natural pitch class has its own dot. A black-key class uses the lower note's dot
        // when alter is 1, and the upper note's dot when alter is -1. For example, class 1 with
        // alter 1 shows dot1, and with alter -1 shows dot2. Any other alter leaves the previous
        // note's image in place.
        switch (bean.getPitch() % 12) {
            case 0:
                //DO
                iv.setImageResource(R.mipmap.ic_dot1);
                break;
            case 1:
                if (alter == 1) {
                    iv.setImageResource(R.mipmap.ic_dot1);
                } else if (alter == -1) {
                    iv.setImageResource(R.mipmap.ic_dot2);
                }
                break;
            case 2:
                //RE
                iv.setImageResource(R.mipmap.ic_dot2);
                break;
            case 3:
                if (alter == 1) {
                    iv.setImageResource(R.mipmap.ic_dot2);
                } else if (alter == -1) {
                    iv.setImageResource(R.mipmap.ic_dot3);
                }
                break;
            case 4:
                iv.setImageResource(R.mipmap.ic_dot3);
                break;
            case 5:
                //FA
                iv.setImageResource(R.mipmap.ic_dot4);
                break;
            case 6:
                if (alter == 1) {
                    iv.setImageResource(R.mipmap.ic_dot4);
                } else if (alter == -1) {
                    iv.setImageResource(R.mipmap.ic_dot5);
                }
                break;
            case 7:
                iv.setImageResource(R.mipmap.ic_dot5);
                //SO
                break;
            case 8:
                if (alter == 1) {
                    iv.setImageResource(R.mipmap.ic_dot5);
                } else if (alter == -1) {
                    iv.setImageResource(R.mipmap.ic_dot6);
                }
                break;
            case 9:
                iv.setImageResource(R.mipmap.ic_dot6);
                //LA
                break;
            case 10:
                if (alter == 1) {
                    iv.setImageResource(R.mipmap.ic_dot6);
                } else if (alter == -1) {
                    iv.setImageResource(R.mipmap.ic_dot7);
                }
                break;
            case 11:
                //SI
                iv.setImageResource(R.mipmap.ic_dot7);
                break;
        }

        roundProcess.setCurrent(0);
        // The timer lasts five seconds and ticks every 100 ms. The progress is the elapsed share
        // in percent: with 2000 ms left, 100 - 2000*100/5000 = 60.
        timer = new CountDownTimer(5000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                roundProcess.setCurrent((int) (100 - ((millisUntilFinished * 100) / 5000)));
            }

            @Override
            public void onFinish() {
                if (manager != null) {
                    manager.stopRecord();
                    ltGift.pauseAnimation();
                    recording = false;
                    roundProcess.setCurrent(0);
                    // If no sample passed the Handler's filter, computeScore is skipped, and
                    // bean.score keeps whatever value it already held.
                    if (currentNearestPitch != Integer.MAX_VALUE) {
                        bean.computeScore(currentNearestPitch);
                    }
                    // The last note submits the average directly. Every earlier note shows the
                    // score dialog, which also moves on to the next note.
                    if (current >= data.size() - 1) {
                        sendResult();
                    } else {
                        showScoreDialog(bean.score);
                    }
                }
            }
        };
        // This listener is replaced on every changeData call, and it starts whatever timer was
        // built most recently. The recording flag stops a second tap from restarting the manager
        // and timer mid-note.
        roundProcess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording) {
                    return;
                }
                if (manager != null) {
                    XXPermissions.with(getHostActivity()).permission("android.permission.RECORD_AUDIO").request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean all) {
                            // Recording starts only when every requested permission is granted; a
                            // partial grant only shows a toast.
                            if (all) {
                                manager.startRecord();
                                timer.start();
                                ltGift.playAnimation();
                                recording = true;
                            } else {
                                toast("获取权限成功，部分权限未正常授予");
                            }
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                            // quick marks a permanent denial. In that case the app opens the
                            // permission settings screen instead of asking again.
                            if (quick) {
                                toast("被永久拒绝授权，请手动授予权限");
                                XXPermissions.gotoPermissionSettings(getContext());
                            } else {
                                toast("获取权限失败");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Averages the per-note scores. For example, scores 80, 60 and 100 give 240 / 3 = 80. It is
     * only called after the last note, when data is non-empty, so the division has a non-zero
     * size.
     */
    private void sendResult() {
        double score = 0;
        for (ResultStudentJsonBean bean : data) {
            score += bean.score;
        }
        score = score / data.size();
        submit(score, "null", "null", listBean, problemId, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (manager != null) {
            manager.stopRecord();
        }
        if (timer != null) {
            timer.cancel();
        }
        if (handler != null) {
            // Dropping queued what-0 messages stops samples sent before stopRecord from updating
            // state after destruction.
            handler.removeMessages(0);
        }
        ltGift.pauseAnimation();
    }

    @Override
    protected void changeSpeed(int speed) {

    }

    /**
     * The dialog is inflated once and reused, so the listeners and views inside it are
     * reconfigured on every call.
     */
    protected void showScoreDialog(double score) {
        if (scoreDialog == null) {
            scoreDialog = new Dialog(getHostActivity(), R.style.animateDialog);
            ViewGroup view = (ViewGroup) LayoutInflater.from(getHostActivity()).inflate(R.layout.dialog_student_play_score, null);
            scoreDialog.setContentView(view);
        }
        App.getINSTANCE().mSoundPool.play(App.star, 1, 1, 0, 0, 1);
        ImageView iv = scoreDialog.findViewById(R.id.iv);
        ColorTextView tvMain = scoreDialog.findViewById(R.id.tv_main);
        ColorTextView tvSecond = scoreDialog.findViewById(R.id.tv_second);
        TextView tvTip = scoreDialog.findViewById(R.id.tv_tip);

        scoreDialog.setCancelable(false);
        scoreDialog.setCanceledOnTouchOutside(false);
        // The star image follows 25-point bands: 80 gives four stars, 60 gives three, 30 gives two
        // and 10 gives one. A negative score leaves the image from the previous showing.
        if (score >= 75) {
            iv.setImageResource(R.mipmap.ic_score_star4);
        } else if (score >= 50) {
            iv.setImageResource(R.mipmap.ic_score_star3);
        } else if (score >= 25) {
            iv.setImageResource(R.mipmap.ic_score_star2);
        } else if (score >= 0) {
            iv.setImageResource(R.mipmap.ic_score_star1);
        }
        // On the last note the dialog waits for a choice: retry the exercise through oneMoreTime,
        // or leave by popping the back stack. Both choices dismiss the dialog first.
        if (current >= data.size() - 1) {
            tvMain.setVisibility(View.VISIBLE);
            tvSecond.setVisibility(View.VISIBLE);
            tvMain.setText("再练一遍");
            tvSecond.setText("累了，歇会儿");
            tvMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (scoreDialog != null && scoreDialog.isShowing()) {
                        scoreDialog.dismiss();
                    }
                    oneMoreTime();
                }
            });
            tvSecond.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (scoreDialog != null && scoreDialog.isShowing()) {
                        scoreDialog.dismiss();
                    }
                    getFragmentManager().popBackStack();
                }
            });

        } else {
            // Earlier notes get no buttons. The dialog closes itself after 3000 ms, and the next
            // note is loaded at once, so its display is ready while the score is still shown.
            ivBack.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scoreDialog != null && scoreDialog.isShowing()) {
                        scoreDialog.dismiss();
                    }
                }
            }, 3000);
            changeData(++current);
            tvMain.setVisibility(View.GONE);
            tvSecond.setVisibility(View.GONE);
        }

        // The dialog is pinned to the top of the window and stretched to the full display width.
        Window dialogWindow = scoreDialog.getWindow();
        dialogWindow.setGravity(Gravity.TOP);
        Display d = dialogWindow.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = (int) d.getWidth(); // 宽度设置为屏幕
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT; // 高度随内容
        dialogWindow.setAttributes(p);
        scoreDialog.show();
    }

    @Override
    protected void oneMoreTime() {
        getFragmentManager().popBackStack();
        StudentPlayingPitchFragment fragment = StudentPlayingPitchFragment.newInstance(listBean, problemId, totalDay);
        fragment.setParentFragment(listFragment);
        getFragmentManager().beginTransaction().add(R.id.holder, fragment, fragment.getClass().getSimpleName()).addToBackStack(fragment.getClass().getSimpleName()).commit();
    }
}
