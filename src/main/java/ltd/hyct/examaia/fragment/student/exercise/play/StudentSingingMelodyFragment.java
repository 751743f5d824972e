/*
 * Runs a sing-along melody exercise: a background thread parses the score at zipPath into
 * XmlDateMine, then dataComplete builds one SheetPlayFragment2 page per PageBean in the ViewPager
 * and loads a backing track through setData. Tapping the round record button asks for microphone
 * permission and starts a count-in. _startRecord then starts the recorder and the MediaPlayer
 * together, and a 16 ms handler loop feeds the playback position to every page so the pager
 * follows the music. When the track completes, recording stops. The AudioRecordFileEvent handler
 * uploads the recording and the musicxml file, requests a score and submits it. The left,
 * recording and playing flags are shared by the click handlers, the player callbacks and the
 * upload chain.
 */
package ltd.hyct.examaia.fragment.student.exercise.play;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ltd.hyct.examaia.core.EventTag;
import ltd.hyct.examaia.core.MyEvent;
import ltd.hyct.examaia.file.FileManager;
import ltd.hyct.examaia.file.FileUploadListener;
import ltd.hyct.examaia.fragment.SheetPlayFragment2;
import ltd.hyct.examaia.moudle.event.AudioRecordFileEvent;
import ltd.hyct.examaia.moudle.result.student.ResultStudentQuestionListBean;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.audio.AudioRecordManager;
import ltd.hyct.examaia.weiget.RoundProcessView;
import ltd.hyct.examaia.xmldata.MusicDatabean;
import ltd.hyct.examaia.xmldata2.PageBean;
import ltd.hyct.examaia.xmldata2.XmlDateMine;
import ltd.ityll.pianopre_school_education.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StudentSingingMelodyFragment extends StudentBasePlayFragment {

    private ImageView ivBack;
    private TextView tvTitle;
    private ImageView ivSet;
    private ViewPager viewpager;
    private RelativeLayout rlBottom;
    private LinearLayout llLeft;
    private ImageView tvLeft;
    private LinearLayout llRight;
    private ImageView tvRight;
    private RoundProcessView roundProcess;
    private LottieAnimationView ltGift;


    /**
     * Directory of the unpacked score: it is parsed as a whole, and "1.musicxml" inside it is
     * uploaded for scoring.
     */
    private String zipPath;
    private ResultStudentQuestionListBean listBean;
    private String problemId;
    /**
     * Stays null until the background parse finishes, which is why the hand and record clicks
     * check it before touching the player.
     */
    private XmlDateMine musicDatabean;
    /**
     * Created in dataComplete, so it is null until parsing succeeds; message 1 is the only message
     * it handles.
     */
    private Handler loopHandler;
    private MediaPlayer mediaPlayer;
    /**
     * True while the player runs for a take; checkPrecess moves pages only while it is set.
     */
    private boolean playing;
    private AudioRecordManager manager;
    /**
     * Selects the left-hand track in setData and is sent as StaffIndex "1" (left) or "0" (right)
     * when scoring.
     */
    private boolean left = false;
    /**
     * Blocks hand switching and new record taps while a take is in progress; cleared by
     * stopRecord.
     */
    private boolean recording = false;
    /**
     * Index of the first page that holds any beats; resetPager returns there after each take, and
     * it stays 0 if no page has beats.
     */
    private int firstPage = 0;
    /**
     * The same list instance is handed to MyFragmentAdapter, so clearing or filling it here
     * changes what the adapter serves.
     */
    private List<SheetPlayFragment2> fragments = new ArrayList<>();

    /**
     * Defaults beatType to 3 and the accompaniment flag to true.
     */
    public static StudentSingingMelodyFragment newInstance(String zipPath, ResultStudentQuestionListBean listBean, String problemId) {
        return newInstance(zipPath, listBean, problemId, 3);
    }

    public static StudentSingingMelodyFragment newInstance(String zipPath, ResultStudentQuestionListBean listBean, String problemId, int beatType) {
        return newInstance(zipPath, listBean, problemId, beatType, true);
    }

    /**
     * Arguments go under the keys DATA1 to DATA5; onCreate here reads only the first three.
     */
    public static StudentSingingMelodyFragment newInstance(String zipPath, ResultStudentQuestionListBean listBean, String problemId, int beatType, boolean zhuxuanstate) {
        Bundle bundle = new Bundle();
        bundle.putString("DATA1", zipPath);
        bundle.putSerializable("DATA2", listBean);
        bundle.putString("DATA3", problemId);
        bundle.putInt("DATA4", beatType);
        bundle.putBoolean("DATA5", zhuxuanstate);
        StudentSingingMelodyFragment fragment = new StudentSingingMelodyFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        zipPath = getArguments().getString("DATA1");
        listBean = (ResultStudentQuestionListBean) getArguments().getSerializable("DATA2");
        problemId = getArguments().getString("DATA3");
    }



    /**
     * Pops this fragment and pushes a fresh one with the current saved speed and accompaniment
     * state, so a retry starts again from parsing with cleared flags and a new player.
     */
    @Override
    protected void oneMoreTime() {
        getFragmentManager().popBackStack();
        StudentSingingMelodyFragment fragment = newInstance(zipPath, listBean, problemId, getToSaveSpeed(), isZhuxuanlystate());
        // Carries the link to the list fragment over to the new instance.
        fragment.setParentFragment(listFragment);
        getFragmentManager().beginTransaction().add(R.id.holder, fragment, fragment.getClass().getSimpleName()).addToBackStack(fragment.getClass().getSimpleName()).commit();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ivBack=(ImageView)findViewById(R.id.iv_back);tvTitle=(TextView)findViewById(R.id.tv_title); ivSet=(ImageView)findViewById(R.id.iv_set);viewpager=(ViewPager)findViewById(R.id.viewpager);
        rlBottom = findViewById(R.id.rl_bottom);llLeft=(LinearLayout)findViewById(R.id.ll_left);tvLeft=(ImageView)findViewById(R.id.tv_left);
        llRight=(LinearLayout)findViewById(R.id.ll_right);tvRight=(ImageView)findViewById(R.id.tv_right);
        roundProcess=(RoundProcessView)findViewById(R.id.round_process);ltGift=(LottieAnimationView)findViewById(R.id.lt_gift);

        ivBack.setOnClickListener(v -> getFragmentManager().popBackStack());
        // The settings icon opens the speed dialog; it is made unclickable while a take is
        // running.
        ivSet.setVisibility(View.VISIBLE);ivSet.setOnClickListener(v -> showChangeSpeedDialog());
        ltGift.setVisibility(View.VISIBLE);
        // A tap only acts when it changes the hand. If the score is not parsed yet, only the
        // images change, and the later setData call in dataComplete picks up the chosen hand.
        llLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording) {
                    return;
                }
                if (!left) {
                    left = true;
                    changeHand();
                    if (musicDatabean != null) {
                        setData();
                    }
                }
            }
        });
        // Mirror of the left handler: switches to the right hand and reloads the right-hand track.
        llRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording) {
                    return;
                }
                if (left) {
                    left = false;
                    changeHand();
                    if (musicDatabean != null) {
                        setData();
                    }
                }
            }
        });
        // Parsing runs off the UI thread. The result is handed back through the pager's queue and
        // then runOnUiThread, because dataComplete reads the pager's width and height and must
        // touch views on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    musicDatabean = XmlDateMine.parseFromXml(zipPath);
                    viewpager.post(new Runnable() {
                        @Override
                        public void run() {
                            getHostActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dataComplete();
                                }
                            });
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    // On a parse failure only a toast is shown; the pager stays empty and the
                    // record button gets no listener.
                    getHostActivity().runOnUiThread(() -> toast("资源错误！"));
                }
            }
        }).start();
        prepareRecord();
        // Sets the initial hand images; left starts false, so the right hand is shown as active.
        changeHand();
    }

    private void changeHand() {
        tvLeft.setImageResource(left ? R.mipmap.ic_sing_left_on : R.mipmap.ic_sing_left_off);
        tvRight.setImageResource(left ? R.mipmap.ic_sing_right_off : R.mipmap.ic_sing_right_on);
    }

    private void prepareRecord() {
        manager = AudioRecordManager.NewInstance();
    }

    /**
     * Each page fragment is sized to the pager's current width and height. The offscreen limit of
     * 10 keeps up to ten pages on each side alive while checkPrecess pushes positions to them.
     */
    private void dataComplete() {
        fragments.clear();
        for (PageBean pageBean : musicDatabean.pageBeans) {
            fragments.add(SheetPlayFragment2.newInstance(pageBean, viewpager.getWidth(), viewpager.getHeight()));
        }
        viewpager.setOffscreenPageLimit(10);
        viewpager.setAdapter(new MyFragmentAdapter(getChildFragmentManager(), fragments));
        // Self-rescheduling poll: each message 1 runs checkPrecess and queues the next one 16 ms
        // later, roughly 60 times a second, until onCompletion or onDestroy removes it. Removing
        // before sending keeps only one pending message at a time.
        loopHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    checkPrecess();
                    loopHandler.removeMessages(1);
                    loopHandler.sendEmptyMessageDelayed(1, 16);
                }
            }
        };

        // Skips leading pages with no beats. For example, with a title page 0 and notes starting
        // on page 1, the pager opens on page 1 and firstPage becomes 1.
        for (int i = 0; i < musicDatabean.pageBeans.size(); i++) {
            if (musicDatabean.pageBeans.get(i).beatBeans.size() > 0) {
                viewpager.setCurrentItem(i);
                firstPage=i;
                break;
            }
        }
        // Listener is attached only after parsing, so loopHandler and musicDatabean exist by the
        // time a take starts.
        roundProcess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording) {
                    return;
                }
                if (musicDatabean != null) {
                    XXPermissions.with(getHostActivity())
                            .permission("android.permission.RECORD_AUDIO")
                            .request(new OnPermission() {
                                @Override
                                public void hasPermission(List<String> granted, boolean isAll) {
                                    // Settings are locked for the whole take and unlocked again in
                                    // the player's completion callback. The count-in gets the time
                                    // signature numerator and denominator plus the score speed.
                                    if (isAll) {
                                        ivSet.setClickable(false);
                                        countDownForRecord(musicDatabean.numberator, musicDatabean.speed, musicDatabean.denominator);
                                    } else {
                                        toast("获取权限成功，部分权限未正常授予");
                                    }
                                }

                                @Override
                                public void noPermission(List<String> denied, boolean quick) {
                                    // quick marks a permanent denial, so the user is sent to the
                                    // app's permission settings instead.
                                    if (quick) {
                                        toast("被永久拒绝授权，请手动授予权限");
                                        //如果是被永久拒绝就跳转到应用权限系统设置页面
                                        XXPermissions.gotoPermissionSettings(getContext());
                                    } else {
                                        toast("获取权限失败");
                                    }
                                }
                            });
                }
            }
        });
        // Loads the track for the current hand once the pages exist.
        setData();
    }

    /**
     * Releases any previous player first. The track is chosen by the current hand. If that track
     * is missing, the fallbacks are "乐团", then the left track, then the right track. With none
     * found, the host activity is finished. Other exceptions are printed and handled the same way.
     */
    private void setData() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        try {
            mediaPlayer = new MediaPlayer();
            MusicDatabean.FileInfo fileByName = null;
            if (left) {
                fileByName = musicDatabean.getFileByName("钢琴左手");
            } else {
                fileByName = musicDatabean.getFileByName("钢琴右手");
            }
            if (fileByName == null) {
                fileByName = musicDatabean.getFileByName("乐团");
            }
            if (fileByName == null) {
                fileByName = musicDatabean.getFileByName("钢琴左手");
            }
            if (fileByName == null) {
                fileByName = musicDatabean.getFileByName("钢琴右手");
            }
            if (fileByName == null) {
                toast("资源错误！");
                getHostActivity().finish();
                return;
            }
            mediaPlayer.setDataSource(fileByName.path);
            mediaPlayer.prepare();
            // End of track closes the take: it stops the poll, rewinds, unlocks settings and
            // resets pages. If a recording is active, it also pauses the animation and stops the
            // recorder.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    loopHandler.removeMessages(1);
                    playing = false;
                    mediaPlayer.seekTo(0);
                    ivSet.setClickable(true);
                    resetPager();
                    if (recording) {
                        ltGift.pauseAnimation();
                        stopRecord();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            toast("资源错误！");
            getHostActivity().finish();
        }
    }

    /**
     * Every page receives the current position, not just the visible one. The pager jumps without
     * animation to any page whose setDur returns true. For example, at 12000 ms, if page 2 returns
     * true while page 1 is shown, the pager switches to page 2.
     */
    private void checkPrecess() {
        if (playing) {
            if (mediaPlayer != null) {
                long curr = mediaPlayer.getCurrentPosition();
                for (int i = 0; i < fragments.size(); i++) {
                    if (fragments.get(i).setDur(curr)) {
                        if (viewpager.getCurrentItem() != i) {
                            viewpager.setCurrentItem(i, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes -1 to every page instead of a playback position, then returns to the first page with
     * beats.
     */
    private void resetPager() {
        for (int i = 0; i < fragments.size(); i++) {
            fragments.get(i).setDur(-1);
        }
        viewpager.setCurrentItem(firstPage, false);
    }

    /**
     * Pauses and rewinds, so the next start plays from the beginning.
     */
    private void stopPlay() {
        mediaPlayer.pause();
        mediaPlayer.seekTo(0);
    }

    /**
     * Speed is applied only on API 23 and above; older devices play at normal speed. With
     * accompaniment off, the track still plays at zero volume, so its position keeps driving the
     * page highlighting.
     */
    private void startPlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(getSpeed()));
        }
        if (isZhuxuanlystate()) {
            mediaPlayer.setVolume(1f, 1f);
        } else {
            mediaPlayer.setVolume(0f, 0f);
        }
        mediaPlayer.start();
        ltGift.playAnimation();
    }

    /**
     * Stops the poll, releases the player and stops any recorder left running when the fragment
     * goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loopHandler != null) {
            loopHandler.removeMessages(1);
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (manager != null) {
            manager.stopRecord();
        }
        ltGift.pauseAnimation();
    }

    /**
     * A repeated call during a take is ignored. If the player is already running, it is stopped
     * and rewound first so the take starts at the top. The recorder is started before the player,
     * then the poll is started immediately.
     */
    @Override
    protected void _startRecord() {
        if (recording) {
            return;
        }
        recording = true;
        if (playing) {
            loopHandler.removeMessages(1);
            stopPlay();
            playing = false;
        }
        manager.startRecord();
        playing = true;
        startPlay();
        loopHandler.removeMessages(1);
        loopHandler.sendEmptyMessage(1);
    }

    /**
     * Clears the flag before stopping the recorder, so the hand and record buttons work again.
     */
    private void stopRecord() {
        recording = false;
        manager.stopRecord();
    }


    @Override
    protected int setContentView() {
        return R.layout.fragment_student_sing_finger;
    }




    /**
     * Left empty: the speed is read through getSpeed each time startPlay runs.
     */
    @Override
    protected void changeSpeed(int beatType) {

    }

    @Override
    public void onMainThreadEvent(MyEvent event) {
        super.onMainThreadEvent(event);
        if (event.getTag().equals(EventTag.EventStudentPlayClick)) {
        }
    }

    /**
     * Scores the first WAV file the recorder produced against "1.musicxml" in the score directory,
     * passing the parsed score speed as beatType.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainThreadEvent(AudioRecordFileEvent event) {
        List<File> wavFileList = manager.getWavFileList();
        File file = wavFileList.get(0);
        final File parentFile = new File(zipPath);
        File xmlFile = new File(parentFile, "1.musicxml");
        toSendResult(file, xmlFile, listBean, musicDatabean.speed);
    }

    /**
     * First of three chained steps: upload the recording, then upload the musicxml, then request
     * the score. The loading dialog is shown once here and dismissed on any failure or when the
     * scoring response arrives.
     */
    protected void toSendResult(final File answerFile, final File xmlFile, final ResultStudentQuestionListBean listBean, final int beatType) {
        showLoadingDialog();
        FileManager.getInstance().uploadFile(answerFile, "answer", new FileUploadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onFinish(String filePath) {
                sendXmlFile(filePath, xmlFile, listBean, beatType);
            }

            @Override
            public void onFail(String message) {
                toast(message);
                dismissLoadingDialog();
            }
        });
    }

    /**
     * answerFile is the remote path returned by the recording upload, forwarded with the uploaded
     * xml path to the scoring request.
     */
    private void sendXmlFile(final String answerFile, File xmlFile, final ResultStudentQuestionListBean listBean, final int beatType) {
        FileManager.getInstance().uploadFile(xmlFile, "answer", new FileUploadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onFinish(String filePath) {
                singing(answerFile, filePath, listBean, beatType);
            }

            @Override
            public void onFail(String message) {
                toast(message);
                dismissLoadingDialog();
            }
        });
    }

    /**
     * Builds the scoring request: both uploaded paths, the tempo derived from beatType by
     * getToSendSpeed, scoring type SING_V2 and the staff index of the chosen hand. On success,
     * TotalScore is parsed and submitted; if parsing fails, the exception is only printed and
     * nothing is submitted.
     */
    private void singing(final String answerFile, final String xmlFile, final ResultStudentQuestionListBean listBean, final int beatType) {
        Map map = new HashMap();
        map.put("AudioUrl", answerFile);
        map.put("MusicXmlUrl", xmlFile);
        map.put("Tempo", "" + getToSendSpeed(beatType));
        map.put("ScoreType", "SING_V2");
        map.put("StaffIndex", left ? "1" : "0");
        HttpRequestUtil.mRequestInterface.singing(map).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String msg) {
                if (isError) {
                    dismissLoadingDialog();
                    toast(msg);
                } else {
                    dismissLoadingDialog();
                    try {
                        ScoreResult result = GsonUtil.getInstance().getGson().fromJson(msg, ScoreResult.class);
                        submit(result.TotalScore, answerFile, xmlFile, listBean, problemId, beatType);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Gson maps only the TotalScore field of the scoring response, and the field name must match
     * the JSON key exactly; other keys are ignored.
     */
    private static class ScoreResult {
        public double TotalScore;
    }

    /**
     * Serves the page fragments from the shared list by position; the page count is the list size.
     */
    private class MyFragmentAdapter extends FragmentPagerAdapter {
        private List<SheetPlayFragment2> fragments;

        public MyFragmentAdapter(@NonNull FragmentManager fm, List<SheetPlayFragment2> fragments) {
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

}
