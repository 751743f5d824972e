/*
 * Runs a self-practice pitch exercise: it downloads a JSON list of target notes from the
 * question's URL, shows each note, and records the student singing it for five seconds. The audio
 * manager posts pitch readings to a handler, which keeps the reading closest to the current
 * target. When the countdown ends, that reading scores the note. Before the last note a short
 * score dialog appears and the next note loads; after the last note the mean of every note's score
 * is submitted. The fields current, currentPitch, currentNearestPitch and recording are shared by
 * the timer, the handler and the click listener.
 */
package ltd.hyct.examaia.fragment.student.exercise.self;

import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ltd.hyct.examaia.App;
import ltd.hyct.examaia.enums.QuestionResourceEnum;
import ltd.hyct.examaia.fragment.student.exercise.play.StudentBasePlayFragment;
import ltd.hyct.examaia.moudle.result.student.ResultStudentJsonBean;
import ltd.hyct.examaia.moudle.result.student.ResultStudentSelfQuestionListBean;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.audio.AudioRecordManager;
import ltd.hyct.examaia.weiget.ColorLinearLayout;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.hyct.examaia.weiget.PianoKeyBoardView;
import ltd.hyct.examaia.weiget.RoundProcessView;
import ltd.ityll.pianopre_school_education.R;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 功能描述： 学生做个人练习 音高
 */
public class StudentSelfPlayingPitchFragment extends StudentBasePlayFragment {
    private ImageView ivBack;
    private TextView tvTitle;
    private ImageView ivBook;
    /**
     * Question passed in under "DATA1". Its type decides whether the keyboard strip is shown, and
     * its URL supplies the note JSON.
     */
    private ResultStudentSelfQuestionListBean listBean;
    private ImageView iv;
    private ColorLinearLayout llKey;
    private PianoKeyBoardView keyboard;
    private RoundProcessView roundProcess;
    private LottieAnimationView ltGift;
    private CountDownTimer timer;
    private AudioRecordManager manager;
    private Handler handler;
    /**
     * Notes parsed from the downloaded JSON, in order. Each bean keeps its own score once its
     * recording ends.
     */
    private List<ResultStudentJsonBean> data = new ArrayList<>();
    /**
     * Index into data of the note on screen. changeData sets it, and it is compared with
     * data.size() - 1 to detect the last note.
     */
    private int current = 0;
    /**
     * Target pitch of the current note. Readings are compared against it, and pitch % 12 selects
     * the keyboard key and dot icon.
     */
    private int currentPitch = 0;
    /**
     * Closest rounded reading so far for the current note. Integer.MAX_VALUE means no reading has
     * been accepted yet, and changeData resets it for each note.
     */
    private int currentNearestPitch = Integer.MAX_VALUE;

    private Dialog scoreDialog;
    /**
     * True from the moment recording starts on a click until the timer finishes. It stops a second
     * press from restarting a recording mid-countdown.
     */
    private boolean recording = false;

