/*
 * Runs a teacher's whole-song take-back session. It loads a song package from a local path on a
 * worker thread, shows its sheet pages in a pager, and plays the package's accompaniment track.
 * While the track plays, a 16 ms handler loop feeds the playback position to every page so the
 * pager follows the music. Starting a recording restarts the accompaniment from zero with the
 * microphone on, and the recorder is stopped when the track completes. An AudioRecordFileEvent
 * then uploads the first WAV and the package's MusicXML, requests a score, shows it in a comment
 * dialog, and on dismissal submits score, comment and audio URL before closing the activity.
 * Playing and recording both depend on dataComplete having built the player and the handler first.
 */
package ltd.hyct.examaia.fragment.teacher.backclass;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.EventTag;
import ltd.hyct.examaia.core.MyEvent;
import ltd.hyct.examaia.file.FileManager;
import ltd.hyct.examaia.file.FileUploadListener;
import ltd.hyct.examaia.fragment.SheetPlayFragment;
import ltd.hyct.examaia.moudle.event.AudioRecordFileEvent;
import ltd.hyct.examaia.moudle.event.TeacherBackClassWholeSongEvent;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.BaseDataIsStringCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.BackHandlerHelper;
import ltd.hyct.examaia.util.audio.AudioRecordManager;
import ltd.hyct.examaia.weiget.ColorLinearLayout;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.hyct.examaia.xmldata.MusicDatabean;
import ltd.ityll.pianopre_school_education.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherBackClassWholeSongFragment extends BaseFragment implements BackHandlerHelper.FragmentBackHandler {

    private ImageView iv_fragment_teacher_back_class_whole_song_play;
    private ViewPager viewpager_fragment_teacher_back_class_whole_song;
    /**
     * Created in dataComplete and null until the song data has loaded, which is why startRecord
     * checks it.
     */
    private Handler loopHandler;
    /**
     * Treated as a directory: MusicDatabean loads from it, and the scoring upload reads 1.musicxml
     * inside it.
     */
    private String zipFilePath;
    /**
     * One page fragment per MusicDatabean page; the pager adapter holds this same list, and every
     * tick walks it.
     */
    private List<SheetPlayFragment> fragments = new ArrayList<>();
    private MediaPlayer mediaPlayer;
    /**
     * True while the accompaniment should be running; checkPrecess does nothing while it is false.
     */
    private boolean playing;
    private LottieAnimationView lott_fragment_teacher_back_class_whole_song;
    private AudioRecordManager manager;
    /**
     * Set by startRecord and cleared only by stopRecord, which the track's completion listener
     * calls.
     */
    private boolean recording = false;
    private RelativeLayout rl_fragment_teacher_back_class_whole_song_bottom;
    private String classId;
    private String classHourId;
    private String edition;
    private String volume;
    private String songId;
    private String songName;
    private String studentId;
    /**
     * Built on first use and reused afterwards; its text and listeners are set again on each
     * showing.
     */
    private Dialog scoreDialog;
    /**
     * Assigned and filled on the worker thread in prepareData, and read on the main thread once
     * dataComplete has been posted back.
     */
    private MusicDatabean musicDatabean;
    /**
     * Index of the first page that has beats; the pager starts there, and resetPager returns
     * there.
     */
    private int firstPage = 0;

    /**
     * Packs the package path and seven class and song identifiers into the arguments bundle;
     * getParam reads back the same keys.
     */
    public static TeacherBackClassWholeSongFragment newInstance(String zipFilePath, String _classId, String _classHourId, String _edition, String _volume, String _songId, String _songName, String _studentId) {
        Bundle bundle = new Bundle();
        bundle.putString("zipFilePath", zipFilePath);
        bundle.putSerializable("classId", _classId);
        bundle.putString("classHourId", _classHourId);
        bundle.putString("edition", _edition);
        bundle.putString("volume", _volume);
        bundle.putString("songId", _songId);
        bundle.putString("songName", _songName);
        bundle.putString("studentId", _studentId);
        TeacherBackClassWholeSongFragment fragment = new TeacherBackClassWholeSongFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void getParam() {
        zipFilePath = this.getArguments().getString("zipFilePath");
        classId = this.getArguments().getString("classId");
        classHourId = this.getArguments().getString("classHourId");
        edition = this.getArguments().getString("edition");
        volume = this.getArguments().getString("volume");
        songId = this.getArguments().getString("songId");
        songName = this.getArguments().getString("songName");
        studentId = this.getArguments().getString("studentId");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read here, before onViewCreated calls prepareData, which needs
        // zipFilePath.
        getParam();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView iv_fragment_teacher_back_class_whole_song_back = findViewById(R.id.iv_fragment_teacher_back_class_whole_song_back);
        iv_fragment_teacher_back_class_whole_song_play = findViewById(R.id.iv_fragment_teacher_back_class_whole_song_play);
        viewpager_fragment_teacher_back_class_whole_song = findViewById(R.id.viewpager_fragment_teacher_back_class_whole_song);
        rl_fragment_teacher_back_class_whole_song_bottom = findViewById(R.id.rl_fragment_teacher_back_class_whole_song_bottom);
        ColorLinearLayout cll_fragment_teacher_back_class_whole_song_start_record = findViewById(R.id.cll_fragment_teacher_back_class_whole_song_start_record);
        lott_fragment_teacher_back_class_whole_song = findViewById(R.id.lott_fragment_teacher_back_class_whole_song);

        // The back arrow and the system back button show the same prompt, with a callback that
        // finishes the host activity.
        iv_fragment_teacher_back_class_whole_song_back.setOnClickListener(v -> showTeacherCommonConfirDialog(dialog -> getHostActivity().finish(), null, null, "您正在回课中，返回后将取消这次回课！确定要返回吗？", "", "确定", "取消", true));

        cll_fragment_teacher_back_class_whole_song_start_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XXPermissions.with(getHostActivity())
                        .permission(Manifest.permission.RECORD_AUDIO)
                        .request(new OnPermission() {
                            @Override
                            public void hasPermission(List<String> granted, boolean all) {
                                // Recording starts only when every requested permission is
                                // granted; a partial grant only shows a message.
                                if (all) {
                                    startRecord();
                                } else {
                                    toast("获取权限成功，部分权限未正常授予");
                                }
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean never) {
                                if (never) {
                                    toast("被永久拒绝授权，请手动授予权限");
                                    //如果是被永久拒绝就跳转到应用权限系统设置页面
                                    XXPermissions.gotoPermissionSettings(getContext());
                                } else {
                                    toast("获取权限失败");
                                }
                            }
                        });
            }
        });


        // prepareData returns at once and loads on a worker thread, so the recorder is created
        // before the song data is ready.
        prepareData();
        prepareRecord();
    }

    private void prepareRecord() {
        manager = AudioRecordManager.NewInstance();
    }

    private void startRecord() {
        // Ignores repeat presses, and any press before dataComplete has built the handler and the
        // player.
        if (recording || loopHandler == null || mediaPlayer == null)
            return;
        recording = true;
        // If the accompaniment is already running, it is stopped and rewound to zero so that the
        // recording and the track start together.
        if (playing) {
            loopHandler.removeMessages(1);
            stopPlay();
            playing = false;
        }
        // The recorder starts first, then the animation and the accompaniment, then the tick loop;
        // removeMessages before sendEmptyMessage keeps only one tick pending.
        manager.startRecord();
        playing = true;
        lott_fragment_teacher_back_class_whole_song.playAnimation();


        startPlay();
        loopHandler.removeMessages(1);
        loopHandler.sendEmptyMessage(1);
    }

    /**
     * Runs from the completion listener; the AudioRecordFileEvent handler later reads the first
     * file from the manager's WAV list.
     */
    private void stopRecord() {
        recording = false;
        manager.stopRecord();
    }

    @Override
    public void onMainThreadEvent(MyEvent event) {
        super.onMainThreadEvent(event);
        // A tap event with this tag toggles the bottom bar that holds the record button between
        // VISIBLE and GONE.
        if (event.getTag().equals(EventTag.EventStudentPlayClick)) {
            if (rl_fragment_teacher_back_class_whole_song_bottom.getVisibility() == View.VISIBLE) {
                rl_fragment_teacher_back_class_whole_song_bottom.setVisibility(View.GONE);
            } else {
                rl_fragment_teacher_back_class_whole_song_bottom.setVisibility(View.VISIBLE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainThreadEvent(AudioRecordFileEvent event) {
        // Only the first WAV in the list is sent. The score sheet is 1.musicxml in the package
        // directory, and the tempo is the first beat's speed cast to int, so 96.7 becomes 96.
        File recordFileByIndex = manager.getWavFileList().get(0);
        File xmlFile = new File(new File(zipFilePath), "1.musicxml");
        toSendResult(recordFileByIndex, xmlFile, (int) musicDatabean.xmlDataBean.beats.get(0).speed);
    }

    private void prepareData() {
        // Parsing the package runs off the main thread; the views are not touched here.
        new Thread(() -> {
            musicDatabean = new MusicDatabean();
            musicDatabean.prepareData(zipFilePath);
            // dataComplete touches views, so it is posted to the main thread. The nested post
            // queues it one more turn later, behind work already waiting there, before it reads
            // the pager's width and height.
            viewpager_fragment_teacher_back_class_whole_song.post(() -> viewpager_fragment_teacher_back_class_whole_song.post(this::dataComplete));
        }).start();
    }

    private void dataComplete() {
        // Rebuilds the page list: one SheetPlayFragment per page, each given the precount data and
        // the pager's current pixel size.
        fragments.clear();
        for (MusicDatabean.PageInfo pageInfo : musicDatabean.pages) {
            fragments.add(SheetPlayFragment.newInstance(pageInfo, musicDatabean.xmlDataBean.precountBeans, viewpager_fragment_teacher_back_class_whole_song.getWidth(), viewpager_fragment_teacher_back_class_whole_song.getHeight()));
        }

        // Keeps up to ten pages on each side of the current one alive, so the pages the tick loop
        // jumps between are not torn down.
        viewpager_fragment_teacher_back_class_whole_song.setOffscreenPageLimit(10);
        viewpager_fragment_teacher_back_class_whole_song.setAdapter(new MyFragmentAdapter(getChildFragmentManager(), fragments));
        // Before this point the play button has no listener. Stopping here pauses and rewinds to
        // zero, so the next press starts the track from its beginning.
        iv_fragment_teacher_back_class_whole_song_play.setOnClickListener(v -> {
            if (!playing) {
                playing = true;
                startPlay();
                loopHandler.removeMessages(1);
                loopHandler.sendEmptyMessage(1);
            } else {
                loopHandler.removeMessages(1);
                stopPlay();
                playing = false;
            }
        });

        // Tick loop: each message with what equal to 1 updates the pages and schedules the next
        // one 16 ms later, about 60 per second. The loop keeps rescheduling even while
        // checkPrecess returns early, and only removeMessages(1) ends it.
        loopHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    checkPrecess();
                    loopHandler.removeMessages(1);
                    loopHandler.sendEmptyMessageDelayed(1, 16L);
                }
            }
        };
        // Starts on the first page that has beats; if no page has any, firstPage stays 0 and the
        // current item is left unchanged.
        for (int i = 0; i < musicDatabean.pages.size(); i++) {
            if (musicDatabean.pages.get(i).beatBeans.size() > 0) {
                viewpager_fragment_teacher_back_class_whole_song.setCurrentItem(i);
                firstPage = i;
                break;
            }
        }

        try {
            mediaPlayer = new MediaPlayer();
            // The accompaniment is the package file named 乐团; an empty path closes the screen
            // before the player is given a source.
            String accompanimentPath = musicDatabean.getFileByName("乐团").path;
            if (TextUtils.isEmpty(accompanimentPath)) {
                toast("资源错误！");
                getHostActivity().finish();
                return;
            }
            mediaPlayer.setDataSource(accompanimentPath);
            // prepare is synchronous, so the track is loaded on the main thread before any play
            // press can reach start.
            mediaPlayer.prepare();
            // On completion the screen returns to its start state: tick loop stopped, animation at
            // frame 0, track rewound, pages cleared, and any active recording stopped.
            mediaPlayer.setOnCompletionListener(mp -> {
                loopHandler.removeMessages(1);
                playing = false;
                lott_fragment_teacher_back_class_whole_song.setFrame(0);
                lott_fragment_teacher_back_class_whole_song.pauseAnimation();

                mediaPlayer.seekTo(0);
                resetPager();
                //只有录制完成了才提交结果，停止了不提交
                if (recording) {
                    stopRecord();
                }
            });
        } catch (Exception e) {
            // Any failure while setting up the player is logged and closes the screen.
            e.printStackTrace();
            toast("资源错误！");
            getHostActivity().finish();
        }
    }

    private void checkPrecess() {
        if (!playing)
            return;
        // The position in milliseconds is offered to every page. A page whose setDur returns true
        // becomes the current item, without animation; if several return true in one tick, the
        // last one wins.
        long dur = mediaPlayer.getCurrentPosition();
        for (int i1 = 0; i1 < fragments.size(); i1++) {
            SheetPlayFragment fragment = fragments.get(i1);
            if (fragment.setDur(dur)) {
                if (viewpager_fragment_teacher_back_class_whole_song.getCurrentItem() != i1) {
                    viewpager_fragment_teacher_back_class_whole_song.setCurrentItem(i1, false);
                }
            }
        }
    }

    private void resetPager() {
        for (int i = 0; i < fragments.size(); i++) {
            // Passing -1 clears each page's position before the pager goes back to firstPage.
            fragments.get(i).setDur(-1);
        }
        viewpager_fragment_teacher_back_class_whole_song.setCurrentItem(firstPage, false);

    }

    private void stopPlay() {
        mediaPlayer.pause();
        // Pausing and then seeking to 0 makes this a stop rather than a pause.
        mediaPlayer.seekTo(0);
    }

    private void startPlay() {
        mediaPlayer.start();
    }

    @Override
    public boolean onBackPressed() {
        showTeacherCommonConfirDialog(v -> getHostActivity().finish(), null, null, "您正在回课中，返回后将取消这次回课！确定要返回吗？", "", "确定", "取消", true);
        // Returning true consumes the back press, so the activity closes only through the dialog
        // callback.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending ticks are removed first so no tick reaches the released player; each step is
        // guarded because dataComplete or setup may never have run.
        if (loopHandler != null)
            loopHandler.removeMessages(1);
        if (mediaPlayer != null)
            mediaPlayer.release();
        if (manager != null)
            manager.stopRecord();
    }

    /**
     * Serves the shared fragments list by position; the page count is the list size.
     */
    private class MyFragmentAdapter extends FragmentPagerAdapter {

        private List<SheetPlayFragment> fragments;

        MyFragmentAdapter(@NonNull FragmentManager fm, List<SheetPlayFragment> fragments) {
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

    private void showScoreAndCommentDialog(double score, String answerFile) {
        // Returns at once if the fragment is no longer attached, because the dialog needs the host
        // activity.
        if (!isAdded())
            return;
        if (scoreDialog == null) {
            scoreDialog = new Dialog(getHostActivity(), R.style.animateDialog);
            @SuppressLint("InflateParams") ViewGroup view = (ViewGroup) LayoutInflater.from(getHostActivity()).inflate(R.layout.dialog_fragment_teacher_back_class_whole_song_score, null);
            scoreDialog.setContentView(view);
        }
        TextView tv_dialog_fragment_teacher_back_class_whole_song_score = scoreDialog.findViewById(R.id.tv_dialog_fragment_teacher_back_class_whole_song_score);
        EditText et_dialog_fragment_teacher_back_class_whole_song_score = scoreDialog.findViewById(R.id.et_dialog_fragment_teacher_back_class_whole_song_score);
        ColorTextView ctv_dialog_fragment_teacher_back_class_whole_song_score = scoreDialog.findViewById(R.id.ctv_dialog_fragment_teacher_back_class_whole_song_score);

        // The score is multiplied by 100 and shown with one decimal, so 0.856 is shown as 85.6分.
        tv_dialog_fragment_teacher_back_class_whole_song_score.setText(String.format("%.1f", score * 100) + "分");

        scoreDialog.setCancelable(false);//无法取消
        scoreDialog.setCanceledOnTouchOutside(false);//不让点击窗口外面可以关闭窗口

        ctv_dialog_fragment_teacher_back_class_whole_song_score.setOnClickListener(v -> {
            // Closing the dialog through this button fires the dismiss listener below, which does
            // the submission.
            scoreDialog.dismiss();
        });

        et_dialog_fragment_teacher_back_class_whole_song_score.requestFocus();

        showInput(et_dialog_fragment_teacher_back_class_whole_song_score);

        //dialog消失回调
        scoreDialog.setOnDismissListener(dialog -> {
            // Every dismissal submits once, reading the comment text at that moment. The score is
            // formatted the same way as the label, and voiceContent is sent empty.
            showLoadingDialog();
            Map<String, String> map = new HashMap<>();
            map.put("audioUrl", answerFile);
            map.put("classHourId", classHourId);
            map.put("classId", classId);
            map.put("edition", edition);
            map.put("volume", volume);
            map.put("songId", songId);
            map.put("songName", songName);
            map.put("txtContent", et_dialog_fragment_teacher_back_class_whole_song_score.getText().toString());
            map.put("voiceContent", "");
            map.put("studentId", studentId);
            map.put("score", String.format("%.1f", score * 100));  //总成绩
            HttpRequestUtil.mRequestInterface.teacherAddAnewProblem(map).enqueue(new BaseCallback() {
                @Override
                public void responseInfo(boolean isError, String urlStr, String response) {
                    dismissLoadingDialog();
                    // On success, subscribers are told through TeacherBackClassWholeSongEvent and
                    // the host activity is finished; on error, only the response text is shown,
                    // since the dialog is already gone.
                    if (!isError) {
                        EventBus.getDefault().post(new TeacherBackClassWholeSongEvent());
                        getHostActivity().finish();
                        closeSoftInput();
                    } else {
                        toast(response);
                    }
                }
            });
        });

        Window mWindow = scoreDialog.getWindow();
        mWindow.setGravity(Gravity.CENTER);//可设置dialog的位置

        //获取屏幕宽、高用
        Display d = mWindow.getWindowManager().getDefaultDisplay();

        // 获取对话框当前的参数值
        WindowManager.LayoutParams p = mWindow.getAttributes();
        // Stretches the dialog window to the full display width and height.
        p.width = d.getWidth();
        p.height = d.getHeight();
        mWindow.setAttributes(p);

        scoreDialog.show();
    }

    /**
     * Uploads in sequence: the recording here, then the XML file in sendXmlFile, then the scoring
     * request in c_sharp. The loading dialog shown here is dismissed on any upload failure or when
     * scoring answers.
     */
    private void toSendResult(File answerFile, File xmlFile, int beats) {
        showLoadingDialog();
        FileManager.getInstance().uploadFile(answerFile, "answer", new FileUploadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish(String netFileUrl) {
                // Only the recording's URL is carried forward; it is scored first and later sent
                // as audioUrl in the submission.
                sendXmlFile(netFileUrl, xmlFile, beats);
            }

            @Override
            public void onFail(String message) {
                toast(message);
                dismissLoadingDialog();

            }

            @Override
            public void onProgress(int progress) {

            }
        });
    }

    private void sendXmlFile(String netFileUrl, File xmlFile, int beats) {
        FileManager.getInstance().uploadFile(xmlFile, "answer", new FileUploadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish(String xmlNetFileUrl) {
                // Both uploaded URLs and the tempo reach the scoring request together.
                c_sharp(netFileUrl, xmlNetFileUrl, beats);
            }

            @Override
            public void onFail(String message) {
                toast(message);
                dismissLoadingDialog();
            }

            @Override
            public void onProgress(int progress) {

            }
        });
    }

    /**
     * Asks the scoring service about the two uploaded files, with the integer tempo, both hands
     * and the piano instrument.
     */
    private void c_sharp(String netFileUrl, String xmlNetFileUrl, int beats) {
        Map<String, String> map = new HashMap<>();
        map.put("RecordFileUrl", netFileUrl);
        map.put("xmlFileUrl", xmlNetFileUrl);
        map.put("Tempo", beats + "");
        map.put("HandMode", "Both");
        map.put("InstrumentNames", "Piano");
        HttpRequestUtil.mRequestInterface.c_sharp(map).enqueue(new BaseDataIsStringCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String response) {
                if (!isError) {   //无错误
                    // The loading dialog is dismissed before parsing, so a JSONException leaves
                    // nothing on screen but the stack trace in the log.
                    dismissLoadingDialog();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // If TotalScore is absent, optDouble yields NaN, and no score is shown.
                        double totalScore = jsonObject.optDouble("TotalScore");
                        String errorMessage = jsonObject.optString("ErrorMessage");
                        if (Double.isNaN(totalScore)) {
                            toast(TextUtils.isEmpty(errorMessage) ? "评分失败，请重试" : errorMessage);
                            return;
                        }

                        showScoreAndCommentDialog(totalScore, netFileUrl);
                        // With a valid score, ErrorMessage is only logged.
                        Log.e(TAG, "responseInfo: " + totalScore + errorMessage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    dismissLoadingDialog();
                    toast(response);
                }
            }
        });
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_teacher_back_class_whole_song;
    }
}
