/*
 * Shows a score as swipeable pages, plays an accompaniment track that drives the page
 * highlighting, and records the student playing along. onCreate reads the arguments. onViewCreated
 * parses the score on a worker thread and then runs dataComplete on the main thread, which builds
 * one page fragment per page, wires the play and record buttons, creates loopHandler and prepares
 * mediaPlayer. While playing is set, loopHandler polls the playback position through checkPrecess,
 * which updates the pages and turns the pager. The playing and recording flags gate both buttons,
 * and the completion listener ends playback and any recording.
 */
package ltd.hyct.examaia.fragment.student.exercise.self;

import android.Manifest;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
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
import java.util.List;

import ltd.hyct.examaia.core.EventTag;
import ltd.hyct.examaia.core.MyEvent;
import ltd.hyct.examaia.enums.QuestionResourceEnum;
import ltd.hyct.examaia.fragment.SheetPlayFragment2;
import ltd.hyct.examaia.fragment.student.exercise.play.StudentBasePlayFragment;
import ltd.hyct.examaia.moudle.event.AudioRecordFileEvent;
import ltd.hyct.examaia.moudle.result.student.ResultStudentSelfQuestionListBean;
import ltd.hyct.examaia.util.audio.AudioRecordManager;
import ltd.hyct.examaia.weiget.ColorRelativeLayout;
import ltd.hyct.examaia.xmldata.MusicDatabean;
import ltd.hyct.examaia.xmldata2.PageBean;
import ltd.hyct.examaia.xmldata2.XmlDateMine;
import ltd.ityll.pianopre_school_education.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Calls inherited helpers (speed dialog, getSpeed, isZhuxuanlystate, countDownForRecord,
 * toSendSelfResult) and supplies the playback and recording they work with.
 */
public class StudentSelfClausePlayingFragment extends StudentBasePlayFragment {
    private ImageView ivBack;
    private TextView tvTitle;
    private ImageView ivSet;
    private ImageView ivPlay;
    private ViewPager viewpager;
    private RelativeLayout rlBottom;
    private ImageView tvLeft;
    private TextView tvLeft1;
    private ImageView tvRight;
    private TextView tvRight1;
    private ColorRelativeLayout llStartRecord;
    private LottieAnimationView ltGift;
    private Handler loopHandler;
    private MediaPlayer mediaPlayer;
    /**
     * True from the moment playback starts until the user stops it or the track completes;
     * checkPrecess turns pages only while it is set.
     */
    private boolean playing;
    /**
     * Set by _startRecord and cleared only by stopRecord, which runs from the completion listener;
     * while set, taps on both the play and the record button are ignored.
     */
    private boolean recording = false;

    /**
     * Index of the first page that has beats; resetPager returns the pager here, and it stays 0 if
     * no page has beats.
     */
    private int firstPage = 0;
    /**
     * Passed as DATA1; it is parsed as the score source and also used as a directory that holds
     * 1.musicxml when the result is sent.
     */
    private String zipPath;
    private XmlDateMine musicDatabean;
    /**
     * One page fragment per parsed page, in page order; the same list backs the adapter and is
     * scanned by checkPrecess and resetPager.
     */
    private List<SheetPlayFragment2> fragments = new ArrayList<>();
    private ResultStudentSelfQuestionListBean listBean;
    private AudioRecordManager manager;

    /**
     * Chains through the overloads to the four-argument factory with speed 3 and the boolean flag
     * true.
     */
    public static StudentSelfClausePlayingFragment newInstance(String file, ResultStudentSelfQuestionListBean listBean) {
        return newInstance(file, listBean, 3);
    }

    public static StudentSelfClausePlayingFragment newInstance(String file, ResultStudentSelfQuestionListBean listBean, int speed) {
        return newInstance(file, listBean, speed, true);
    }

    /**
     * Packs the arguments under DATA1, DATA2, DATA4 and DATA5; this class itself reads back only
     * DATA1 and DATA2.
     */
    public static StudentSelfClausePlayingFragment newInstance(String file, ResultStudentSelfQuestionListBean listBean, int speed, boolean zhuxuanState) {
        Bundle bundle = new Bundle();
        bundle.putString("DATA1", file);
        bundle.putSerializable("DATA2", listBean);
        bundle.putInt("DATA4", speed);
        bundle.putBoolean("DATA5", zhuxuanState);
        StudentSelfClausePlayingFragment fragment = new StudentSelfClausePlayingFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is non-null only when the fragment was built through newInstance, so
        // constructing it directly fails here.
        zipPath = getArguments().getString("DATA1");
        listBean = (ResultStudentSelfQuestionListBean) getArguments().getSerializable("DATA2");
    }

    @Override
    protected void changeSpeed(int speed) {

    }