    /**
     * The bean is stored under the key "DATA1", which onViewCreated reads back. The two keys must
     * stay identical.
     */
    public static StudentSelfPlayingPitchFragment newInstance(ResultStudentSelfQuestionListBean listBean) {

        Bundle args = new Bundle();
        args.putSerializable("DATA1", listBean);
        StudentSelfPlayingPitchFragment fragment = new StudentSelfPlayingPitchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_student_playing_pitch;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listBean = (ResultStudentSelfQuestionListBean) getArguments().getSerializable("DATA1");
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
        // The keyboard strip is shown only for PLAYING_PITCH questions. Other types hide it but
        // still run the same record-and-score flow.
        if (listBean.getType().equals(QuestionResourceEnum.PLAYING_PITCH.getKey())) {
            llKey.setVisibility(View.VISIBLE);
        } else {
            llKey.setVisibility(View.GONE);
        }
        // The download is started before the handler and manager exist. changeData runs later
        // through iv.post, and recording only starts when manager is non-null.
        getJsonData();
        // 记录录音中最接近目标音高的检测值
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Messages with what 0 carry a double[]. A reading is used only when element 2 and
                // element 1 both exceed 1.0, and element 1 is taken as the pitch.
                if (msg.what == 0) {
                    double[] result = (double[]) msg.obj;
                    if (result.length >= 3 && result[2] > 1.0) {
                        if (result[1] > 1.0) {
                            double pitch = result[1];
                            Log.e(TAG, "handleMessage: " + pitch);
                            // x is the distance of the best stored reading from the target, and y
                            // is the distance of the new raw reading. Example: target 60, stored
                            // 62 (x=2), reading 60.7 (y=0.7) replaces it with 61. While the
                            // sentinel is still set, x is huge, so the first qualifying reading is
                            // always kept.
                            int x = Math.abs(currentNearestPitch - currentPitch);
                            double y = Math.abs(currentPitch - pitch);
                            if (x > y) {
                                // The reading is rounded to the nearest semitone, so 59.6 is
                                // stored as 60 and scoring sees a value at most 0.5 from it.
                                currentNearestPitch = (int) Math.round(pitch);
                            }
                        }
                    }
                }
            }
        };
        // Giving the manager this handler routes its pitch readings into the nearest-reading logic
        // above.
        manager = AudioRecordManager.NewInstance();
        manager.setHandler(handler);
    }

    /**
     * Fetches the note list with an asynchronous GET on a new OkHttpClient. On failure only a
     * toast is shown, so no note loads and the record button never gets its click listener.
     */
    private void getJsonData() {
        Request request = new Request.Builder()
                .url(listBean.getUrl())
                .build();
        OkHttpClient okHttpClient = new OkHttpClient();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                toast("\u6587\u4ef6\u4e0b\u8f7d\u5931\u8d25");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // data is cleared before the parsed list is added, so the new response replaces
                // the old entries rather than appending to them. Only a non-empty list starts the
                // first note.
                String json = response.body().string();
                data.clear();
                data.addAll(GsonUtil.getInstance().getGson().fromJson(json, new TypeToken<List<ResultStudentJsonBean>>() {
                }.getType()));
                if (data.size() > 0) {
                    // OkHttp runs this callback off the main thread, so changeData is posted to
                    // the UI thread because it updates views.
                    iv.post(new Runnable() {
                        @Override
                        public void run() {
                            changeData(0);
                        }
                    });
                }
            }
        });
    }

    /**
     * Prepares the note at index. It sets the target, keyboard key, note image and dot icon,
     * resets the nearest reading and the progress ring, builds a fresh five-second timer and
     * rebinds the record click. It is called with 0 after the download and with the next index
     * from showSelfScoreDialog.
     */
    private void changeData(int index) {
        current = index;
        ResultStudentJsonBean bean = data.get(index);
        currentPitch = bean.getPitch();
        // Maps the pitch class to a key number from 1 to 12. For example, pitch 61 gives 61 % 12 =
        // 1, so key 2.
        int key = (currentPitch % 12) + 1;
        keyboard.setCurrent(key);
        String s = bean.getFileName();
        // The note picture comes from the app's assets under note/, named by the bean's file name.
        Glide.with(this)
                .load("file:///android_asset/note/" + s)
                .into(ivBook);
        currentNearestPitch = Integer.MAX_VALUE;
        int alter = bean.getAlter();
        // Natural pitch classes map straight to dot1 through dot7 (0, 2, 4, 5, 7, 9, 11). Each
        // black-key class uses the lower neighbour's icon when alter is 1 and the upper
        // neighbour's when alter is -1. For example, class 6 with alter -1 shows dot5. Any other
        // alter value leaves the previous icon in place.
        switch (bean.getPitch() % 12) {
            case 0:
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
                break;
            case 10:
                if (alter == 1) {
                    iv.setImageResource(R.mipmap.ic_dot6);
                } else if (alter == -1) {
                    iv.setImageResource(R.mipmap.ic_dot7);
                }
                break;
            case 11:
                iv.setImageResource(R.mipmap.ic_dot7);
                break;
        }

        roundProcess.setCurrent(0);
        // The timer lasts 5000 ms and ticks every 100 ms, bounding the recording window for this
        // note. onFinish reads this note's bean through the closure.
        timer = new CountDownTimer(5000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Converts the remaining time into percent elapsed. With 2000 ms left, 100 -
                // 2000*100/5000 = 60.
                roundProcess.setCurrent((int) (100 - millisUntilFinished * 100 / 5000));
            }

            @Override
            public void onFinish() {
                if (manager != null) {
                    manager.stopRecord();
                    recording = false;
                    ltGift.pauseAnimation();
                    roundProcess.setCurrent(0);
                    // If no reading was accepted, computeScore is skipped and the bean keeps
                    // whatever score it already had.
                    if (currentNearestPitch != Integer.MAX_VALUE)
                        bean.computeScore(currentNearestPitch);
                    // The last note leads to submission; any earlier note shows the score dialog,
                    // which then advances to the next note.
                    if (current >= data.size() - 1)
                        sendResult();
                    else
                        showSelfScoreDialog(bean.score);
                }
            }
        };
        roundProcess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording) return;
                // RECORD_AUDIO is requested on every press. Recording starts only when all
                // requested permissions are granted.
                XXPermissions.with(getHostActivity())
                        .permission("android.permission.RECORD_AUDIO")
                        .request(new OnPermission() {
                            @Override
                            public void hasPermission(List<String> granted, boolean all) {
                                if (all) {
                                    //开始录音
                                    if (manager != null) {
                                        manager.startRecord();
                                        ltGift.playAnimation();
                                        // The recorder, animation and timer start together, so the
                                        // five-second countdown covers exactly this recording.
                                        timer.start();
                                        recording = true;
                                    }
                                } else {
                                    toast("\u83b7\u53d6\u6743\u9650\u6210\u529f\uff0c\u90e8\u5206\u6743\u9650\u672a\u6b63\u5e38\u6388\u4e88");
                                }
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean never) {
                                // A permanent denial also opens the app's permission settings
                                // page, because no further prompt can be shown.
                                if (never) {
                                    toast("\u88ab\u6c38\u4e45\u62d2\u7edd\u6388\u6743\uff0c\u8bf7\u624b\u52a8\u6388\u4e88\u6743\u9650");
                                    // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                    XXPermissions.gotoPermissionSettings(getContext());
                                } else {
                                    toast("\u83b7\u53d6\u6743\u9650\u5931\u8d25");
                                }
                            }
                        });
            }
        });
    }

    /**
     * Submits the arithmetic mean of every note's score. For example, scores 80, 60 and 100 give
     * 240 / 3 = 80.
     */
    private void sendResult() {
        double d = 0.0;
        for (ResultStudentJsonBean bean : data) {
            d += bean.score;
        }
        selfSubmit(d / data.size(), "null", "null", listBean, 0);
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
        if (handler != null)
            handler.removeMessages(0);
        ltGift.pauseAnimation();
    }

    @Override
    protected void showSelfScoreDialog(double score) {
        if (scoreDialog == null) {
            scoreDialog = new Dialog(getHostActivity(), R.style.animateDialog);
            ViewGroup inflate = (ViewGroup) LayoutInflater.from(getHostActivity())
                    .inflate(R.layout.dialog_student_play_score,
                            null);
            scoreDialog.setContentView(inflate);
        }
        // Plays the app's star sound each time the dialog is shown.
        App.getINSTANCE().mSoundPool.play(App.star, 1, 1, 0, 0, 1);
        ImageView iv = scoreDialog.findViewById(R.id.iv);
        ColorTextView tvMain = scoreDialog.findViewById(R.id.tv_main);
        ColorTextView tvSecond = scoreDialog.findViewById(R.id.tv_second);
        TextView tvTip = scoreDialog.findViewById(R.id.tv_tip);
        scoreDialog.setCancelable(false);
        scoreDialog.setCanceledOnTouchOutside(false);
        // For example, a score of 60 fails the first test and passes the second, so it shows
        // star3.
        if (score >= 75) {
            iv.setImageResource(R.mipmap.ic_score_star4);
        } else if (score < 75 && score >= 50) {
            iv.setImageResource(R.mipmap.ic_score_star3);
        } else if (score < 50 && score >= 25) {
            iv.setImageResource(R.mipmap.ic_score_star2);
        } else if (score < 25 && score >= 0) {
            iv.setImageResource(R.mipmap.ic_score_star1);
        }
        // On the last note the dialog stays open and offers two choices: one restarts the exercise
        // through oneMoreTime, the other leaves by popping the back stack.
        if (current >= data.size() - 1) {
            tvMain.setVisibility(View.VISIBLE);
            tvSecond.setVisibility(View.VISIBLE);
            tvMain.setText("\u518d\u7ec3\u4e00\u904d");
            tvMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (scoreDialog != null && scoreDialog.isShowing()) {
                        scoreDialog.dismiss();
                    }
                    oneMoreTime();
                }
            });
            tvSecond.setText("\u7d2f\u4e86\uff0c\u6b47\u4f1a\u513f");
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
            // For earlier notes the dialog closes itself after 3000 ms. The next note loads
            // immediately beneath it with the buttons hidden.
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

        // Pins the dialog to the top of the screen at full display width, with height fitted to
        // its content.
        Window dialogWindow = scoreDialog.getWindow();
        dialogWindow.setGravity(Gravity.TOP);
        Display d = dialogWindow.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = d.getWidth(); // 宽度设置为全屏
        p.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度设置为内容的高度
        dialogWindow.setAttributes(p); // 设置生效
        scoreDialog.show();
    }

    @Override
    protected void changeSpeed(int speed) {

    }

    @Override
    protected void oneMoreTime() {
        getFragmentManager().popBackStack();
        StudentSelfPlayingPitchFragment fragment = newInstance(listBean);
        getFragmentManager().beginTransaction()
                .add(R.id.holder, fragment,
                        fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }


}
