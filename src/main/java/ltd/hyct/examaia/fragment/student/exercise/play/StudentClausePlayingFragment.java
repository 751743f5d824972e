/*
 * Runs a clause-playing exercise: it parses the score archive at zipPath on a background thread,
 * shows one SheetPlayFragment2 per score page in a ViewPager, and plays a backing track chosen by
 * the question's clause type through a MediaPlayer. While the track plays, a main-thread handler
 * polls the playback position every 16 ms and moves the pager to whichever page claims that time.
 * A record tap asks for microphone permission and starts the countdown. _startRecord then restarts
 * the track from zero and starts the recorder, and the track's completion ends the take. When an
 * AudioRecordFileEvent arrives, the first WAV file and the score's 1.musicxml go to toSendResult.
 * The playing and recording flags are shared by the click listeners, the polling loop and the
 * completion listener, and loopHandler and mediaPlayer exist only after dataComplete has run.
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
import ltd.hyct.examaia.moudle.event.AudioRecordFileEvent;
import ltd.hyct.examaia.moudle.result.student.ResultStudentQuestionListBean;
import ltd.hyct.examaia.util.audio.AudioRecordManager;
import ltd.hyct.examaia.weiget.ColorRelativeLayout;
import ltd.hyct.examaia.xmldata.MusicDatabean;
import ltd.hyct.examaia.xmldata2.PageBean;
import ltd.hyct.examaia.xmldata2.XmlDateMine;
import ltd.ityll.pianopre_school_education.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StudentClausePlayingFragment extends StudentBasePlayFragment {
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
    /**
     * Set from _startRecord until stopRecord; both click listeners return early while it is true,
     * so play and record taps are ignored during a take.
     */
    private boolean recording = false;

    /**
     * Passes 3 as the speed and, through the next overload, true as zhuxuanState.
     */
    public static StudentClausePlayingFragment newInstance(String zipPath, ResultStudentQuestionListBean listBean, String problemId) {
        return newInstance(zipPath, listBean, problemId, 3);
    }

    public static StudentClausePlayingFragment newInstance(String zipPath, ResultStudentQuestionListBean listBean, String problemId, int speed) {
        return newInstance(zipPath, listBean, problemId, speed, true);
    }

    /**
     * Arguments live in a Bundle under DATA1 to DATA5 so the fragment can be recreated from them;
     * onCreate here reads back only DATA1 to DATA3.
     */
    public static StudentClausePlayingFragment newInstance(String zipPath, ResultStudentQuestionListBean listBean, String problemId, int speed, boolean zhuxuanState) {
        Bundle bundle = new Bundle();
        bundle.putString("DATA1", zipPath);
        bundle.putSerializable("DATA2", listBean);
        bundle.putString("DATA3", problemId);
        bundle.putInt("DATA4", speed);
        bundle.putBoolean("DATA5", zhuxuanState);
        StudentClausePlayingFragment fragment = new StudentClausePlayingFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    private String zipPath;
    private ResultStudentQuestionListBean listBean;
    private String problemId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is non-null only when the fragment was built through newInstance; any
        // other construction would throw here.
        zipPath = getArguments().getString("DATA1");
        listBean = (ResultStudentQuestionListBean) getArguments().getSerializable("DATA2");
        problemId = getArguments().getString("DATA3");
    }

    @Override
    protected void changeSpeed(int speed) {

    }

    /**
     * Restarts the exercise by popping this fragment and adding a fresh instance into R.id.holder
     * with the current save speed and zhuxuan state, and the same parent list fragment; the new
     * instance parses the archive and builds its pager from scratch.
     */
    @Override
    protected void oneMoreTime() {
        getFragmentManager().popBackStack();
        StudentClausePlayingFragment fragment = StudentClausePlayingFragment.newInstance(zipPath, listBean, problemId, getToSaveSpeed(), isZhuxuanlystate());
        fragment.setParentFragment(listFragment);
        getFragmentManager().beginTransaction().add(R.id.holder, fragment, fragment.getClass().getSimpleName()).addToBackStack(fragment.getClass().getSimpleName()).commit();
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_student_playing_whole_song;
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
        llStartRecord = findViewById(R.id.ll_start_record);
        ltGift = findViewById(R.id.lt_gift);
        // Clause type picks the hand icons: full clause lights both hands, left-only dims the
        // right hand, right-only dims the left; any other type keeps the layout's icons.
        if (listBean.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING.getKey())) {
            tvLeft.setImageResource(R.mipmap.ic_student_left_hand_on);
            tvRight.setImageResource(R.mipmap.ic_student_right_on);
        } else if (listBean.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey())) {
            tvLeft.setImageResource(R.mipmap.ic_student_left_hand_on);
            tvRight.setImageResource(R.mipmap.ic_student_hand_right_off);
        } else if (listBean.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey())) {
            tvLeft.setImageResource(R.mipmap.ic_student_hang_left_off);
            tvRight.setImageResource(R.mipmap.ic_student_right_on);
        }

        ivSet.setVisibility(View.VISIBLE);
        ivSet.setOnClickListener(v -> showChangeSpeedDialog());

        ivBack.setOnClickListener(v -> getFragmentManager().popBackStack());
        // Parsing the score archive can be slow, so it runs off the main thread. The result is
        // posted through the pager so that dataComplete runs on the main thread, where it reads
        // the pager's width and height and builds views. If parsing fails, a message is shown
        // and the host activity is finished.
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


        // The recorder manager is created immediately, before parsing finishes, so onDestroy and
        // the record-file event can always reach it.
        prepareRecord();
    }

    private void prepareRecord() {
        manager = AudioRecordManager.NewInstance();
    }

    /**
     * Index of the first page that has any beats, set in dataComplete and restored by resetPager
     * after playback ends.
     */
    private int firstPage = 0;

    /**
     * Needs the pager's measured width and height to size each page fragment, which is why it is
     * called through viewpager.post rather than directly from the parsing thread.
     */
    private void dataComplete() {
        fragments.clear();
        for (PageBean bean : musicDatabean.pageBeans) {
            fragments.add(SheetPlayFragment2.newInstance(bean, viewpager.getWidth(), viewpager.getHeight()));
        }
        // Keeps up to ten pages on each side alive, so the page fragments that checkPrecess jumps
        // between are not torn down and rebuilt.
        viewpager.setOffscreenPageLimit(10);
        viewpager.setAdapter(new MyFragmentAdapter(getChildFragmentManager(), fragments));
        ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles preview playback; a second tap pauses, rewinds to zero and unlocks the
                // speed setting.
                if (recording) return;
                if (!playing) {
                    playing = true;
                    startPlay();

                    //不允许调整速度
                    ivSet.setClickable(false);
                    // Clearing any queued message before sending keeps a single polling chain
                    // running, even after repeated taps.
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
        // The no-argument Handler binds to the current thread's looper, the main one here. Each
        // message 1 polls playback once and reschedules itself 16 ms later, roughly 60 times a
        // second, until removeMessages(1) breaks the chain.
        loopHandler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    checkPrecess();
                    loopHandler.removeMessages(1);
                    loopHandler.sendEmptyMessageDelayed(1, 16);
                }
            }
        };

        // For example, if page 0 holds only a title with no beats and page 1 has beats, the pager
        // opens on page 1 and firstPage becomes 1; if no page has beats, firstPage stays 0.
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
                if (recording) return;

                // RECORD_AUDIO is requested on every record tap; the countdown starts only when
                // all requested permissions are granted, and it receives the parsed score's
                // numberator, speed and denominator in that order.
                XXPermissions.with(getHostActivity()).permission("android.permission.RECORD_AUDIO").request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean all) {
                        if (all) {
                            ivSet.setClickable(false);
                            if (musicDatabean != null)
                                countDownForRecord(musicDatabean.numberator, musicDatabean.speed, musicDatabean.denominator);
                        } else {
                            toast("获取权限成功，部分权限未正常授予");
                        }
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean never) {
                        // never means the user denied the permission permanently, so the app's
                        // permission settings screen is opened instead of asking again.
                        if (never) {
                            toast("被永久拒绝授权，请手动授予权限");
                            XXPermissions.gotoPermissionSettings(getContext());
                        } else {
                            toast("获取权限失败");
                        }
                    }
                });

            }
        });
        try {
            mediaPlayer = new MediaPlayer();
            MusicDatabean.FileInfo info = null;
            // Each clause type looks up its own named track from the parsed archive.
            if (listBean.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING.getKey())) {
                info = musicDatabean.getFileByName("乐团");
            } else if (listBean.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey())) {
                info = musicDatabean.getFileByName("钢琴右手");
            } else if (listBean.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey())) {
                info = musicDatabean.getFileByName("钢琴左手");
            }
            // If the type's track is missing, or the type matched none of the three branches, the
            // three names are tried in a fixed order; if all are absent, the activity is closed.
            if (info == null) info = musicDatabean.getFileByName("乐团");
            if (info == null) info = musicDatabean.getFileByName("钢琴左手");
            if (info == null) info = musicDatabean.getFileByName("钢琴右手");
            if (info == null) {
                toast("资源错误！");
                getHostActivity().finish();
                return;
            }
            mediaPlayer.setDataSource(info.path);

            // prepare() is synchronous, so the player is ready before any play or record tap; a
            // failure here reaches the catch, which shows an error and finishes the activity.
            mediaPlayer.prepare();
            // On completion it stops polling, rewinds, unlocks speed and returns the pages to
            // firstPage; if a take was running it ends the recording, so a take lasts one
            // play-through of the track.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    loopHandler.removeMessages(1);
                    playing = false;
                    mediaPlayer.seekTo(0);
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
     * Passes the current position in milliseconds to every page; a page whose setDur returns true
     * holds that time, and the pager jumps there without animation unless that page is already
     * shown. If several pages return true in one tick, the last one wins.
     */
    private void checkPrecess() {
        if (playing && mediaPlayer != null) {
            long dur = mediaPlayer.getCurrentPosition();
            for (int i = 0; i < fragments.size(); i++) {
                if (fragments.get(i).setDur(dur) && viewpager.getCurrentItem() != i) {
                    viewpager.setCurrentItem(i, false);
                }
            }
        }
    }

    /**
     * setDur(-1) clears each page's progress before the pager returns to the first page with
     * beats.
     */
    private void resetPager() {
        for (int i = 0; i < fragments.size(); i++) {
            fragments.get(i).setDur(-1);
        }
        viewpager.setCurrentItem(firstPage, false);
    }


    /**
     * Pausing and then seeking to zero makes the next start play from the beginning rather than
     * resume.
     */
    private void stopPlay() {
        mediaPlayer.pause();
        mediaPlayer.seekTo(0);
    }

    /**
     * Playback rate comes from getSpeed only on API 23 and newer; older devices play at normal
     * rate. With zhuxuan off the track plays muted, but its position still drives page turning and
     * the completion callback.
     */
    private void startPlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(getSpeed()));
        }
        if (isZhuxuanlystate()) {
            mediaPlayer.setVolume(1, 1);
        } else {
            mediaPlayer.setVolume(0, 0);
        }
        mediaPlayer.start();
    }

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
    }

    @Override
    protected void _startRecord() {
        if (recording) return;
        recording = true;
        ltGift.playAnimation();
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
     * Playback is not touched here, because this is reached from the completion listener, which
     * has already stopped it.
     */
    private void stopRecord() {
        recording = false;
        ltGift.pauseAnimation();
        manager.stopRecord();
        ivSet.setClickable(true);
    }

    @Override
    public void onMainThreadEvent(MyEvent myEvent) {
        super.onMainThreadEvent(myEvent);
        // A tap event from a page toggles the bottom control bar between visible and gone.
        if (myEvent.getTag().equals(EventTag.EventStudentPlayClick)) {
            if (rlBottom.getVisibility() == View.VISIBLE) {
                rlBottom.setVisibility(View.GONE);
            } else {
                rlBottom.setVisibility(View.VISIBLE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainThreadEvent(AudioRecordFileEvent audioRecordFileEvent) {
        File file = manager.getWavFileList().get(0);
        File unZipFile = new File(zipPath);
        File music = new File(unZipFile, "1.musicxml");
        toSendResult(file, music, listBean, problemId, musicDatabean.speed);
    }

    private MediaPlayer mediaPlayer;
    private Handler loopHandler;
    private boolean playing;
    private AudioRecordManager manager;
    /**
     * The same list object is handed to the adapter, and dataComplete clears and refills it before
     * setting the adapter, so the adapter and checkPrecess see the same pages.
     */
    private List<SheetPlayFragment2> fragments = new ArrayList<>();

    private XmlDateMine musicDatabean;


    /**
     * Serves page fragments straight from the shared list; the count follows the list's size.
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
