/*
 * Shows a song's sheet pages in a pager, plays a backing track chosen from the song package by
 * question type, and records the student while that track plays. prepareData parses the package on
 * a background thread, then dataComplete builds the page fragments, the tick handler and the
 * MediaPlayer on the main thread. startRecord returns early while the player or handler is still
 * null, and the play button has no listener until dataComplete sets one. While playing, a
 * self-reposting handler message pushes the player position into every page, which moves the pager
 * along. When the track ends, recording stops, and an AudioRecordFileEvent on the main thread then
 * sends the first wav with the score and tempo.
 */
package ltd.hyct.examaia.fragment.student.exercise.self;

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
import ltd.hyct.examaia.fragment.student.exercise.play.StudentBasePlayFragment;
import ltd.hyct.examaia.moudle.event.AudioRecordFileEvent;
import ltd.hyct.examaia.moudle.result.student.ResultStudentSelfQuestionListBean;
import ltd.hyct.examaia.util.audio.AudioRecordManager;
import ltd.hyct.examaia.weiget.ColorRelativeLayout;
import ltd.hyct.examaia.xmldata.MusicDatabean;
import ltd.ityll.pianopre_school_education.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Whole-song self practice: plays the accompaniment along the sheet pages and records the student.
 */
public class StudentSelfPlayingWholeSongFragment  extends StudentBasePlayFragment {

    /**
     * Uses 3 as the last speed, which is stored under "DATA4".
     */
    public static StudentSelfPlayingWholeSongFragment newInstance(String zipFilePath,ResultStudentSelfQuestionListBean bean) {
        return newInstance(zipFilePath,bean,3);
    }

