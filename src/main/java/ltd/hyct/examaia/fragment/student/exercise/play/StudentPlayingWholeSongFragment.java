/*
 * Runs a whole-piece performance exercise: it loads a score package on a background thread, shows
 * its pages in a ViewPager, plays one audio track from the package, and records the student over
 * that track. Once loading is done, dataComplete creates both loopHandler and mediaPlayer, so
 * playing and recording can only begin after it has run. While playback runs, a handler tick
 * passes the player position to every page fragment, and the pager moves to whichever page reports
 * a match. The playing and recording flags are shared by the play button, the record button, the
 * tick and the completion listener. A recorded-file event sends the first WAV file, together with
 * the package's 1.musicxml and a tempo, to toSendResult.
 */
package ltd.hyct.examaia.fragment.student.exercise.play;

import android.Manifest;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import java.util.ArrayList;
import java.util.List;

import ltd.hyct.examaia.core.EventTag;
import ltd.hyct.examaia.core.MyEvent;
import ltd.hyct.examaia.enums.QuestionResourceEnum;
import ltd.hyct.examaia.fragment.SheetPlayFragment;
import ltd.hyct.examaia.moudle.event.AudioRecordFileEvent;
import ltd.hyct.examaia.moudle.result.student.ResultStudentQuestionListBean;
import ltd.hyct.examaia.util.audio.AudioRecordManager;
import ltd.hyct.examaia.weiget.ColorRelativeLayout;
import ltd.hyct.examaia.xmldata.MusicDatabean;
import ltd.ityll.pianopre_school_education.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StudentPlayingWholeSongFragment extends StudentBasePlayFragment {
    private ImageView ivBack;
    private TextView tvTitle;
    private ImageView ivSet;
    private ImageView ivPlay;
    ViewPager viewpager;
    /**
     * Holds one SheetPlayFragment per score page. The adapter is given this same list instance, so
     * the page order here is the pager order that checkPrecess and resetPager index into.
     */
    private List<SheetPlayFragment> fragments = new ArrayList<>();

    private MediaPlayer mediaPlayer;
    private RelativeLayout rlBottom;
    private ImageView tvLeft;
    private TextView tvLeft1;
    private ImageView tvRight;
    private TextView tvRight1;
    private ColorRelativeLayout llStartRecord;
    private LottieAnimationView ltGift;
    /**
     * Set by startRecord and cleared only by stopRecord, which runs when playback completes. While
     * it is true, both the play button and a second record press are ignored.
     */
    private boolean recording = false;
    private AudioRecordManager manager;
    private ResultStudentQuestionListBean listBean;
    private MusicDatabean musicDatabean;
    private String zipFilePath;
    private String problemId;

    /**
     * Passes true as the fifth argument, so callers of this overload always get the volume-on
     * branch of startPlay.
     */
    public static StudentPlayingWholeSongFragment newInstance(String zipFilePath, ResultStudentQuestionListBean listBean, String problemId, int defaultSpeed) {
        return newInstance(zipFilePath, listBean, problemId, defaultSpeed, true);
    }
    /**
     * Stores every argument under the keys DATA1 to DATA5. onCreate here reads back only DATA1 to
     * DATA3.
     */
    public static StudentPlayingWholeSongFragment newInstance(String zipFilePath, ResultStudentQuestionListBean listBean, String problemId, int defaultSpeed, boolean isZhuxuanlystate) {
        Bundle args = new Bundle();
        args.putString("DATA1", zipFilePath);
        args.putSerializable("DATA2", listBean);
        args.putString("DATA3", problemId);
        args.putInt("DATA4", defaultSpeed);
        args.putBoolean("DATA5", isZhuxuanlystate);
        StudentPlayingWholeSongFragment fragment = new StudentPlayingWholeSongFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fills in 3 as the default speed value.
     */
    public static StudentPlayingWholeSongFragment newInstance(String zipFilePath, ResultStudentQuestionListBean listBean, String problemId) {
        return newInstance(zipFilePath, listBean, problemId, 3);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built through newInstance. Without arguments, getArguments
        // returns null and this line throws.
        zipFilePath = getArguments().getString("DATA1");
        listBean = (ResultStudentQuestionListBean) getArguments().getSerializable("DATA2");
        problemId = getArguments().getString("DATA3");
    }

    @Override
    protected void oneMoreTime() {
        // Restarts the exercise by popping this fragment and adding a fresh instance. The new
        // instance takes the current getToSaveSpeed value, the same state flag and the same parent
        // list fragment. It is tagged and back-stacked under the class simple name.
        getFragmentManager().popBackStack();
        StudentPlayingWholeSongFragment fragment = StudentPlayingWholeSongFragment.newInstance(zipFilePath, listBean, problemId, getToSaveSpeed(), isZhuxuanlystate());
        fragment.setParentFragment(listFragment);
        getFragmentManager().beginTransaction().add(R.id.holder, fragment, fragment.getClass().getSimpleName()).addToBackStack(fragment.getClass().getSimpleName()).commit();

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        ivSet = findViewById(R.id.iv_set);
        ivPlay = findViewById(R.id.iv_play);
        viewpager = findViewById(R.id.viewpager);
        rlBottom = findViewById(R.id.rl_bottom);
        tvLeft = findViewById(R.id.tv_left);
        tvLeft1 = findViewById(R.id.tv_left_1);
        tvRight = findViewById(R.id.tv_right);
        tvRight1 = findViewById(R.id.tv_right_1);
        llStartRecord = findViewById(R.id.ll_start_record);
        ltGift = findViewById(R.id.lt_gift);
        ivSet.setVisibility(View.VISIBLE);
        ivSet.setOnClickListener(v -> {
            showChangeSpeedDialog();
        });
        // Picks the hand icons from the question type: both on for FULL_PERFORMANCE, left only for
        // FULL_PERFORMANCE_LEFT, right only for FULL_PERFORMANCE_RIGHT. Any other type keeps the
        // layout's icons, and a null type throws on equals.
        if (listBean.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey())) {
            tvLeft.setImageResource(R.mipmap.ic_student_left_hand_on);
            tvRight.setImageResource(R.mipmap.ic_student_right_on);
        } else if (listBean.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_LEFT.getKey())) {
            tvLeft.setImageResource(R.mipmap.ic_student_left_hand_on);
            tvRight.setImageResource(R.mipmap.ic_student_hand_right_off);
        } else if (listBean.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_RIGHT.getKey())) {
            tvLeft.setImageResource(R.mipmap.ic_student_hang_left_off);
            tvRight.setImageResource(R.mipmap.ic_student_right_on);
        }
        ivBack.setOnClickListener(v -> {
            getFragmentManager().popBackStack();
        });

        llStartRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recording starts only when the microphone permission is fully granted. If the
                // permission is permanently denied, the user is sent to the app's permission
                // settings instead.
                XXPermissions.with(getHostActivity())
                        .permission(Manifest.permission.RECORD_AUDIO)
                        .request(new OnPermission() {
                            @Override
                            public void hasPermission(List<String> granted, boolean all) {
                                if (all) {
                                    startRecord();
                                } else toast("获取权限成功，部分权限未正常授予");
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean never) {
                                if (never) {
                                    toast("被永久拒绝授权，请手动授予权限");
                                    //如果是被永久拒绝就跳转到应用权限系统设置页面
                                    XXPermissions.gotoPermissionSettings(getContext());
                                } else toast("获取权限失败");
                            }
                        });
            }
        });

        // prepareData only starts the asynchronous load. The recorder manager is created right
        // away, so manager exists before any record press can pass the guard in startRecord.
        prepareData();
        prepareRecord();
    }

    private void prepareRecord() {
        manager = AudioRecordManager.NewInstance();
    }

    private void startRecord() {
        // Returns while a recording is already running, and also before dataComplete has created
        // loopHandler and mediaPlayer, which happens until the background load has finished.
        if (recording || loopHandler == null || mediaPlayer == null) return;
        recording = true;
        // If a preview is playing, it is paused and rewound so that the recording and the track
        // both start from position 0.
        if (playing) {
            loopHandler.removeMessages(1);
            stopPlay();
            playing = false;
        }
        // The recorder starts before the player, and then the tick is restarted so the pages
        // follow the audio during the take.
        manager.startRecord();
        playing = true;
        startPlay();
        ltGift.playAnimation();
        loopHandler.removeMessages(1);
        loopHandler.sendEmptyMessage(1);
    }

    private void stopRecord() {
        recording = false;
        ltGift.pauseAnimation();
        manager.stopRecord();
        ivSet.setClickable(true);
    }

    @Override
    public void onMainThreadEvent(MyEvent myEvent) {
        super.onMainThreadEvent(myEvent);
        // Each EventStudentPlayClick flips the bottom bar between visible and gone.
        if (myEvent.getTag().equals(EventTag.EventStudentPlayClick)) {
            if (rlBottom.getVisibility() == View.VISIBLE) {
                rlBottom.setVisibility(View.GONE);
            } else {
                rlBottom.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_student_playing_whole_song;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainThreadEvent(AudioRecordFileEvent event) {
        // Only the first recorded file is sent. The tempo is the first beat's speed, truncated to
        // int (for example 92.7 becomes 92), or 0 when the package has no score data and so no
        // beats; musicDatabean must already be loaded.
        File wavFile = manager.getWavFileList().get(0);
        File file = new File(zipFilePath);
        File xmlFile = new File(file, "1.musicxml");
        toSendResult(wavFile, xmlFile, listBean, problemId, musicDatabean.xmlDataBean.beats.isEmpty() ? 0 : (int) musicDatabean.xmlDataBean.beats.get(0).speed);
    }

    private void prepareData() {
        File file = new File(zipFilePath);
        File xmlFile = new File(file, "1.musicxml");
        // A missing 1.musicxml only brings up a notice that both buttons dismiss. Loading and
        // playback still go ahead, and the recording is still sent.
        if (!xmlFile.exists()) {
            showCommonConfirDialog(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissConfirDialog();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissConfirDialog();
                }
            }, null, "当前曲目暂不支持智能评测，你的录音会发送给你的钢琴老师", "", "好的", "我知道了", true);
        }

        // MusicDatabean is parsed off the main thread, and the result goes back to the UI thread
        // through viewpager.post. The inner post queues dataComplete one more turn behind the
        // outer one. dataComplete reads the pager's width and height, which stay zero until the
        // pager has been laid out.
        new Thread(() -> {
            musicDatabean = new MusicDatabean();
            musicDatabean.prepareData(zipFilePath);
            viewpager.post(new Runnable() {
                @Override
                public void run() {
                    viewpager.post(new Runnable() {
                        @Override
                        public void run() {
                            dataComplete();
                        }
                    });
                }
            });
        }).start();
    }

    final void dataComplete() {
        // Clears the list first, so a repeated call rebuilds the pages instead of appending a
        // second set.
        fragments.clear();
        for (MusicDatabean.PageInfo page : musicDatabean.pages) {
            // Every page fragment receives the shared precount beats and the pager's size in
            // pixels at this moment.
            fragments.add(SheetPlayFragment.newInstance(page, musicDatabean.xmlDataBean.precountBeans, viewpager.getWidth(), viewpager.getHeight()));
        }
        // Keeps up to ten pages on each side of the current one attached, so those page fragments
        // are not destroyed while the pager jumps between pages.
        viewpager.setOffscreenPageLimit(10);
        viewpager.setAdapter(new MyFragmentAdapter(getChildFragmentManager(), fragments));

        ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is ignored during a recording. Otherwise it toggles preview playback.
                // The speed button is disabled while audio plays, because startPlay applies the
                // speed only when playback starts.
                if (recording) return;
                if (!playing) {
                    playing = true;
                    startPlay();
                    ivSet.setClickable(false);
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

        // polls the playback position every 16 ms so the sheet pages follow the audio
        loopHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Removing any pending tick before posting the next one keeps a single tick chain
                // alive, even when a button has already called sendEmptyMessage(1).
                if (msg.what == 1) {
                    checkPrecess();
                    loopHandler.removeMessages(1);
                    loopHandler.sendEmptyMessageDelayed(1, 16);
                }
            }
        };
        // Opens the pager on the first page that has at least one beat and stores it as firstPage,
        // the page resetPager goes back to. If no page has beats, firstPage stays 0.
        for (int i = 0; i < musicDatabean.pages.size(); i++) {
            if (musicDatabean.pages.get(i).beatBeans.size() > 0) {
                viewpager.setCurrentItem(i);
                firstPage = i;
                break;
            }
        }
        try {
            mediaPlayer = new MediaPlayer();
            // Picks the track from the question type: 乐团 for FULL_PERFORMANCE, 钢琴右手 for
            // FULL_PERFORMANCE_LEFT and 钢琴左手 for FULL_PERFORMANCE_RIGHT. For example, a LEFT
            // question whose package has no 钢琴右手 falls through to 乐团, then to 钢琴左手, then to 钢琴右手.
            if (listBean.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey())) {
                if (musicDatabean.getFileByName("乐团") != null) {
                    musicpath = musicDatabean.getFileByName("乐团").path;
                }
            } else if (listBean.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_LEFT.getKey())) {
                if (musicDatabean.getFileByName("钢琴右手") != null) {
                    musicpath = musicDatabean.getFileByName("钢琴右手").path;
                }
            } else if (listBean.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_RIGHT.getKey())) {
                if (musicDatabean.getFileByName("钢琴左手") != null) {
                    musicpath = musicDatabean.getFileByName("钢琴左手").path;
                }
            }
            if (TextUtils.isEmpty(musicpath)) {
                if (musicDatabean.getFileByName("乐团") != null) {
                    musicpath = musicDatabean.getFileByName("乐团").path;
                }
            }
            if (TextUtils.isEmpty(musicpath)) {
                if (musicDatabean.getFileByName("钢琴左手") != null) {
                    musicpath = musicDatabean.getFileByName("钢琴左手").path;
                }
            }

            if (TextUtils.isEmpty(musicpath)) {
                if (musicDatabean.getFileByName("钢琴右手") != null) {
                    musicpath = musicDatabean.getFileByName("钢琴右手").path;
                }
            }
            // If none of the three tracks exists, the host activity is finished and the listener
            // is never installed.
            if (TextUtils.isEmpty(musicpath)) {
                toast("资源错误！");
                getHostActivity().finish();
                return;
            }
            mediaPlayer.setDataSource(musicpath);
            // prepare is synchronous, so a bad path or file throws right here. The catch then
            // shows the same toast and finishes the host activity.
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // When the track ends, polling stops and the player is rewound. The speed
                    // button becomes usable again, the pages are reset, and an active recording is
                    // stopped, which is the only path that stops a recording.
                    loopHandler.removeMessages(1);
                    playing = false;
                    StudentPlayingWholeSongFragment.this.mediaPlayer.seekTo(0);
                    ivSet.setClickable(true);
                    resetPager();
                    if (recording) {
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
     * Returns while the player is not playing. Otherwise each page fragment gets the current
     * position in milliseconds, and any fragment that returns true becomes the current page
     * without animation. The loop does not break, so if pages 2 and 3 both return true, page 3 is
     * the one left showing.
     */
    private void checkPrecess() {
        if (!playing) return;
        long dur = mediaPlayer.getCurrentPosition();
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i).setDur(dur)) {
                if (viewpager.getCurrentItem() != i) {
                    viewpager.setCurrentItem(i, false);
                }
            }
        }
    }

    private void resetPager() {
        for (int i = 0; i < fragments.size(); i++) {
            // Passes -1 to every page fragment and then jumps back to firstPage without animation.
            fragments.get(i).setDur(-1L);
        }
        viewpager.setCurrentItem(firstPage, false);
    }

    private void stopPlay() {
        // Pausing and then seeking to 0 means the next startPlay always begins at the top of the
        // track.
        mediaPlayer.pause();
        mediaPlayer.seekTo(0);
    }

    private void startPlay() {
        // The speed from getSpeed is applied only on API 23 and higher; older devices play at the
        // normal rate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(getSpeed()));
        if (isZhuxuanlystate()) {
            mediaPlayer.setVolume(1, 1);
        } else {
            // In the muted branch the player still runs, so its position keeps advancing and
            // checkPrecess still moves the pages.
            mediaPlayer.setVolume(0, 0);
        }
        mediaPlayer.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loopHandler != null)
            loopHandler.removeMessages(1);
        if (mediaPlayer != null)
            mediaPlayer.release();
        if (manager != null)
            manager.stopRecord();
    }

    /**
     * Returns the prebuilt fragment instances from the shared list rather than creating new ones
     * in getItem.
     */
    private static class MyFragmentAdapter extends FragmentPagerAdapter {
        private List<SheetPlayFragment> fragments;

        public MyFragmentAdapter(@NonNull FragmentManager fm, List<SheetPlayFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        @NonNull

        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * True while the player has been started and not yet paused or completed. checkPrecess returns
     * early while it is false.
     */
    private boolean playing;
    /**
     * Stays null until dataComplete runs. startRecord and onDestroy both check it for null.
     */
    private Handler loopHandler;
    /**
     * Starts empty. TextUtils.isEmpty is what moves track selection from one candidate to the
     * next.
     */
    String musicpath = "";
    private int firstPage = 0;

    /**
     * Left empty. The speed reaches the player only through getSpeed in startPlay.
     */
    @Override
    protected void changeSpeed(int speed) {

    }
}
