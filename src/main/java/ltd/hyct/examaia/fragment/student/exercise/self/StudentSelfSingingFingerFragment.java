/*
 * Shows a folder of numbered PNG pages in a swipeable pager, lets the student choose the left or
 * right hand, records up to one minute of audio, then uploads it and submits the score that comes
 * back. onViewCreated reads the arguments and wires the views. prepareData lists and sorts the
 * files and reads the two hand texts on a worker thread, then posts initData to the main thread.
 * initData builds the pages, and changeData arms the timer and the record button. Recording starts
 * only after the microphone permission is granted and stops on a second tap or when the timer
 * ends. An AudioRecordFileEvent then drives the chain of upload, bookVioce and selfSubmit. The
 * flags recording, currentLeft and recordLeft are shared across these steps.
 */
package ltd.hyct.examaia.fragment.student.exercise.self;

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
import ltd.hyct.examaia.fragment.student.exercise.play.StudentBasePlayFragment;
import ltd.hyct.examaia.moudle.event.AudioRecordFileEvent;
import ltd.hyct.examaia.moudle.result.student.ResultStudentSelfQuestionListBean;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.FileUtil;
import ltd.hyct.examaia.util.audio.AudioRecordManager;
import ltd.hyct.examaia.weiget.RoundProcessView;
import ltd.ityll.pianopre_school_education.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StudentSelfSingingFingerFragment extends StudentBasePlayFragment {

    private ImageView ivBack;
    private ImageView ivSet;
    private TextView tvTitle;
    private ViewPager viewpager;
    private RelativeLayout rlBottom;
    private LinearLayout llLeft;
    private ImageView tvLeft;
    private LinearLayout llRight;
    private ImageView tvRight;
    private RoundProcessView roundProcess;
    private LottieAnimationView ltGift;
    private ResultStudentSelfQuestionListBean listBean;
    /**
     * PNG pages in numeric order. They are filled on the worker thread in prepareData and read on
     * the main thread in initData, which runs only after the posted runnable.
     */
    private List<File> imags = new ArrayList<>();

    /**
     * Serves the prebuilt ImageViews in views, one per position. getCount reads views.size()
     * directly, so the adapter is set only after views is filled.
     */
    private class VPAdapter extends PagerAdapter {

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // The same view object is added again each time a page is shown; destroyItem removes
            // it from the container so that it can be re-added later.
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, final int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(@androidx.annotation.NonNull View view, @androidx.annotation.NonNull Object object) {
            // instantiateItem returns the view itself as the page key, so an identity check is
            // enough.
            return view == object;
        }
    }

    private List<ImageView> views = new ArrayList<>();
    private String path;
    private String left;
    private String right;

    /**
     * Puts the folder path under DATA1 and the question bean under DATA2. onViewCreated reads both
     * back, and oneMoreTime reuses them to build a fresh copy.
     */
    public static StudentSelfSingingFingerFragment newInstance(String path, ResultStudentSelfQuestionListBean listBean) {
        Bundle bundle = new Bundle();
        bundle.putString("DATA1", path);
        bundle.putSerializable("DATA2", listBean);
        StudentSelfSingingFingerFragment fragment = new StudentSelfSingingFingerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onViewCreated(@androidx.annotation.NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments() is used without a null check, so the fragment has to be created through
        // newInstance.
        path = getArguments().getString("DATA1");
        listBean = (ResultStudentSelfQuestionListBean) getArguments().getSerializable("DATA2");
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
        ivBack.setOnClickListener(v -> {
            getFragmentManager().popBackStack();
        });
        ltGift.setVisibility(View.VISIBLE);
        // Hand buttons ignore taps while recording, so the chosen hand cannot change mid-take.
        // Each button acts only when the tap actually changes the selection.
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
        // The recorder is created before the record button is wired in changeData, and the
        // callbacks still check it for null.
        manager = AudioRecordManager.NewInstance();
        prepareData();
        // currentLeft starts false, so the right hand is shown as selected at first.
        changeHand();
    }


    private boolean currentLeft = false;

    /**
     * Exactly one hand is shown as on. For example, currentLeft true gives left_on and right_off.
     */
    private void changeHand() {
        tvLeft.setImageResource(currentLeft ? R.mipmap.ic_sing_left_on : R.mipmap.ic_sing_left_off);
        tvRight.setImageResource(currentLeft ? R.mipmap.ic_sing_right_off : R.mipmap.ic_sing_right_on);
    }

    /**
     * Directory listing and file reads run off the main thread. Results are handed back through
     * ivBack.post, because views may only be touched on the main thread.
     */
    private void prepareData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                imags.clear();
                File file = new File(path);
                File[] files = file.listFiles();
                List<File> tempList = new ArrayList<>();
                for (File tempFile : files) {
                    // Matches any name ending in "png", with or without a dot before it.
                    if (tempFile.getName().endsWith("png")) {
                        tempList.add(tempFile);
                    }
                }
                // pages are named by number, so sort them numerically
                Collections.sort(tempList, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        // Compares the integer before the last dot. For example, "2.png" and
                        // "10.png" give 2 - 10 = -8, so page 2 comes first, while plain string
                        // order would put "10" first.
                        String content1 = o1.getName().substring(0, o1.getName().lastIndexOf("."));
                        String content2 = o2.getName().substring(0, o2.getName().lastIndexOf("."));
                        int num1 = Integer.parseInt(content1);
                        int num2 = Integer.parseInt(content2);
                        return num1 - num2;
                    }
                });
                imags.addAll(tempList);
                try {
                    // Both texts live in the same folder as the pages. If left.txt is missing, the
                    // exception skips the read of right.txt too, and both fields keep their
                    // previous values.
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
     * Creates one ImageView per file and lets Glide fill it asynchronously, then attaches a new
     * adapter and arms the recording controls.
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


    /**
     * recording is true from the start of a take until stopRecord; recordLeft is the hand captured
     * when the take began.
     */
    private boolean recording = false;
    private boolean recordLeft = false;
    /**
     * Longest take in milliseconds, which is one minute.
     */
    private final static long TIME = 60 * 1000;
    private CountDownTimer timer;
    private AudioRecordManager manager;

    /**
     * Resets the progress ring, builds a 60-second timer ticking every 100 ms, and sets the ring
     * as a start/stop toggle.
     */
    private void changeData() {
        roundProcess.setCurrent(0);
        timer = new CountDownTimer(TIME, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Elapsed percentage. For example, with 45000 ms left: 45000*100/60000 = 75 in
                // long division, and 100 - 75 = 25.
                roundProcess.setCurrent((int) (100 - (millisUntilFinished * 100) / TIME));
            }

            @Override
            public void onFinish() {
                // When the full minute runs out, the take stops on its own, as if the ring had
                // been tapped.
                if (manager != null) {
                    stopRecord();
                }
            }
        };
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
                                public void hasPermission(List<String> granted, boolean isAll) {
                                    // Recording starts only when every requested permission is
                                    // granted. The hand is captured at the same moment, so later
                                    // taps on the hand buttons (blocked anyway while recording)
                                    // cannot affect the submitted hand.
                                    if (isAll) {
                                        if (manager != null) {
                                            manager.startRecord();
                                            recordLeft = currentLeft;
                                            timer.start();
                                            ltGift.playAnimation();
                                            recording = true;
                                        }
                                    } else {
                                        toast("获取权限成功，部分权限未正常授予");
                                    }
                                }

                                @Override
                                public void noPermission(List<String> denied, boolean quick) {
                                    // When quick is true, the user is sent to the app's permission
                                    // settings page in addition to seeing the toast.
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
     * Shared by the second tap on the ring and the timer's onFinish. It cancels the timer, stops
     * the recorder, clears the flag, resets the ring and pauses the animation.
     */
    private void stopRecord() {
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        manager.stopRecord();
        recording = false;
        roundProcess.setCurrent(0);
        ltGift.pauseAnimation();
    }

    /**
     * Runs on the main thread and takes the first WAV file the recorder reports. It uploads that
     * file under "answer" with the loading dialog shown until a later step closes it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainThreadEvent(AudioRecordFileEvent event) {
        File file = manager.getWavFileList().get(0);
        showLoadingDialog();
        FileManager.getInstance().uploadFile(file, "answer", new FileUploadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onFinish(String result) {
                // The hand text is chosen from the hand that was selected when recording began.
                bookVioce(result, recordLeft ? left : right);
            }

            // A failed upload closes the dialog and shows the error text; nothing is submitted.
            @Override
            public void onFail(String error) {
                toast(error);
                dismissLoadingDialog();
            }
        });
    }

    /**
     * Sends the uploaded file's result string together with the hand text, and expects the
     * response body to be a number that becomes the score.
     */
    private void bookVioce(String data, String hand) {
        HttpRequestUtil.mRequestInterface.bookVoice(data, hand).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String result) {
                if (!isError) {
                    try {
                        // A result that is not a number is caught below, which closes the
                        // loading dialog and shows a message. On the success path, this method
                        // leaves the dialog open.
                        double score = Double.parseDouble(result);
                        // Hands the score, the upload result, the literal string "null", the
                        // question bean and 0 to the base class's selfSubmit.
                        selfSubmit(score, data, "null", listBean, 0);
                    } catch (Exception e) {
                        dismissLoadingDialog();
                        toast("评分失败");
                        e.printStackTrace();
                    }


                } else {
                    // On a request error, the response text itself is shown to the user.
                    dismissLoadingDialog();
                    toast(result);
                }
            }
        });
    }

    /**
     * Stops any take still in progress and cancels the timer, so neither keeps running after the
     * fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (manager != null) {
            manager.stopRecord();
        }
        if (timer != null) {
            timer.cancel();
        }
        ltGift.pauseAnimation();
    }

    /**
     * Pops this fragment and pushes a new instance with the same path and bean into R.id.holder,
     * tagged and stacked by its simple class name. The new instance reloads the folder and starts
     * from a clean recording state.
     */
    @Override
    protected void oneMoreTime() {
        getFragmentManager().popBackStack();
        StudentSelfSingingFingerFragment fragment = newInstance(path, listBean);
        getFragmentManager().beginTransaction().add(R.id.holder, fragment, fragment.getClass().getSimpleName()).addToBackStack(fragment.getClass().getSimpleName()).commit();
    }

    /**
     * No speed change applies to this screen, so the override does nothing.
     */
    @Override
    protected void changeSpeed(final int position) {
    }


    @Override
    protected int setContentView() {
        return R.layout.fragment_student_sing_finger;
    }
}
