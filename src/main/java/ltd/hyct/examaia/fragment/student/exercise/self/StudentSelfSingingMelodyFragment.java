/*
 * Runs a practice screen where a student sings along to a sheet-music melody while the voice is
 * recorded, then has the recording scored. A worker thread parses the package at zipPath, and
 * dataComplete then builds one SheetPlayFragment2 per page in the ViewPager, wires the record
 * button and loads the audio track through setData. While recording, a MediaPlayer plays the
 * chosen hand's track and a 16 ms Handler loop in checkPrecess moves the page display to the
 * playback position. When an AudioRecordFileEvent arrives, the recording and the score XML are
 * uploaded one after the other, and the scoring request's TotalScore goes to selfSubmit. The flags
 * left, recording and playing are shared by the click handlers, the player callbacks and the loop,
 * and they decide which actions are allowed.
 */
package ltd.hyct.examaia.fragment.student.exercise.self;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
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
import ltd.hyct.examaia.fragment.student.exercise.play.StudentBasePlayFragment;
import ltd.hyct.examaia.moudle.event.AudioRecordFileEvent;
import ltd.hyct.examaia.moudle.result.student.ResultStudentSelfQuestionListBean;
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

public class StudentSelfSingingMelodyFragment extends StudentBasePlayFragment {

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
     * True selects the left-hand track in setData and sends StaffIndex "1" to the scoring request;
     * false selects the right hand and sends "0".
     */
    private boolean left = false;
    private XmlDateMine musicDatabean;
    private ResultStudentSelfQuestionListBean listBean;
    private MediaPlayer mediaPlayer;
    private Handler loopHandler;
    /**
     * Set only while the player runs for a recording; checkPrecess moves pages only while this is
     * true.
     */
    private boolean playing;
    /**
     * While true, hand switching and new record taps are ignored; stopRecord clears it.
     */
    private boolean recording = false;
    private String zipPath;
    /**
     * Index of the first page that has beats, found in dataComplete; resetPager returns the pager
     * here after playback ends.
     */
    private int firstPage = 0;
    /**
     * The same list object is handed to MyFragmentAdapter, so the clear() and add() calls in
     * dataComplete change what the adapter serves.
     */
    private List<SheetPlayFragment2> fragments = new ArrayList<>();
    private AudioRecordManager manager;

    /**
     * Chains to the full factory with speed 3 and state true.
     */
    public static StudentSelfSingingMelodyFragment newInstance(String zipPath, ResultStudentSelfQuestionListBean listBean) {
        return newInstance(zipPath, listBean, 3);
    }

    public static StudentSelfSingingMelodyFragment newInstance(String zipPath, ResultStudentSelfQuestionListBean listBean, int speed) {
        return newInstance(zipPath, listBean, speed, true);
    }

    /**
     * onCreate below reads only DATA1 and DATA2 back from this bundle.
     */
    public static StudentSelfSingingMelodyFragment newInstance(String zipPath, ResultStudentSelfQuestionListBean listBean, int speed, boolean state) {
        Bundle bundle = new Bundle();
        bundle.putString("DATA1", zipPath);
        bundle.putSerializable("DATA2", listBean);
        bundle.putInt("DATA4", speed);
        bundle.putBoolean("DATA5", state);
        final StudentSelfSingingMelodyFragment fragment = new StudentSelfSingingMelodyFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built by newInstance; without arguments getArguments() returns
        // null and this line throws.
        zipPath = getArguments().getString("DATA1");
        listBean = (ResultStudentSelfQuestionListBean) getArguments().getSerializable("DATA2");
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_student_sing_finger;
    }