    /**
     * Uses true for the boolean, which is stored under "DATA5".
     */
    public static StudentSelfPlayingWholeSongFragment newInstance(String zipFilePath, ResultStudentSelfQuestionListBean bean, int lastSpeed) {
        return newInstance(zipFilePath, bean, lastSpeed,true);
    }
    /**
     * Writes four entries under the keys DATA1, DATA2, DATA4 and DATA5; onCreate in this class
     * reads back only DATA1 and DATA2.
     */
    public static StudentSelfPlayingWholeSongFragment newInstance(String zipFilePath, ResultStudentSelfQuestionListBean bean, int lastSpeed, boolean zhuXuanLvStatue) {
        Bundle args = new Bundle();
        args.putString("DATA1", zipFilePath);
        args.putSerializable("DATA2", bean);
        args.putInt("DATA4", lastSpeed);
        args.putBoolean("DATA5",zhuXuanLvStatue);
        StudentSelfPlayingWholeSongFragment fragment = new StudentSelfPlayingWholeSongFragment();
        fragment.setArguments(args);
        return fragment;
    }
    private String zipFilePath;
    private ResultStudentSelfQuestionListBean listBean;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path is treated as a directory, because the score is looked up as its child
        // "1.musicxml".
        zipFilePath = getArguments().getString("DATA1");
        listBean= (ResultStudentSelfQuestionListBean) getArguments().getSerializable("DATA2");
    }

    @Override
    protected void oneMoreTime() {
        // Pops this fragment before adding the new one, so a repeat replaces the screen instead of
        // stacking it. The new instance carries the current speed from getToSaveSpeed, the flag
        // from isZhuxuanlystate and the same parent list fragment.
        getFragmentManager().popBackStack();
        StudentSelfPlayingWholeSongFragment fragment = StudentSelfPlayingWholeSongFragment.newInstance(zipFilePath,listBean, getToSaveSpeed(),isZhuxuanlystate());
        fragment.setParentFragment(listFragment);
        getFragmentManager().
                beginTransaction().
                add(R.id.holder,fragment, fragment.getClass().getSimpleName()).
                addToBackStack(fragment.getClass().getSimpleName()).
                commit();
    }

    private ImageView ivBack;
    private TextView tvTitle;
    private ImageView ivSet;
    private ImageView ivPlay;
    ViewPager viewpager;
    private RelativeLayout rlBottom;
    private ImageView tvLeft;
    private TextView tvLeft1;
    private ImageView tvRight;
    private TextView tvRight1;
    private MusicDatabean musicDatabean;
    private List<SheetPlayFragment> fragments = new ArrayList<>();
    private ColorRelativeLayout llStartRecord;
    private LottieAnimationView ltGift;
    /**
     * Stays true from startRecord until stopRecord; while it is true, taps on the play button are
     * ignored.
     */
    private boolean recording = false;
    private AudioRecordManager manager;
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

        // Picks the two hand icons by question type; any other type keeps the icons from the
        // layout.
        if(listBean.getType().equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey())) {
            tvLeft.setImageResource(R.mipmap.ic_student_left_hand_on);
            tvRight.setImageResource(R.mipmap.ic_student_right_on);
        } else  if(listBean.getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_LEFT.getKey())){
            tvLeft.setImageResource(R.mipmap.ic_student_left_hand_on);
            tvRight.setImageResource(R.mipmap.ic_student_hand_right_off);
        }else if(listBean.getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_RIGHT.getKey())){
            tvLeft.setImageResource(R.mipmap.ic_student_hang_left_off);
            tvRight.setImageResource(R.mipmap.ic_student_right_on);
        }
        ivSet.setVisibility(View.VISIBLE);
        ivSet.setOnClickListener(v -> {
            showChangeSpeedDialog();
        });
        ivBack.setOnClickListener(v -> {
            getFragmentManager().popBackStack();
        });
        llStartRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recording starts only when every requested permission is granted. A permanent
                // denial, where quick is true, also opens the permission settings screen.
                XXPermissions.with(getHostActivity())
                        .permission("android.permission.RECORD_AUDIO")
                        .request(new OnPermission() {

                            @Override
                            public void hasPermission(List<String> granted, boolean isAll) {
                                if (isAll) {
                                    startRecord();
                                } else {
                                    toast("\u83b7\u53d6\u6743\u9650\u6210\u529f\uff0c\u90e8\u5206\u6743\u9650\u672a\u6b63\u5e38\u6388\u4e88");
                                }
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean quick) {
                                if (quick) {
                                    toast("\u88ab\u6c38\u4e45\u62d2\u7edd\u6388\u6743\uff0c\u8bf7\u624b\u52a8\u6388\u4e88\u6743\u9650");
                                    XXPermissions.gotoPermissionSettings(getContext());
                                } else {
                                    toast("\u83b7\u53d6\u6743\u9650\u5931\u8d25");
                                }
                            }
                        });
            }
        });
        // Loading continues on a background thread after this call returns, so the recorder is
        // created before the pages and player exist.
        prepareData();
        prepareRecord();
    }
    private void prepareRecord() {
        manager = AudioRecordManager.NewInstance();
    }

    private void startRecord() {
        // Ignores a second tap while recording, and any tap made before dataComplete has created
        // the player and the handler.
        if (recording || mediaPlayer == null || loopHandler == null) {
            return;
        }
        ivSet.setClickable(false);
        recording = true;
        // If the track is already playing, stopPlay pauses it and rewinds it to 0, so the
        // recording starts together with the top of the track.
        if (playing) {
            loopHandler.removeMessages(1);
            stopPlay();
            playing = false;
            ivSet.setClickable(false);
        }
        manager.startRecord();
        playing = true;
        startPlay();
        ltGift.playAnimation();
        // Removing pending ticks before sending one keeps a single tick loop running instead of
        // two interleaved ones.
        loopHandler.removeMessages(1);
        loopHandler.sendEmptyMessage(1);
    }

    /**
     * Clears only the flag and the recorder; the playback state is reset by the completion
     * listener that calls this method.
     */
    private void stopRecord() {
        recording = false;
        manager.stopRecord();
    }
    @Override
    public void onMainThreadEvent(MyEvent event) {
        super.onMainThreadEvent(event);
        // Each play-area click event toggles the bottom bar between visible and gone.
        if (event.getTag().equals(EventTag.EventStudentPlayClick)) {
            if (rlBottom.getVisibility() == View.VISIBLE) {
                rlBottom.setVisibility(View.GONE);
            } else {
                rlBottom.setVisibility(View.VISIBLE);
            }
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainThreadEvent(AudioRecordFileEvent event) {
        // Only the first recorded wav file is sent. The tempo comes from the first beat's speed,
        // and the cast to int drops any fraction, so 92.7 becomes 92. With no score data there
        // are no beats and the tempo is 0.
        File wav = manager.getWavFileList().get(0);
        // Builds the score path the same way prepareData does.
        File zipFile = new File(zipFilePath);
        File image = new File(zipFile, "1.musicxml");
        toSendSelfResult(wav, image, listBean, musicDatabean.xmlDataBean.beats.isEmpty() ? 0 : (int) musicDatabean.xmlDataBean.beats.get(0).speed);
    }
    private void prepareData() {
        File zipFile = new File(zipFilePath);
        File image = new File(zipFile, "1.musicxml");
        // A missing score only shows a notice dialog, and both of its buttons just dismiss it.
        // Loading and playback still go ahead below.
        if (!image.exists()) {
            showCommonConfirDialog(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View view) {
                                           dismissConfirDialog();
                                       }
                                   }, new View.OnClickListener() {
                                       @Override
                                       public void onClick(View view) {
                                           dismissConfirDialog();
                                       }
                                   }, null, "\u5f53\u524d\u66f2\u76ee\u6682\u4e0d\u652f\u6301\u667a\u80fd\u8bc4\u6d4b\uff0c\u4f60\u7684\u5f55\u97f3\u4f1a\u53d1\u9001\u7ed9\u4f60\u7684\u94a2\u7434\u8001\u5e08", null,
                    "\u597d\u7684", "\u6211\u77e5\u9053\u4e86", true);
        }
        // Parsing runs off the main thread, and the result comes back through viewpager.post, so
        // dataComplete touches views on the main thread. The inner post queues it one more turn of
        // the message loop.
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
    /**
     * Must run on the main thread after musicDatabean has been filled in. It makes one
     * SheetPlayFragment per page, sized to the pager's width and height at this moment.
     */
    final void dataComplete() {
        fragments.clear();
        for (MusicDatabean.PageInfo item :
                musicDatabean.pages) {
            fragments.add(SheetPlayFragment.newInstance(item, musicDatabean.xmlDataBean.precountBeans, viewpager.getWidth(), viewpager.getHeight()));
        }
        // Keeps up to 20 pages on each side of the current one created instead of destroyed while
        // the user flips pages.
        viewpager.setOffscreenPageLimit(20);
        viewpager.setAdapter(new MyFragmentAdapter(getChildFragmentManager(), fragments));
        ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing while recording. Otherwise the button toggles play and stop, and
                // the speed button is locked while the track plays.
                if(recording){
                    return;
                }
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
        // Each message 1 updates progress and then schedules the next one 16 ms later, about 60
        // ticks per second. The loop keeps going until message 1 is removed, even though
        // checkPrecess does nothing while playing is false.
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
        // Opens on the first page that has beats. For example, if page 0 has none and page 1 has
        // some, firstPage becomes 1. If no page has beats, firstPage stays 0.
        for (int i = 0; i < musicDatabean.pages.size(); i++) {
            if (musicDatabean.pages.get(i).beatBeans.size() > 0) {
                viewpager.setCurrentItem(i);
                firstPage = i;
                break;
            }
        }
        try {
            mediaPlayer = new MediaPlayer();
            // Chooses the track by question type first. The name looked up for the left-hand type
            // is the one the right-hand type uses, and the reverse.
            if (listBean.getType().equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey())) {
                if (musicDatabean.getFileByName("\u4e50\u56e2") != null)
                    musicpath = musicDatabean.getFileByName("\u4e50\u56e2").path;
            } else if(listBean.getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_LEFT.getKey())){
                if (musicDatabean.getFileByName("\u94a2\u7434\u53f3\u624b") != null)
                    musicpath = musicDatabean.getFileByName("\u94a2\u7434\u53f3\u624b").path;
            }
            else if(listBean.getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_RIGHT.getKey())){
                if (musicDatabean.getFileByName("\u94a2\u7434\u5de6\u624b") != null)
                    musicpath = musicDatabean.getFileByName("\u94a2\u7434\u5de6\u624b").path;
            }
            // Fallback when nothing was chosen above: tries the FULL_PERFORMANCE track name, then
            // the one used for the right-hand type, then the one used for the left-hand type,
            // keeping the first one that exists.
            if (TextUtils.isEmpty(musicpath) && musicDatabean.getFileByName("\u4e50\u56e2") != null) {
                musicpath = musicDatabean.getFileByName("\u4e50\u56e2").path;
            }
            if (TextUtils.isEmpty(musicpath) && musicDatabean.getFileByName("\u94a2\u7434\u5de6\u624b") != null) {
                musicpath = musicDatabean.getFileByName("\u94a2\u7434\u5de6\u624b").path;
            }
            if (TextUtils.isEmpty(musicpath) && musicDatabean.getFileByName("\u94a2\u7434\u53f3\u624b") != null) {
                musicpath = musicDatabean.getFileByName("\u94a2\u7434\u53f3\u624b").path;
            }
            // With no track at all, the host activity is closed, and return skips setting up the
            // player.
            if (TextUtils.isEmpty(musicpath)) {
                toast("\u8d44\u6e90\u9519\u8bef\uff01");
                getHostActivity().finish();
                return;
            }
            mediaPlayer.setDataSource(musicpath);
            // prepare is synchronous and blocks the main thread until the file is ready; any
            // failure ends in the catch, which also closes the activity.
            mediaPlayer.prepare();

            /*
             * Reset playback state when the track finishes
             * */
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // On completion, the tick loop stops, the track is rewound, the pages go back
                    // to firstPage, the speed button is unlocked and the animation pauses. Any
                    // running recording is also ended here.
                    loopHandler.removeMessages(1);
                    playing = false;
                    mediaPlayer.seekTo(0);
                    resetPager();
                    ivSet.setClickable(true);
                    ltGift.pauseAnimation();
                    if (recording) {
                        stopRecord();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            toast("\u8d44\u6e90\u9519\u8bef\uff01");
            getHostActivity().finish();
        }
    }


    private boolean playing;

    private MediaPlayer mediaPlayer;

    private Handler loopHandler;
    String musicpath = "";

    private int firstPage = 0;

    /**
     * Passes the player position in milliseconds to every page. Each page whose setDur returns
     * true becomes the current item, so if pages 2 and 3 both return true, page 3 wins.
     */
    private void checkPrecess() {
        if (!playing) {
            return;
        }
        long db = mediaPlayer.getCurrentPosition();
        long dur = db;
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i).setDur(dur)) {
                if (viewpager.getCurrentItem() != i)
                    viewpager.setCurrentItem(i, false);
            }
        }
    }

    /**
     * Calls setDur(-1) on every page as a reset, then jumps back to firstPage without animation.
     */
    private void resetPager() {
        for (int i = 0; i < fragments.size(); i++) {
            fragments.get(i).setDur(-1);
        }
        viewpager.setCurrentItem(firstPage, false);
    }

    /**
     * Pausing and then seeking to 0 makes stop act as a rewind, so the next startPlay begins at
     * the top of the track.
     */
    private void stopPlay() {
        mediaPlayer.pause();
        mediaPlayer.seekTo(0);
        ivSet.setClickable(true);
    }

    private void startPlay() {
        // Playback speed can only be set from API 23; older devices play at normal rate. A failure
        // here is only logged, and playback still starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {

                mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(getSpeed()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When isZhuxuanlystate is false, the track still runs at 0.01 volume rather than
        // stopping, so its position keeps driving the pages.
        if (isZhuxuanlystate()){
            mediaPlayer.setVolume(1,1);
        } else {
            mediaPlayer.setVolume(0.01f,0.01f);
        }
        mediaPlayer.start();
    }

    /**
     * Holds the same list object as the fragment, so getCount reflects the list that dataComplete
     * clears and refills.
     */
    private static class MyFragmentAdapter extends FragmentPagerAdapter {

        private List<SheetPlayFragment> fragments;

        public MyFragmentAdapter(@NonNull FragmentManager fm, List<SheetPlayFragment> fragments) {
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
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tick loop is removed before the player is released, so no queued tick reads a
        // released player.
        if (loopHandler != null)
            loopHandler.removeMessages(1);
        if (mediaPlayer != null)
            mediaPlayer.release();
        if (manager != null) {
            manager.stopRecord();
        }
        ltGift.pauseAnimation();
    }
    @Override
    protected int setContentView() {
        return R.layout.fragment_student_playing_whole_song;
    }
    @Override
    protected void changeSpeed(int speed) {
    }
}