    /**
     * Restarts the exercise by popping this fragment and adding a fresh instance that carries over
     * the current speed and the boolean state, linked to the same listFragment.
     */
    @Override
    protected void oneMoreTime() {
        getFragmentManager().popBackStack();
        StudentSelfClausePlayingFragment fragment = StudentSelfClausePlayingFragment.newInstance(zipPath, listBean, getToSaveSpeed(), isZhuxuanlystate());
        fragment.setParentFragment(listFragment);
        getFragmentManager().beginTransaction().add(R.id.holder, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName()).commit();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        ivSet = findViewById(R.id.iv_set);
        ivPlay = findViewById(R.id.iv_play);
        viewpager = findViewById(R.id.viewpager);
        //左右手主辅
        rlBottom = findViewById(R.id.rl_bottom);
        tvLeft = findViewById(R.id.tv_left);
        tvLeft1 = findViewById(R.id.tv_left_1);
        tvRight = findViewById(R.id.tv_right);
        tvRight1 = findViewById(R.id.tv_right_1);
        llStartRecord = findViewById(R.id.ll_start_record);
        ltGift = findViewById(R.id.lt_gift);
        llStartRecord = findViewById(R.id.ll_start_record);
        ltGift = findViewById(R.id.lt_gift);
        // Hand icons follow the question type: both on for CLAUSE_PLAYING, only the left for the
        // left-hand type, only the right for the right-hand type; any other type keeps the
        // layout's icons.
        if (listBean.getType().equals(QuestionResourceEnum.CLAUSE_PLAYING.getKey())) {
            tvLeft.setImageResource(R.mipmap.ic_student_left_hand_on);
            tvRight.setImageResource(R.mipmap.ic_student_right_on);
        } else if (listBean.getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey())) {
            tvLeft.setImageResource(R.mipmap.ic_student_left_hand_on);
            tvRight.setImageResource(R.mipmap.ic_student_hand_right_off);
        } else if (listBean.getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey())) {
            tvLeft.setImageResource(R.mipmap.ic_student_hang_left_off);
            tvRight.setImageResource(R.mipmap.ic_student_right_on);
        }
        ivSet.setVisibility(View.VISIBLE);
        ivSet.setOnClickListener(v -> showChangeSpeedDialog());
        ivBack.setOnClickListener(v -> getFragmentManager().popBackStack());
        // Parsing runs off the main thread. The result goes back through a post to the pager and
        // then runOnUiThread, so dataComplete touches views on the main thread. A parse failure
        // shows an error toast and closes the host activity.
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
                    viewpager.post(() -> {
                        toast("资源错误！");
                        getHostActivity().finish();
                    });
                }
            }
        }).start();
        // The recorder is created at once, before parsing finishes, so onDestroy and stopRecord
        // have an instance to stop.
        prepareRecord();
    }

    private void prepareRecord() {
        manager = AudioRecordManager.NewInstance();
    }

    /**
     * Runs on the main thread after parsing. It creates loopHandler and mediaPlayer, which the
     * button handlers, _startRecord and onDestroy use. The pager's current size is passed to each
     * page fragment. Clearing the list first keeps a repeat call from duplicating pages.
     */
    private void dataComplete() {
        fragments.clear();
        for (PageBean page : musicDatabean.pageBeans) {
            fragments.add(SheetPlayFragment2.newInstance(page, viewpager.getWidth(), viewpager.getHeight()));
        }
        // Keeps up to 10 pages on each side of the current one alive.
        viewpager.setOffscreenPageLimit(10);
        viewpager.setAdapter(new MyFragmentAdapter(getChildFragmentManager(), fragments));
        ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored during a recording, so the playback under it cannot be stopped
                // midway. Otherwise the button toggles: starting disables the speed button and
                // starts polling; stopping re-enables it, stops polling and rewinds.
                if (recording) {
                    return;
                }
                if (!playing) {
                    playing = true;
                    ivSet.setClickable(false);
                    startPlay();
                    loopHandler.removeMessages(1);
                    loopHandler.sendEmptyMessage(1);
                } else {
                    ivSet.setClickable(true);
                    loopHandler.removeMessages(1);
                    stopPlay();
                    playing = false;
                }
            }
        });
        // polls the playback position roughly every frame while playing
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
        // Opens on the first page with at least one beat. For example, if pages 0 and 1 have none
        // and page 2 has beats, the pager shows page 2 and firstPage becomes 2.
        for (int i = 0; i < musicDatabean.pageBeans.size(); i++) {
            if (musicDatabean.pageBeans.get(i).beatBeans.size() > 0) {
                viewpager.setCurrentItem(i);
                firstPage = i;
                break;
            }
        }
        llStartRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording) {
                    return;
                }
                if (musicDatabean != null) {
                    // Recording needs RECORD_AUDIO. The countdown starts only when every requested
                    // permission is granted, and it uses the score's numberator, speed and
                    // denominator; the speed button is disabled at that point.
                    XXPermissions.with(getHostActivity()).permission(Manifest.permission.RECORD_AUDIO).request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean all) {
                            if (all) {
                                ivSet.setClickable(false);
                                countDownForRecord(musicDatabean.numberator, musicDatabean.speed, musicDatabean.denominator);
                            } else {
                                toast("获取权限成功，部分权限未正常授予");
                            }
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean never) {
                            // When the denial is permanent, the user is sent to the permission
                            // settings instead of being asked again.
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


        // Audio is prepared synchronously. The preferred track depends on the question type. If it
        // is missing, the fallback order is 乐团, then 钢琴左手, then 钢琴右手. With none of them, or on any
        // failure while preparing, the activity closes.
        try {
            mediaPlayer = new MediaPlayer();
            MusicDatabean.FileInfo file = null;
            // the accompaniment track is the hand the student does not play
            if (listBean.getType().equals(QuestionResourceEnum.CLAUSE_PLAYING.getKey())) {
                file = musicDatabean.getFileByName("乐团");
            } else if (listBean.getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey())) {
                file = musicDatabean.getFileByName("钢琴右手");
            } else if (listBean.getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey())) {
                file = musicDatabean.getFileByName("钢琴左手");
            }
            if (file == null) {
                file = musicDatabean.getFileByName("乐团");
            }
            if (file == null) {
                file = musicDatabean.getFileByName("钢琴左手");
            }
            if (file == null) {
                file = musicDatabean.getFileByName("钢琴右手");
            }
            if (file == null) {
                toast("资源错误！");
                getHostActivity().finish();
                return;
            }
            mediaPlayer.setDataSource(file.path);
            mediaPlayer.prepare();
            // On natural end this stops polling, rewinds the track, clears the pages through
            // resetPager and re-enables the speed button; if this playback was a recording, it
            // also pauses the animation and stops the recorder.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    loopHandler.removeMessages(1);
                    playing = false;
                    mediaPlayer.seekTo(0);
                    resetPager();
                    ivSet.setClickable(true);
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
     * Sends the current playback position in milliseconds to every page fragment, and any page
     * whose setDur returns true becomes the current page without animation. The loop does not stop
     * at the first match, so if several pages return true, the last one wins.
     */
    private void checkPrecess() {
        if (playing) {
            if (mediaPlayer != null) {
                long time = mediaPlayer.getCurrentPosition();
                for (int i = 0; i < fragments.size(); i++) {
                    if (fragments.get(i).setDur(time)) {
                        if (viewpager.getCurrentItem() != i) {
                            viewpager.setCurrentItem(i, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes -1 to every page's setDur and then returns the pager to firstPage without animation.
     */
    private void resetPager() {
        for (int i = 0; i < fragments.size(); i++) {
            fragments.get(i).setDur(-1);
        }
        viewpager.setCurrentItem(firstPage, false);
    }

    /**
     * Pausing and seeking to 0 acts as a stop that keeps the player prepared, so startPlay can
     * call start() again without another prepare().
     */
    private void stopPlay() {
        mediaPlayer.pause();
        mediaPlayer.seekTo(0);
    }

    private void startPlay() {
        // PlaybackParams needs API 23, so on older devices the track plays at normal speed
        // whatever getSpeed() returns.
        if (Build.VERSION.SDK_INT >= 23) {
            PlaybackParams playbackParams = new PlaybackParams().setSpeed(this.getSpeed());
            mediaPlayer.setPlaybackParams(playbackParams);
        }
        // When the flag is false the track still plays, but muted, so position polling and page
        // turning keep working.
        if (isZhuxuanlystate()) {
            mediaPlayer.setVolume(1, 1);
        } else {
            mediaPlayer.setVolume(0, 0);
        }
        mediaPlayer.start();
    }

    /**
     * Polling is stopped before the player is released, so no queued message reads a released
     * player; the recorder is stopped as well.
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
     * Any ongoing playback is stopped and rewound first, so a recording always starts with the
     * track at position 0. The recording then runs alongside playback, the animation and polling,
     * and it ends in the completion listener.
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
        ltGift.playAnimation();
        loopHandler.removeMessages(1);
        loopHandler.sendEmptyMessage(1);
    }

    /**
     * Re-enables the speed button that the record path disabled and clears the flag that blocks
     * both buttons.
     */
    private void stopRecord() {
        recording = false;
        ivSet.setClickable(true);
        manager.stopRecord();
    }

    @Override
    public void onMainThreadEvent(MyEvent myEvent) {
        super.onMainThreadEvent(myEvent);
        // Each EventStudentPlayClick toggles the bottom bar between visible and gone.
        if (myEvent.getTag().equals(EventTag.EventStudentPlayClick)) {
            if (rlBottom.getVisibility() == View.VISIBLE) {
                rlBottom.setVisibility(View.GONE);
            } else {
                rlBottom.setVisibility(View.VISIBLE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainThreadEvent(AudioRecordFileEvent event) {
        // Sends the first WAV file from the recorder, the 1.musicxml file inside the zipPath
        // directory and the score's speed; an empty WAV list throws here.
        File file = (File) manager.getWavFileList().get(0);
        File zipDir = new File(zipPath);
        toSendSelfResult(file, new File(zipDir, "1.musicxml"), listBean, musicDatabean.speed);
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_student_playing_whole_song;
    }

    /**
     * Serves the prebuilt fragments instead of creating new ones, so the instances the adapter
     * shows are the same ones that checkPrecess and resetPager update.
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