    /**
     * Pops this instance and adds a fresh one with the current speed and state, so parsing, player
     * and recorder are all rebuilt instead of being reset in place.
     */
    @Override
    protected void oneMoreTime() {
        getFragmentManager().popBackStack();
        StudentSelfSingingMelodyFragment fragment = newInstance(zipPath, listBean, getToSaveSpeed(), isZhuxuanlystate());
        fragment.setParentFragment(listFragment);
        getFragmentManager().beginTransaction()
                .add(R.id.holder, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        ivSet = findViewById(R.id.iv_set);
        viewpager = findViewById(R.id.viewpager);
        rlBottom = findViewById(R.id.rl_bottom);
        llLeft = findViewById(R.id.ll_left);
        tvLeft = findViewById(R.id.tv_left);
        llRight = findViewById(R.id.ll_right);
        tvRight = findViewById(R.id.tv_right);
        roundProcess = findViewById(R.id.round_process);
        ltGift = findViewById(R.id.lt_gift);

        // Ignored while recording or when the left hand is already chosen; otherwise it flips the
        // hand, swaps the icons and reloads the player, but only once parsing has finished.
        llLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording) return;
                if (left) return;
                left = true;
                changeHand();
                if (musicDatabean != null) {
                    setData();
                }
            }
        });
        llRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording) return;
                if (!left) return;
                left = false;
                changeHand();
                if (musicDatabean != null) {
                    setData();
                }
            }
        });

        ivBack.setOnClickListener(view1 -> getFragmentManager().popBackStack());
        ivSet.setVisibility(View.VISIBLE);
        ivSet.setOnClickListener(view1 -> showChangeSpeedDialog());
        // changeSpeed is overridden below with an empty body, so this call does nothing in this
        // class.
        changeSpeed(getToSaveSpeed());
        ltGift.setVisibility(View.VISIBLE);

        // Parses off the main thread. The result is posted to the pager's message queue, and since
        // that Runnable already runs on the UI thread, the inner runOnUiThread runs dataComplete
        // at once. A parse failure only shows a toast, so the pages stay empty.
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
                    getHostActivity().runOnUiThread(() -> toast("资源错误！"));
                }
            }
        }).start();
        // These run at once, before parsing finishes, so the recorder manager and the hand icons
        // are ready before any tap can reach them.
        prepareRecord();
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
     * Must run on the main thread after musicDatabean is set. It reads the pager's current width
     * and height for each page fragment and ends with setData, so a player exists before the
     * record button can be used.
     */
    private void dataComplete() {
        fragments.clear();
        for (PageBean pageBean : musicDatabean.pageBeans) {
            fragments.add(SheetPlayFragment2.newInstance(pageBean, viewpager.getWidth(), viewpager.getHeight()));
        }
        // Keeps up to ten pages on each side of the current one attached, so pages the loop jumps
        // to are usually still created.
        viewpager.setOffscreenPageLimit(10);
        viewpager.setAdapter(new MyFragmentAdapter(getChildFragmentManager(), fragments));
        // Message 1 runs checkPrecess and then schedules itself again 16 ms later; removing
        // pending copies first keeps at most one message in the queue, so repeated sends never
        // multiply the loop.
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
        // Example: if pages 0 and 1 have no beats and page 2 does, the pager opens on page 2 and
        // firstPage becomes 2. If no page has beats, firstPage stays 0 and the pager is not moved.
        for (int i = 0; i < musicDatabean.pageBeans.size(); i++) {
            if (musicDatabean.pageBeans.get(i).beatBeans.size() > 0) {
                viewpager.setCurrentItem(i);
                firstPage = i;
                break;
            }
        }
        roundProcess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while recording. Only when RECORD_AUDIO is fully granted does it lock
                // the speed button and start the countdown with the parsed numerator, tempo and
                // denominator.
                if (recording) return;
                if (musicDatabean != null) {
                    XXPermissions.with(getHostActivity())
                            .permission("android.permission.RECORD_AUDIO")
                            .request(new OnPermission() {
                                @Override
                                public void hasPermission(List<String> granted, boolean isAll) {
                                    if (isAll) {
                                        ivSet.setClickable(false);
                                        countDownForRecord(musicDatabean.numberator, musicDatabean.speed, musicDatabean.denominator);
                                    } else {
                                        toast("获取权限成功，部分权限未正常授予");
                                    }
                                }

                                @Override
                                public void noPermission(List<String> denied, boolean never) {
                                    if (never) {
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
        setData();
    }

    /**
     * Releases any previous player before building a new one, so switching hands never leaves two
     * players alive.
     */
    private void setData() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        try {
            mediaPlayer = new MediaPlayer();
            MusicDatabean.FileInfo musicFile = null;
            // Track choice: first the selected hand's file, then the "乐团" file, then the left-hand
            // file, then the right-hand file. Example: with left false and no right-hand file, the
            // "乐团" file is used; if that is missing too, the left-hand file is used.
            if (left) {
                musicFile = musicDatabean.getFileByName("钢琴左手");
            } else {
                musicFile = musicDatabean.getFileByName("钢琴右手");
            }
            if (musicFile == null) {
                musicFile = musicDatabean.getFileByName("乐团");
            }
            if (musicFile == null) {
                musicFile = musicDatabean.getFileByName("钢琴左手");
            }
            if (musicFile == null) {
                musicFile = musicDatabean.getFileByName("钢琴右手");
            }
            // With no usable track, the whole host activity is finished, not just this fragment.
            if (musicFile == null) {
                toast("资源错误！");
                getHostActivity().finish();
                return;
            }
            mediaPlayer.setDataSource(musicFile.path);
            // prepare() is synchronous and runs on the main thread here. Any exception is logged,
            // shown and the host activity is finished.
            mediaPlayer.prepare();
            // At the end of the track, stops the loop, rewinds, and puts the pages back on
            // firstPage. If a recording was running, it unlocks the speed button, pauses the
            // animation and stops the recorder.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    loopHandler.removeMessages(1);
                    playing = false;
                    StudentSelfSingingMelodyFragment.this.mediaPlayer.seekTo(0);
                    resetPager();
                    if (recording) {
                        ivSet.setClickable(true);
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
     * Passes the current position in milliseconds to every page. A page that reports true owns
     * that position, and the pager jumps there without animation. The loop goes through every
     * page, so if several report true, the last one wins.
     */
    private void checkPrecess() {
        if (playing && mediaPlayer != null) {
            long currentPosition = mediaPlayer.getCurrentPosition();
            for (int i = 0; i < fragments.size(); i++) {
                if (fragments.get(i).setDur(currentPosition)) {
                    if (viewpager.getCurrentItem() != i) {
                        viewpager.setCurrentItem(i, false);
                    }
                }
            }
        }
    }

    /**
     * setDur(-1) is sent to every page as the idle position before the pager returns to the first
     * page with beats.
     */
    private void resetPager() {
        for (int i = 0; i < fragments.size(); i++) {
            fragments.get(i).setDur(-1);
        }
        viewpager.setCurrentItem(firstPage, false);
    }


    /**
     * Rewinds without releasing the player, so startPlay can reuse it, and unlocks the speed
     * button.
     */
    private void stopPlay() {
        mediaPlayer.pause();
        mediaPlayer.seekTo(0);
        ivSet.setClickable(true);
    }

    /**
     * The speed from getSpeed is applied only on API 23 and above, where PlaybackParams exists.
     * Below that, the track plays at its normal rate.
     */
    private void startPlay() {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(getSpeed()));
        }
        // With the state off, the track is muted but keeps playing, so the page tracking and the
        // completion that stops recording still work.
        if (isZhuxuanlystate()) {
            mediaPlayer.setVolume(1, 1);
        } else {
            mediaPlayer.setVolume(0, 0);
        }
        mediaPlayer.start();
        ltGift.playAnimation();
    }

    /**
     * Stops the loop, the player and the recorder. The calls on loopHandler, mediaPlayer and
     * manager are null-checked, because the fragment can be destroyed before parsing finishes.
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
     * Any playback still running is stopped and rewound first. The recorder then starts before the
     * player, so the recording covers the whole track, and the loop is started last.
     */
    @Override
    protected void _startRecord() {
        if (recording) return;
        recording = true;
        if (playing) {
            loopHandler.removeMessages(1);
            stopPlay();
            playing = false;
        }
        // 录音

        manager.startRecord();
        // 开始播放音乐
        playing = true;
        startPlay();
        loopHandler.removeMessages(1);
        loopHandler.sendEmptyMessage(1);
    }

    /**
     * Clears the flag first, so the record button and hand switching work again.
     */
    private void stopRecord() {
        recording = false;
        manager.stopRecord();
    }

    @Override
    protected void changeSpeed(int speed) {

    }

    @Override
    public void onMainThreadEvent(MyEvent event) {
        super.onMainThreadEvent(event);
        event.getTag().equals(EventTag.EventStudentPlayClick);
    }

    /**
     * Takes the first WAV file from the manager and the "1.musicxml" file, reading zipPath as a
     * directory of extracted files. The tempo sent is the one parsed from that score.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainThreadEvent(AudioRecordFileEvent event) {
        File recordFile = manager.getWavFileList().get(0);
        File xmlFile1 = new File(new File(zipPath), "1.musicxml");
        toSendSelfResult(recordFile, xmlFile1, listBean, musicDatabean.speed);
    }

    /**
     * Uploads the recording first. Its URL is then passed on to the XML upload, and from there to
     * the scoring request. The loading dialog stays up across the whole chain and is closed on any
     * upload failure.
     */
    @Override
    protected void toSendSelfResult(File recordFile, final File xmlFile, ResultStudentSelfQuestionListBean listBean, int speed) {
        showLoadingDialog();
        FileManager.getInstance().uploadFile(recordFile, "answer", new FileUploadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onFinish(String url) {
                sendSelfXmlFile(url, xmlFile, listBean, speed);
            }

            @Override
            public void onFail(String failMsg) {
                toast(failMsg);
                dismissLoadingDialog();
            }
        });
    }

    private void sendSelfXmlFile(String answer, File xmlFile, ResultStudentSelfQuestionListBean listBean, int speed) {
        FileManager.getInstance().uploadFile(xmlFile, "answer", new FileUploadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onFinish(String url) {
                self_singing(answer, url, listBean, speed);

            }

            @Override
            public void onFail(String failMsg) {
                toast(failMsg);
                dismissLoadingDialog();
            }
        });
    }

    /**
     * Tempo is getToSendSpeed applied to the parsed score tempo. On success, TotalScore goes to
     * selfSubmit together with both URLs; a response that cannot be parsed is only logged, after
     * the dialog has already been closed.
     */
    private void self_singing(String answerUrl, String xmlFile, ResultStudentSelfQuestionListBean listBean, int speed) {
        Map<String, String> param = new HashMap<>();
        param.put("AudioUrl", answerUrl);
        param.put("MusicXmlUrl", xmlFile);
        param.put("Tempo", "" + getToSendSpeed(speed));
        param.put("ScoreType", "SING_V2");
        param.put("StaffIndex", left ? "1" : "0");
        HttpRequestUtil.mRequestInterface.singing(param).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String value) {
                if (!isError) {
                    dismissLoadingDialog();
                    try {
                        ScoreResult scoreResult = GsonUtil.getInstance().getGson().fromJson(value, ScoreResult.class);
                        selfSubmit(scoreResult.TotalScore,
                                answerUrl, xmlFile, listBean, speed);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    dismissLoadingDialog();
                    toast(value);
                }
            }
        });
    }

    /**
     * Gson fills only TotalScore from the response JSON and ignores any other fields.
     */
    private static class ScoreResult {
        public double TotalScore;
    }

    /**
     * Hands out the prebuilt page fragments from the shared list, so the page instances that
     * checkPrecess calls are the same ones shown in the pager.
     */
    private class MyFragmentAdapter extends FragmentPagerAdapter {
        private List<SheetPlayFragment2> fragments;

        public MyFragmentAdapter(@NonNull FragmentManager fm, List<SheetPlayFragment2> fragments) {
            super(fm);
            this.fragments = fragments;
        }


        @Override
        public int getCount() {
            return fragments.size();
        }

        @NonNull
        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }
    }


}
