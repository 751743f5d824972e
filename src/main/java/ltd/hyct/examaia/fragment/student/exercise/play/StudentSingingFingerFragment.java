/*
 * Shows a directory of numbered PNG pages in a ViewPager, lets the student pick a left or right
 * hand, and records audio for at most sixty seconds. Pressing the round progress view starts or
 * stops the recording. When an AudioRecordFileEvent arrives, the first WAV file is uploaded. Its
 * URL and the chosen hand's reference text are then sent to bookVoice, and the returned score is
 * passed to submit. onViewCreated reads the arguments and starts a worker thread that loads the
 * pages. That thread then posts initData to the UI thread, and initData builds the pages, the
 * countdown timer and the record click handler. The fields recording, currentLeft and recordLeft
 * hold the state shared by the click handlers, the timer and the upload callback.
 */
package ltd.hyct.examaia.fragment.student.exercise.play;

import android.Manifest;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ltd.hyct.examaia.file.FileManager;
import ltd.hyct.examaia.file.FileUploadListener;
import ltd.hyct.examaia.moudle.event.AudioRecordFileEvent;
import ltd.hyct.examaia.moudle.result.student.ResultStudentQuestionListBean;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.FileUtil;
import ltd.hyct.examaia.util.audio.AudioRecordManager;
import ltd.hyct.examaia.weiget.RoundProcessView;
import ltd.ityll.pianopre_school_education.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StudentSingingFingerFragment extends StudentBasePlayFragment {

    /**
     * Longest recording in milliseconds (60,000). The timer runs for this long, and its ticks turn
     * the remaining time into a percentage.
     */
    private static final long TIME = 60 * 1000;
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
     * The arguments are stored under DATA1 to DATA3 and read back in onViewCreated. The path must
     * name a directory holding the page images plus left.txt and right.txt.
     */
    public static StudentSingingFingerFragment newInstance(String path, ResultStudentQuestionListBean bean, String problemId) {
        Bundle args = new Bundle();
        args.putString("DATA1", path);
        args.putSerializable("DATA2", bean);
        args.putString("DATA3", problemId);
        StudentSingingFingerFragment fragment = new StudentSingingFingerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        path = getArguments().getString("DATA1");
        listBean = (ResultStudentQuestionListBean) getArguments().getSerializable("DATA2");
        problemId = getArguments().getString("DATA3");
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
        roundProcess = findViewById(R.id.round_process);
        ltGift = findViewById(R.id.lt_gift);
        // The hand can only be changed while no recording is running. Tapping the hand that is
        // already selected does nothing.
        llLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!recording && !currentLeft) {
                    currentLeft = true;
                    changeHand();
                }
            }
        });

        llRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!recording && currentLeft) {
                    currentLeft = false;
                    changeHand();
                }
            }
        });
        ivBack.setOnClickListener(v -> getFragmentManager().popBackStack());
        // The recorder is created before the record click handler exists, and that handler only
        // starts recording when manager is non-null.
        manager = AudioRecordManager.NewInstance();
        prepareData();
        // Sets the first images: currentLeft starts false, so the right hand shows as selected.
        changeHand();
    }

    private void changeHand() {
        tvLeft.setImageResource(currentLeft ? R.mipmap.ic_sing_left_on : R.mipmap.ic_sing_left_off);
        tvRight.setImageResource(currentLeft ? R.mipmap.ic_sing_right_off : R.mipmap.ic_sing_right_on);
    }

    private List<File> imags = new ArrayList<>();

    /**
     * Scans the directory on a worker thread. It posts initData through ivBack so that the views
     * are built on the UI thread only after imags and the hand texts are filled.
     */
    private void prepareData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                imags.clear();
                File file = new File(path);
                File[] files = file.listFiles();
                List<File> imageFiles = new ArrayList<>();
                for (File file1 : files) {
                    // The check is on the name's suffix alone, so any name ending in "png" is
                    // taken as a page.
                    if (file1.getName().endsWith("png")) {
                        imageFiles.add(file1);
                    }
                }
                // Pages are ordered by the number in their file names
                Collections.sort(imageFiles, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        // Each page's name, minus its extension, is parsed as an integer. For
                        // example, "2.png" against "10.png" gives 2 - 10 = -8, so 2 comes first,
                        // unlike plain string order. A name that is not a number throws
                        // NumberFormatException.
                        String s1 = o1.getName().substring(0, o1.getName().lastIndexOf("."));
                        String s2 = o2.getName().substring(0, o2.getName().lastIndexOf("."));
                        return Integer.parseInt(s1) - Integer.parseInt(s2);
                    }
                });
                imags.addAll(imageFiles);
                // If left.txt is missing, the exception skips reading right.txt as well, so both
                // texts stay null. If only right.txt is missing, left is set and right stays null.
                try {
                    left = FileUtil.readInStream(new FileInputStream(new File(file, "left.txt")));
                    right = FileUtil.readInStream(new FileInputStream(new File(file, "right.txt")));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                ivBack.post(new Runnable() {
                    @Override
                    public void run() {
                        initData();
                    }
                });
            }
        }).start();
    }

    /**
     * Builds one ImageView per page in sorted order, and Glide fills each one asynchronously. The
     * adapter reads from this views list, so the list must be filled before setAdapter.
     */
    private void initData() {
        views.clear();
        for (File file : imags) {
            ImageView view = new ImageView(getContext());
            Glide.with(this).load(file).into(view);
            views.add(view);
        }
        viewpager.setAdapter(new VPAdapter());
        changeData();
    }

    private void changeData() {
        roundProcess.setCurrent(0);
        // Ticks every 100 ms and fills the ring as time passes. With 45,000 ms left, the value is
        // 100 - 45,000*100/60,000 = 100 - 75 = 25. When time runs out, the recording is stopped
        // the same way as a manual stop.
        timer = new CountDownTimer(TIME, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                roundProcess.setCurrent((int) (100 - (millisUntilFinished * 100) / TIME));
            }

            @Override
            public void onFinish() {
                if (manager != null)
                    stopRecord();
            }
        };
        // One control both starts and stops recording. Starting requires the RECORD_AUDIO
        // permission to be granted first.
        roundProcess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording) {
                    stopRecord();
                } else {
                    XXPermissions.with(getHostActivity())
                            .permission(Manifest.permission.RECORD_AUDIO)
                            .request(new OnPermission() {
                                @Override
                                public void hasPermission(List<String> granted, boolean all) {
                                    if (all) {
                                        if (manager != null) {
                                            manager.startRecord();
                                            // Keeps the hand chosen at the start of recording. The
                                            // upload callback uses this value, not currentLeft, to
                                            // pick the reference text.
                                            recordLeft = currentLeft;
                                            timer.start();
                                            ltGift.playAnimation();
                                            recording = true;
                                        }
                                    } else {
                                        // When the grant is only partial, a message is shown and
                                        // recording does not start.
                                        toast("获取权限成功，部分权限未正常授予");
                                    }
                                }

                                @Override
                                public void noPermission(List<String> denied, boolean never) {
                                    if (never) {
                                        toast("被永久拒绝授权，请手动授予权限");
                                        // 如果是被永久拒绝就跳转到应用权限系统设置页面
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
     * Each page key is the ImageView itself, so isViewFromObject compares by identity. The same
     * views are removed on destroy and added again when the page comes back.
     */
    private class VPAdapter extends PagerAdapter {
        @Override
        public View instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    private List<ImageView> views = new ArrayList<>();

    @Override
    protected void oneMoreTime() {
        getFragmentManager().popBackStack();
        StudentSingingFingerFragment fragment = newInstance(path, listBean, problemId);
        getFragmentManager().beginTransaction().add(R.id.holder, fragment, fragment.getClass().getSimpleName()).addToBackStack(fragment.getClass().getSimpleName()).commit();
    }


    private String path;
    private CountDownTimer timer;
    private boolean currentLeft = false;
    private ResultStudentQuestionListBean listBean;
    private String problemId;
    private boolean recording = false;
    private boolean recordLeft = false;
    private AudioRecordManager manager;


    /**
     * Shared by the manual stop and the timer's onFinish. It also cancels the countdown and
     * empties the progress ring.
     */
    private void stopRecord() {
        ltGift.pauseAnimation();
        manager.stopRecord();
        recording = false;
        timer.cancel();
        roundProcess.setCurrent(0);
    }

    /**
     * Runs on the main thread and takes the first file in the recorder's WAV list. The loading
     * dialog stays up until the upload fails or bookVioce handles the scoring reply.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainThreadEvent(AudioRecordFileEvent event) {
        File file = manager.getWavFileList().get(0);
        showLoadingDialog();
        FileManager.getInstance().uploadFile(file, "answer", new FileUploadListener() {
            @Override
            public void onFinish(String url) {
                // The reference text is picked from the hand selected when recording began.
                bookVioce(url, recordLeft ? left : right);
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int p) {

            }

            @Override
            public void onFail(String message) {
                toast(message);
                dismissLoadingDialog();
            }
        });
    }

    private String left;
    private String right;

    /**
     * Sends the uploaded file URL and the hand text for scoring. On success, the parsed score, the
     * URL, the literal string "null", the question bean, problemId and 0 are passed on to submit.
     */
    private void bookVioce(String data, String hand) {
        HttpRequestUtil.mRequestInterface.bookVoice(data, hand).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String msg) {
                if (!isError) {
                    try {
                        // A successful reply carries the score as text in msg. If it cannot be
                        // parsed as a double, the loading dialog is hidden, a message is shown and
                        // nothing is submitted.
                        double book = Double.parseDouble(msg);
                        submit(book, data, "null", listBean, problemId, 0);
                    } catch (Exception e) {
                        dismissLoadingDialog();
                        toast("评分失败");
                        e.printStackTrace();
                    }
                } else {
                    dismissLoadingDialog();
                    toast(msg);
                }
            }
        });
    }

    /**
     * Stops the recorder and cancels the countdown so the timer cannot reach onFinish and call
     * stopRecord after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (manager != null)
            manager.stopRecord();
        if (timer != null)
            timer.cancel();
        ltGift.pauseAnimation();
    }

    /**
     * This exercise has no speed setting, so the hook does nothing.
     */
    @Override
    protected void changeSpeed(int position) {

    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_student_sing_finger;
    }
}
