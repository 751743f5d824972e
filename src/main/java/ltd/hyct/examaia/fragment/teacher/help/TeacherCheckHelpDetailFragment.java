/*
 * Shows a teacher one student's help request: the sheet-music pages of the question in a pager,
 * the student's answer records (score, type, time, audio) in a list, and a button that either
 * sends a reply or shows the reply already given. On creation it reads the zip path and request
 * model from the arguments, moves a status-0 request to status 1 on the server, parses the sheet
 * file on a worker thread, and then builds the pages and fetches the answer records on the UI
 * thread. A reply goes through an upload (voice only), then the add-reply call, then a status-2
 * update, and each success is posted as a TeacherHelpStatusChangeEvent. The subscriber copies a
 * matching event into the shared model, so the button label follows it. One AudioRecordManager and
 * one CountDownTimer are shared by the record dialog, the reply dialog and the list rows, and
 * onDestroy stops both.
 */
package ltd.hyct.examaia.fragment.teacher.help;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.Gson;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.enums.QuestionResourceEnum;
import ltd.hyct.examaia.file.FileDownloanListener;
import ltd.hyct.examaia.file.FileManager;
import ltd.hyct.examaia.file.FileUploadListener;
import ltd.hyct.examaia.fragment.SheetPlayFragment;
import ltd.hyct.examaia.fragment.SheetPlayFragment2;
import ltd.hyct.examaia.moudle.event.TeacherHelpStatusChangeEvent;
import ltd.hyct.examaia.moudle.result.ResultTeacherHelpDetailModel;
import ltd.hyct.examaia.moudle.result.ResultTeacherHelpListModel;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.TimeUtils;
import ltd.hyct.examaia.util.ToastUtils;
import ltd.hyct.examaia.util.audio.AudioRecordManager;
import ltd.hyct.examaia.weiget.ColorLinearLayout;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.hyct.examaia.weiget.TeacherSendExerCircleProgressBar;
import ltd.hyct.examaia.xmldata.MusicDatabean;
import ltd.hyct.examaia.xmldata2.PageBean;
import ltd.hyct.examaia.xmldata2.XmlDateMine;
import ltd.ityll.pianopre_school_education.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 老师查看某个学生的某道题的求助问题
 */
public class TeacherCheckHelpDetailFragment extends BaseFragment {
    private RecyclerView rv_fragment_teacher_check_help_detail;
    private ImageView iv_fragment_teacher_check_help_detail_back;
    private ColorTextView ctv_fragment_teacher_check_help_detail;
    private ViewPager vp_fragment_teacher_check_help_detail;
    /**
     * Read from the arguments and passed unchanged to MusicDatabean.prepareData or
     * XmlDateMine.parseFromXml, chosen by question type.
     */
    private String zipFilePath;
    /**
     * Filled on the worker thread in prepareData for the full-performance types. dataComplete
     * reads it later, on the UI thread.
     */
    private MusicDatabean musicDatabean;
    /**
     * Filled for the clause-playing types. It stays null when parsing throws IOException, and
     * dataComplete checks for that.
     */
    private XmlDateMine musicDatabeanMine;

    /**
     * Answer records from querySeekHelpDetails, cleared and refilled in loadData. MyAdapter reads
     * this list directly, so each change here is followed by notifyDataSetChanged.
     */
    private ArrayList<ResultTeacherHelpDetailModel> answerDetailList = new ArrayList<>();
    MyAdapter myAdapter;
    /**
     * Adapter position of the row whose audio is playing, or -1 when none is. Each row's
     * play/pause icon and animation state are derived from this value when the row is bound.
     */
    int playIndex = -1;
    /**
     * Created in initView and shared by the record dialog, the reply-detail dialog and the list
     * rows. Starting one playback therefore first calls stopPlayRecord on the same manager.
     */
    AudioRecordManager audioManager;
    /**
     * The help request being viewed. Its txtContent and voiceContent decide whether the button
     * offers a new reply or shows the existing one, and the event subscriber updates it in place.
     */
    ResultTeacherHelpListModel model;

    /**
     * Both values go into the argument bundle so that getParam can read them back; the model
     * travels as a Serializable.
     */
    public static TeacherCheckHelpDetailFragment newInstance(String zipFilePath, ResultTeacherHelpListModel model) {
        Bundle bundle = new Bundle();
        bundle.putString("zipFilePath", zipFilePath);
        bundle.putSerializable("model",model);
        TeacherCheckHelpDetailFragment fragment = new TeacherCheckHelpDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Must run before initView, which dereferences model without a null check.
     */
    private void getParam() {
        zipFilePath = getArguments().getString("zipFilePath");
        model = (ResultTeacherHelpListModel) getArguments().getSerializable("model");
    }

    /**
     * Order matters here: views are bound first, then the arguments are read, and only then does
     * initView use both.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
        getParam();
        initView();
    }

    /**
     * Stops any recording or playback and cancels the countdown, so that no more ticks update
     * dialog views after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(audioManager != null){
            audioManager.stopPlayRecord();
            audioManager.stopRecord();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void findView() {
        ctv_fragment_teacher_check_help_detail = ((ColorTextView) findViewById(R.id.ctv_fragment_teacher_check_help_detail));
        iv_fragment_teacher_check_help_detail_back = ((ImageView) findViewById(R.id.iv_fragment_teacher_check_help_detail_back));
        vp_fragment_teacher_check_help_detail = ((ViewPager) findViewById(R.id.vp_fragment_teacher_check_help_detail));
        rv_fragment_teacher_check_help_detail = ((RecyclerView) findViewById(R.id.rv_fragment_teacher_check_help_detail));
    }

    /**
     * Wires the reply button, the back button and the answer list, moves an unread request to
     * status 1, and finally starts loading the sheet data.
     */
    private void initView() {
        audioManager = AudioRecordManager.NewInstance();
        // When there is neither a text reply nor a voice reply, the teacher has not answered yet,
        // so the button offers "reply". Otherwise it offers "view reply".
        if (TextUtils.isEmpty(model.getTxtContent()) && TextUtils.isEmpty(model.getVoiceContent())) {
            ctv_fragment_teacher_check_help_detail.setText("回复Ta");
        }else{
            ctv_fragment_teacher_check_help_detail.setText("查看回复");
            if(!TextUtils.isEmpty(model.getVoiceContent())){
                //缓存
                FileManager.getInstance().downloadFileByFileUrl(model.getVoiceContent(), FileManager.PATH_作答文件, new FileDownloanListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onFinish(String path) {

                    }

                    @Override
                    public void onFail(String msg) {

                    }
                });
            }
        }
        ctv_fragment_teacher_check_help_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The condition is checked again on each click rather than once at setup. A reply
                // sent from this screen reaches model through the event subscriber, and the next
                // click then opens the detail dialog.
                if (TextUtils.isEmpty(model.getTxtContent()) && TextUtils.isEmpty(model.getVoiceContent())) {
                    showAudioRecordDialog();
                }else{
                    showReplyDetailDialog();
                }
            }
        });
        iv_fragment_teacher_check_help_detail_back.setOnClickListener(v -> getHostActivity().finish());
        myAdapter = new MyAdapter();
        rv_fragment_teacher_check_help_detail.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_fragment_teacher_check_help_detail.setAdapter(myAdapter);
        // Status 0 is moved to 1 on the server, and the change is broadcast only on success. The
        // event carries empty text and audio, and the subscriber skips empty values, so any
        // existing reply content is kept.
        if (model.getStatus() == 0) {
            Map<String, String> map = new HashMap<>();
            map.put("seekHelpId", model.getSeekHelpId());
            map.put("status", "1");
            HttpRequestUtil.mRequestInterface.updateStatus(map).enqueue(new BaseCallback() {
                @Override
                public void responseInfo(boolean isError, String urlStr, String info) {
                    if (!isError) {
                        EventBus.getDefault().post(new TeacherHelpStatusChangeEvent(model.getSeekHelpId(),1,"",""));
                    }
                }
            });
        }
        // Called last because the worker thread reads model and zipFilePath, and both are set by
        // this point.
        prepareData();
    }

    /**
     * Parses the sheet file off the UI thread, picking the parser by question type, then hands off
     * to dataComplete on the UI thread. A type that matches neither group parses nothing;
     * dataComplete then does nothing either, so no answer records are requested.
     */
    private void prepareData() {
        new Thread(() -> {
            //先判断是不是五线谱类
            if (model.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey())
                    || model.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_LEFT.getKey())
                    || model.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_RIGHT.getKey())) {
                // Full-performance types, including the left-hand and right-hand variants, use
                // MusicDatabean, whose pages and precountBeans feed SheetPlayFragment.
                musicDatabean = new MusicDatabean();
                musicDatabean.prepareData(zipFilePath);
            } else if (model.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING.getKey())
                    || model.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey())
                    || model.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey())) {
                // A parse failure is only printed. musicDatabeanMine stays null, and dataComplete
                // shows an error toast instead of pages.
                try {
                    musicDatabeanMine = XmlDateMine.parseFromXml(zipFilePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // post moves the work onto the UI thread. Posting twice defers dataComplete by one
            // more pass of the message queue, so the pager width and height given to each page are
            // read after work that was already queued.
            vp_fragment_teacher_check_help_detail.post(() -> {
                vp_fragment_teacher_check_help_detail.post(() -> {
                    dataComplete();
                });
            });
        }).start();
    }

    /**
     * Builds one page fragment per parsed page, sized to the pager, installs the matching adapter,
     * then calls loadData. For the clause group this happens only if parsing succeeded.
     */
    private void dataComplete() {
        if (model.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey())
                || model.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_LEFT.getKey())
                || model.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_RIGHT.getKey())) {
            List<SheetPlayFragment> fragments = new ArrayList<>();
            for (MusicDatabean.PageInfo pageBean : musicDatabean.pages) {
                // Every page gets the same precount list and the pager's current size in pixels.
                fragments.add(SheetPlayFragment.newInstance(pageBean, musicDatabean.xmlDataBean.precountBeans, vp_fragment_teacher_check_help_detail.getWidth(), vp_fragment_teacher_check_help_detail.getHeight()));
            }
            // Keeps up to ten pages on each side of the current one alive, so swiping within that
            // range does not recreate the sheet fragments.
            vp_fragment_teacher_check_help_detail.setOffscreenPageLimit(10);
            vp_fragment_teacher_check_help_detail.setAdapter(new MyFragmentAdapter(getChildFragmentManager(), fragments));
            // Opens the pager on the first page that has any beats. For example, if page 0 has
            // none and page 1 has three, the pager shows page 1; if no page has beats, it stays on
            // page 0.
            for (int i = 0; i < musicDatabean.pages.size(); i++) {
                if (musicDatabean.pages.get(i).beatBeans.size() > 0) {
                    vp_fragment_teacher_check_help_detail.setCurrentItem(i);
                    break;
                }
            }
            loadData();
        } else if (model.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING.getKey())
                || model.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey())
                || model.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey())) {
            // A null value here means the IOException path was taken in prepareData. The method
            // returns without pages and without requesting the answer records.
            if (musicDatabeanMine == null) {
                toast("数据异常，请稍后重试");
                return;
            }
            List<SheetPlayFragment2> fragments = new ArrayList<>();
            for (PageBean pageBean : musicDatabeanMine.pageBeans) {
                // Clause pages take no precount list, only the page and the pager size.
                fragments.add(SheetPlayFragment2.newInstance(pageBean, vp_fragment_teacher_check_help_detail.getWidth(), vp_fragment_teacher_check_help_detail.getHeight()));
            }
            vp_fragment_teacher_check_help_detail.setOffscreenPageLimit(10);
            vp_fragment_teacher_check_help_detail.setAdapter(new MyFragment2Adapter(getChildFragmentManager(), fragments));
            loadData();
        }
    }

    /**
     * Fetches every answer record for this help request and replaces answerDetailList with them. A
     * download is then started for each record's audio URL. The list is refreshed in the finally
     * block, so the rows update even when JSON parsing fails.
     */
    private void loadData() {
        HttpRequestUtil.mRequestInterface.querySeekHelpDetails(model.getSeekHelpId()).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String info) {
                // The loading dialog is dismissed first, on both the success path and the error
                // path.
                dismissLoadingDialog();
                if (!isError) {
                    // Clearing before parsing means an empty or unparsable body leaves zero rows
                    // rather than stale ones.
                    answerDetailList.clear();
                    try {
                        if (!TextUtils.isEmpty(info)) {
                            // The body is first parsed as a JSON array, which throws JSONException
                            // if it is not one. It is then turned back into a string for Gson to
                            // map into an array of detail models.
                            JSONArray jsonArray = new JSONArray(info);
                            Gson gson = GsonUtil.getInstance().getGson();
                            String json = jsonArray.toString();
                            ResultTeacherHelpDetailModel[] currentModel = gson.fromJson(json, ResultTeacherHelpDetailModel[].class);
                            Collections.addAll(answerDetailList, currentModel);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // This still runs after a parse error, but then it loops over an empty
                        // list. The download callbacks ignore every outcome.
                        for (ResultTeacherHelpDetailModel teacherHelpDetailModel : answerDetailList) {
                            //缓存
                            FileManager.getInstance().downloadFileByFileUrl(teacherHelpDetailModel.getAudioUrl(), FileManager.PATH_作答文件, new FileDownloanListener() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onProgress(int progress) {

                                }

                                @Override
                                public void onFinish(String path) {

                                }

                                @Override
                                public void onFail(String msg) {

                                }
                            });
                        }
                        myAdapter.notifyDataSetChanged();
                    }
                } else {
                    // On error the server message is shown, and the list keeps whatever it held
                    // before.
                    ToastUtils.showToast(info);
                    myAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * The record dialog and its views are fields because the countdown callbacks created in
     * startTimeCount update them from outside showAudioRecordDialog.
     */
    Dialog recordDialog;
    private TeacherSendExerCircleProgressBar cpb_dialog_teacher_reply_help;
    /**
     * Null until the first recording starts. It is shared by the dialog handlers, startTimeCount
     * and onDestroy.
     */
    private CountDownTimer timer;
    TextView tv_dialog_teacher_reply_help_count;
    private TextView tv_dialog_teacher_reply_help;
    private LottieAnimationView lt_dialog_teacher_reply_help;
    private ColorTextView ctv_dialog_teacher_reply_help_restart;
    /**
     * Recording limit of 60 000 ms. The progress math in startTimeCount divides by this value, and
     * format assumes the same 60 seconds.
     */
    private long maxTime = 60 * 1000;

    /**
     * Builds a full-screen dialog for replying by voice or by text. The large button moves through
     * record, stop and play, using its label text as the state. Send uploads the newest recording,
     * and restart discards it.
     */
    private void showAudioRecordDialog() {
        recordDialog = new Dialog(getHostActivity(), R.style.animateDialog);
        ViewGroup inflate = (ViewGroup) LayoutInflater.from(getHostActivity()).inflate(R.layout.dialog_teacher_reply_help, null);
        recordDialog.setContentView(inflate);
        ImageView iv_dialog_teacher_reply_help_cancel = ((ImageView) recordDialog.findViewById(R.id.iv_dialog_teacher_reply_help_cancel));
        cpb_dialog_teacher_reply_help = ((TeacherSendExerCircleProgressBar) recordDialog.findViewById(R.id.cpb_dialog_teacher_reply_help));
        TextView tv_dialog_teacher_reply_help_switch = ((TextView) recordDialog.findViewById(R.id.tv_dialog_teacher_reply_help_switch));
        LinearLayout ll_dialog_teacher_reply_help_audio = ((LinearLayout) recordDialog.findViewById(R.id.ll_dialog_teacher_reply_help_audio));
        LinearLayout ll_dialog_teacher_reply_help_txt = ((LinearLayout) recordDialog.findViewById(R.id.ll_dialog_teacher_reply_help_txt));
        EditText et_dialog_teacher_reply_help = ((EditText) recordDialog.findViewById(R.id.et_dialog_teacher_reply_help));
        ColorTextView ctv_dialog_teacher_reply_help_send_txt = ((ColorTextView) recordDialog.findViewById(R.id.ctv_dialog_teacher_reply_help_send_txt));
        lt_dialog_teacher_reply_help = ((LottieAnimationView) recordDialog.findViewById(R.id.lt_dialog_teacher_reply_help));
        tv_dialog_teacher_reply_help_count = ((TextView) recordDialog.findViewById(R.id.tv_dialog_teacher_reply_help_count));
        tv_dialog_teacher_reply_help = ((TextView) recordDialog.findViewById(R.id.tv_dialog_teacher_reply_help));
        ctv_dialog_teacher_reply_help_restart = ((ColorTextView) recordDialog.findViewById(R.id.ctv_dialog_teacher_reply_help_restart));
        ColorTextView ctv_dialog_teacher_reply_help_send = ((ColorTextView) recordDialog.findViewById(R.id.ctv_dialog_teacher_reply_help_send));
        RelativeLayout rl_dialog_teacher_reply_help = ((RelativeLayout) recordDialog.findViewById(R.id.rl_dialog_teacher_reply_help));
        // Back presses and outside taps are ignored. Apart from a send, the cancel icon is the
        // only way to close the dialog, and it stops recording and the timer first.
        recordDialog.setCancelable(false);
        recordDialog.setCanceledOnTouchOutside(false);
        tv_dialog_teacher_reply_help_switch.setOnClickListener(v -> {
            // The switch's own label is the mode flag: "文字回复" means the audio panel is showing,
            // and a tap moves to the text panel.
            if (tv_dialog_teacher_reply_help_switch.getText().equals("文字回复")) {
                tv_dialog_teacher_reply_help_switch.setText("语音回复");
                ll_dialog_teacher_reply_help_audio.setVisibility(View.GONE);
                ll_dialog_teacher_reply_help_txt.setVisibility(View.VISIBLE);
            } else {
                // Switching to text does not stop an ongoing recording, so coming back to audio
                // stops it here. This leaves the same state as tapping the big button while
                // recording.
                if (audioManager.isRecord) {
                    audioManager.stopRecord();
                    // timer is non-null here, because recording is only started right after
                    // startTimeCount.
                    timer.cancel();
                    cpb_dialog_teacher_reply_help.setProgress(1000);
                    lt_dialog_teacher_reply_help.setVisibility(View.VISIBLE);
                    tv_dialog_teacher_reply_help.setText("点击播放");
                    ctv_dialog_teacher_reply_help_restart.setVisibility(View.VISIBLE);
                }
                tv_dialog_teacher_reply_help_switch.setText("文字回复");
                ll_dialog_teacher_reply_help_audio.setVisibility(View.VISIBLE);
                ll_dialog_teacher_reply_help_txt.setVisibility(View.GONE);
            }
        });
        iv_dialog_teacher_reply_help_cancel.setOnClickListener(v -> {
            audioManager.stopRecord();
            audioManager.stopPlayRecord();
            if (timer != null) {
                timer.cancel();
            }
            // Resets the progress ring and freezes the animation on frame 1 before dismissing.
            cpb_dialog_teacher_reply_help.setProgress(1000);
            lt_dialog_teacher_reply_help.setFrame(1);
            lt_dialog_teacher_reply_help.pauseAnimation();
            recordDialog.dismiss();
        });
        ctv_dialog_teacher_reply_help_send_txt.setOnClickListener(v -> {
            //发送文本消息
            if (TextUtils.isEmpty(et_dialog_teacher_reply_help.getText().toString().trim())) {
                ToastUtils.showToast("请输入求助回复");
            } else {
                showLoadingDialog();
                Map<String, String> map = new HashMap<>();
                map.put("seekHelpId", model.getSeekHelpId());
                map.put("txtContent", et_dialog_teacher_reply_help.getText().toString());
                // An empty voiceContent marks this reply as text-only.
                map.put("voiceContent", "");
                HttpRequestUtil.mRequestInterface.teacherHelpAddReply(map).enqueue(new BaseCallback() {
                    @Override
                    public void responseInfo(boolean isError, String urlStr, String info) {
                        dismissLoadingDialog();
                        // The dialog closes whether or not the request failed. Only success leads
                        // to the status update.
                        recordDialog.dismiss();
                        if (!isError) {
                            Map<String, String> map2 = new HashMap<>();
                            map2.put("seekHelpId", model.getSeekHelpId());
                            // Status 2 follows a stored reply. The event carries the typed text,
                            // so the subscriber fills txtContent and the button switches to
                            // "查看回复".
                            map2.put("status", "2");
                            HttpRequestUtil.mRequestInterface.updateStatus(map2).enqueue(new BaseCallback() {
                                @Override
                                public void responseInfo(boolean isError, String urlStr, String info) {
                                    if (!isError) {
                                        EventBus.getDefault().post(new TeacherHelpStatusChangeEvent(model.getSeekHelpId(),2,et_dialog_teacher_reply_help.getText().toString(),""));
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
        ctv_dialog_teacher_reply_help_send.setOnClickListener(v -> {
            // Sending is refused while recording, because the newest file may still be written.
            if (audioManager.isRecord) {
                ToastUtils.showToast("请先停止录音再发送");
            } else {
                // Stops playback and freezes the animation before the upload starts.
                audioManager.stopPlayRecord();
                lt_dialog_teacher_reply_help.setFrame(1);
                lt_dialog_teacher_reply_help.pauseAnimation();
                // An empty recording list means nothing was recorded, or the only recording was
                // discarded with restart.
                if (audioManager.getWavFileList().size() <= 0) {
                    ToastUtils.showToast("请录音回复学生求助");
                } else {
                    //录音上传接口调用
                    showLoadingDialog();
                    // Only the newest recording is uploaded. With three recordings in the list,
                    // the file at index 2 is sent.
                    FileManager.getInstance().uploadFile(audioManager.getWavFileList().get(audioManager.getWavFileList().size() - 1), "", new FileUploadListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onFinish(String url) {
                            // Closes the upload spinner, then opens a new one for the reply
                            // request.
                            dismissLoadingDialog();
                            showLoadingDialog();
                            HashMap<String, String> postMap = new HashMap<>();
                            postMap.put("seekHelpId", model.getSeekHelpId());
                            // txtContent carries the elapsed-time label, for example "15s". The
                            // reply-detail dialog later shows it beside the audio.
                            postMap.put("txtContent", tv_dialog_teacher_reply_help_count.getText().toString());
                            postMap.put("voiceContent", url);
                            HttpRequestUtil.mRequestInterface.teacherHelpAddReply(postMap).enqueue(new BaseCallback() {
                                @Override
                                public void responseInfo(boolean isError, String urlStr, String info) {
                                    dismissLoadingDialog();
                                    recordDialog.dismiss();
                                    if (!isError) {
                                        Map<String, String> map2 = new HashMap<>();
                                        map2.put("seekHelpId", model.getSeekHelpId());
                                        map2.put("status", "2");
                                        HttpRequestUtil.mRequestInterface.updateStatus(map2).enqueue(new BaseCallback() {
                                            @Override
                                            public void responseInfo(boolean isError, String urlStr, String info) {
                                                if (!isError) {
                                                    // The event carries the uploaded URL, so the
                                                    // subscriber fills voiceContent and the view-reply
                                                    // dialog can play it.
                                                    EventBus.getDefault().post(new TeacherHelpStatusChangeEvent(model.getSeekHelpId(),2,"",url));
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFail(String msg) {
                            dismissLoadingDialog();
                            ToastUtils.showToast(msg);
                        }
                    });
                }
            }
        });
        // Drops the newest recording from the manager's list and returns the dialog to its start
        // state, so the next tap on the big button records again. This code shows the button only
        // after a recording has stopped, so the list has an entry to remove.
        ctv_dialog_teacher_reply_help_restart.setOnClickListener(v -> {
            audioManager.stopPlayRecord();
            audioManager.getWavFileList().remove(audioManager.getWavFileList().size() - 1);
            ctv_dialog_teacher_reply_help_restart.setVisibility(View.GONE);
            // Resets the elapsed label to "0s".
            tv_dialog_teacher_reply_help_count.setText(0 + "s");
            tv_dialog_teacher_reply_help.setText("点击开始录音");
            lt_dialog_teacher_reply_help.setVisibility(View.INVISIBLE);
            cpb_dialog_teacher_reply_help.setProgress(0);
        });
        // The large button has three states. While recording, a tap stops recording. If the label
        // reads "点击播放", a tap plays the last recording. Otherwise it asks for the microphone
        // permission and starts a new recording.
        rl_dialog_teacher_reply_help.setOnClickListener(v -> {
            if (audioManager.isRecord) {
                audioManager.stopRecord();
                timer.cancel();
                cpb_dialog_teacher_reply_help.setProgress(1000);
                lt_dialog_teacher_reply_help.setVisibility(View.VISIBLE);
                tv_dialog_teacher_reply_help.setText("点击播放");
                ctv_dialog_teacher_reply_help_restart.setVisibility(View.VISIBLE);
            } else if (tv_dialog_teacher_reply_help.getText().toString().equals("点击播放")) {
                lt_dialog_teacher_reply_help.playAnimation();
                audioManager.playRecord(audioManager.getWavFileList().size() - 1, new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        lt_dialog_teacher_reply_help.setFrame(1);
                        lt_dialog_teacher_reply_help.pauseAnimation();
                    }
                });
            } else {
                // Recording starts only after RECORD_AUDIO is granted. The timer is started just
                // before the recorder, so that isRecord and a running timer go together.
                XXPermissions.with(getHostActivity()).permission("android.permission.RECORD_AUDIO").request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        startTimeCount();
                        audioManager.startRecord();
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        // When quick is true the denial is permanent, as the toast says, so the
                        // user is sent to the app's permission settings instead.
                        if (quick) {
                            toast("被永久拒绝授权，请手动授予权限");
                            XXPermissions.gotoPermissionSettings(getHostActivity());
                        } else {
                            toast("获取权限失败");
                        }
                    }
                });
            }
        });
        // Centres the dialog and stretches it to the full window in both directions.
        Window window = recordDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(windowParams);
        recordDialog.show();
    }

    /**
     * Starts a 60-second countdown that ticks every 100 ms. Each tick drives the progress ring (0
     * to 1000) and the elapsed-seconds label, and the countdown stops the recording itself when
     * time runs out.
     */
    final void startTimeCount() {
        if (timer != null) {//如果已经存在了，就先取消再开启
            timer.cancel();
            timer = null;
        }
        timer = new CountDownTimer(maxTime, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Scales the remaining fraction to 0..1000. With 45 000 ms left, progress is
                // 1000*45000/60000 = 750, and the ring shows 1000-750 = 250, a quarter elapsed.
                // The multiplication is done in long arithmetic.
                int progress = (int) ((1000 * millisUntilFinished) / maxTime);
                tv_dialog_teacher_reply_help.setText("录音中...\n点击可停止");
                cpb_dialog_teacher_reply_help.setProgress(1000 - progress);
                if (tv_dialog_teacher_reply_help_count != null)
                    tv_dialog_teacher_reply_help_count.setText(format(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                // At the limit the recording stops on its own and the dialog moves to the play
                // state, with the count fixed at 60s.
                audioManager.stopRecord();
                cpb_dialog_teacher_reply_help.setProgress(1000);
                tv_dialog_teacher_reply_help.setText("点击播放");
                ctv_dialog_teacher_reply_help_restart.setVisibility(View.VISIBLE);
                if (tv_dialog_teacher_reply_help_count != null)
                    tv_dialog_teacher_reply_help_count.setText(60 + "s");
            }
        };
        timer.start();
    }

    /**
     * Converts remaining milliseconds into elapsed whole seconds of a 60-second window. With 45
     * 000 ms left it returns 60 - 45 = 15, so "15s". With 59 950 ms left it returns 60 - 59 = 1,
     * so "1s" almost at once. Exactly 60 000 wraps to 0 through the modulo and gives "60s".
     */
    public static String format(long ms) {
        long seconds = 60 - (ms % (60 * 1000)) / 1000;
        return seconds + "s";
    }

    // 这里定义的是一个订阅者
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainThreadEvent(TeacherHelpStatusChangeEvent helpStatusChangeEvent) {
        // Only an event for the same help request changes the model. Empty text or empty audio in
        // the event leaves the existing value, so a status-only event keeps the reply.
        if(helpStatusChangeEvent.getHelpId().equals(model.getSeekHelpId())){
            model.setStatus(helpStatusChangeEvent.getStatus());
            if(!TextUtils.isEmpty(helpStatusChangeEvent.getAudio())){
                model.setVoiceContent(helpStatusChangeEvent.getAudio());
            }
            if(!TextUtils.isEmpty(helpStatusChangeEvent.getTxt())){
                model.setTxtContent(helpStatusChangeEvent.getTxt());
            }
        }
        // The label is recomputed for every event, matching or not, from the model's current reply
        // fields.
        if (TextUtils.isEmpty(model.getTxtContent()) && TextUtils.isEmpty(model.getVoiceContent())) {
            ctv_fragment_teacher_check_help_detail.setText("回复Ta");
        }else{
            ctv_fragment_teacher_check_help_detail.setText("查看回复");
        }
    }

    private Dialog replyDetailDialog;
    /**
     * Shows the stored reply. Voice takes priority, with any text shown as the audio row's label;
     * text alone is shown in its own view. Tapping the audio row stops other playback, fetches the
     * voice file and plays it with two animations that reset on completion.
     */
    private void showReplyDetailDialog() {
        replyDetailDialog = new Dialog(getHostActivity(), R.style.animateDialog);
        ViewGroup inflate = (ViewGroup) LayoutInflater.from(getHostActivity()).inflate(R.layout.dialog_teacher_help_reply_content, null);
        replyDetailDialog.setContentView(inflate);
        ImageView iv_close = replyDetailDialog.findViewById(R.id.iv_close);
        TextView tv_dialog_teacher_help_reply_content_txt = replyDetailDialog.findViewById(R.id.tv_dialog_teacher_help_reply_content_txt);
        ColorLinearLayout cll_dialog_teacher_help_reply_content_audio = replyDetailDialog.findViewById(R.id.cll_dialog_teacher_help_reply_content_audio);
        LottieAnimationView lt_dialog_teacher_help_reply_content_audio_1 = replyDetailDialog.findViewById(R.id.lt_dialog_teacher_help_reply_content_audio_1);
        LottieAnimationView lt_dialog_teacher_help_reply_content_audio_2 = replyDetailDialog.findViewById(R.id.lt_dialog_teacher_help_reply_content_audio_2);
        TextView tv_dialog_teacher_help_reply_content_audio = replyDetailDialog.findViewById(R.id.tv_dialog_teacher_help_reply_content_audio);
        iv_close.setOnClickListener(v->replyDetailDialog.dismiss());
        if(!TextUtils.isEmpty(model.getVoiceContent())){
            tv_dialog_teacher_help_reply_content_txt.setVisibility(View.GONE);
            cll_dialog_teacher_help_reply_content_audio.setVisibility(View.VISIBLE);
            // For a voice reply sent from this screen, txtContent holds the elapsed-time label,
            // for example "15s".
            if(!TextUtils.isEmpty(model.getTxtContent())){
                tv_dialog_teacher_help_reply_content_audio.setText(model.getTxtContent());
            }
            cll_dialog_teacher_help_reply_content_audio.setOnClickListener(v->{
                audioManager.stopPlayRecord();
                FileManager.getInstance().downloadFileByFileUrl(model.getVoiceContent(), FileManager.PATH_作答文件, new FileDownloanListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onFinish(String path) {
                        // Playback and the animation calls are run on the UI thread through the
                        // host activity.
                        getHostActivity().runOnUiThread(()->{
                            audioManager.playRecord(new File(path), mp -> {
                                lt_dialog_teacher_help_reply_content_audio_1.setFrame(0);
                                lt_dialog_teacher_help_reply_content_audio_1.pauseAnimation();
                                lt_dialog_teacher_help_reply_content_audio_2.setFrame(0);
                                lt_dialog_teacher_help_reply_content_audio_2.pauseAnimation();
                            });
                            lt_dialog_teacher_help_reply_content_audio_1.playAnimation();
                            lt_dialog_teacher_help_reply_content_audio_2.playAnimation();
                        });
                    }

                    @Override
                    public void onFail(String msg) {

                    }
                });
            });
        }else if(!TextUtils.isEmpty(model.getTxtContent())){
            // The text-only case hides the audio row and shows the reply text.
            tv_dialog_teacher_help_reply_content_txt.setVisibility(View.VISIBLE);
            tv_dialog_teacher_help_reply_content_txt.setText(model.getTxtContent());
            cll_dialog_teacher_help_reply_content_audio.setVisibility(View.GONE);
        }
        Window window = replyDetailDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams windowParams = window.getAttributes();
        Display d = window.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高
        // Width is 90 % of the display width; 1080 px gives 1080*9/10 = 972 px. Integer math
        // multiplies before dividing.
        windowParams.width = (d.getWidth() * 9 / 10);
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(windowParams);
        replyDetailDialog.show();
        // Closing the dialog stops any reply playback, so the audio does not continue behind the
        // screen.
        replyDetailDialog.setOnDismissListener(dialogInterface -> {
            if(audioManager != null){
                audioManager.stopPlayRecord();
            }
        });
    }

    /**
     * Renders answerDetailList rows with score, question-type name and time. playIndex lets only
     * one row play at a time.
     */
    class MyAdapter extends RecyclerView.Adapter<VH> {
        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(getHostActivity()).inflate(R.layout.item_teacher_check_question_detail, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // Appends "分" to the score, so a score of 85 shows as "85分".
            holder.tv_item_teacher_check_question_detail_score.setText(answerDetailList.get(position).getScore() + "分");
            holder.tv_item_teacher_check_question_detail_type.setText(QuestionResourceEnum.getMapValueByKey(answerDetailList.get(position).getQuestionCode()));
            // The server time string is parsed and shown as month.day hour:minute.
            holder.tv_item_teacher_check_question_detail_time.setText(TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(answerDetailList.get(position).getCreateTime()), "MM.dd HH:mm"));
            // Row state comes only from playIndex, so a full refresh is enough to move the playing
            // marker to another row.
            if (playIndex == position) {
                holder.lt_item_teacher_check_question_detail_1.playAnimation();
                holder.lt_item_teacher_check_question_detail_2.playAnimation();
                holder.iv_item_teacher_check_question_detail.setImageResource(R.mipmap.ic_student_pause);
            } else {
                holder.lt_item_teacher_check_question_detail_1.setFrame(0);
                holder.lt_item_teacher_check_question_detail_2.setFrame(0);
                holder.lt_item_teacher_check_question_detail_1.pauseAnimation();
                holder.lt_item_teacher_check_question_detail_2.pauseAnimation();
                holder.iv_item_teacher_check_question_detail.setImageResource(R.mipmap.ic_student_play);
            }
            holder.cll_item_teacher_check_question_detail.setOnClickListener(v -> {
                //播放录音
                if (playIndex == position) {//再次点击正在播放的条目则停止
                    // Tapping the row that is playing stops it and clears the marker.
                    playIndex = -1;
                    audioManager.stopPlayRecord();
                } else {//切换为播放当前条目
                    // playIndex is set before the download starts, so the callback can tell
                    // whether this row is still wanted.
                    playIndex = position;
                    audioManager.stopPlayRecord();
                    FileManager.getInstance().downloadFileByFileUrl(answerDetailList.get(position).getAudioUrl(), FileManager.PATH_作答文件, new FileDownloanListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onFinish(String path) {
                            // If another row was tapped, or this one was stopped, while the file
                            // was downloading, the file is not played. For example, tap row 0 then
                            // row 2 before row 0's download ends, and only row 2 plays.
                            if (playIndex != position)
                                return;
                            // When playback completes, the marker is cleared and every row is
                            // redrawn with the play icon.
                            audioManager.playRecord(new File(path), mp -> {
                                playIndex = -1;
                                myAdapter.notifyDataSetChanged();
                            });
                        }

                        @Override
                        public void onFail(String msg) {
                            // A failure resets the marker and shows the message only if this row
                            // is still the current one.
                            if (playIndex == position) {
                                playIndex = -1;
                                ToastUtils.showToast(msg);
                                myAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
                // Redraws every row at once, so the previous row's icon returns to play and the
                // tapped row shows pause.
                myAdapter.notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return answerDetailList.size();
        }

        @Override
        public long getItemId(int position) {
            // The item id is simply the adapter position.
            return position;
        }
    }

    /**
     * Holds the views of one answer-record row; the ids come from
     * item_teacher_check_question_detail.
     */
    private static class VH extends RecyclerView.ViewHolder {
        private TextView tv_item_teacher_check_question_detail_score;
        private TextView tv_item_teacher_check_question_detail_type;
        private TextView tv_item_teacher_check_question_detail_time;
        private ImageView iv_item_teacher_check_question_detail;
        private LottieAnimationView lt_item_teacher_check_question_detail_1;
        private LottieAnimationView lt_item_teacher_check_question_detail_2;
        private ColorLinearLayout cll_item_teacher_check_question_detail;

        VH(@NonNull View itemView) {
            super(itemView);
            cll_item_teacher_check_question_detail = itemView.findViewById(R.id.cll_item_teacher_check_question_detail);
            tv_item_teacher_check_question_detail_score = itemView.findViewById(R.id.tv_item_teacher_check_question_detail_score);
            tv_item_teacher_check_question_detail_type = itemView.findViewById(R.id.tv_item_teacher_check_question_detail_type);
            tv_item_teacher_check_question_detail_time = itemView.findViewById(R.id.tv_item_teacher_check_question_detail_time);
            iv_item_teacher_check_question_detail = itemView.findViewById(R.id.iv_item_teacher_check_question_detail);
            lt_item_teacher_check_question_detail_1 = itemView.findViewById(R.id.lt_item_teacher_check_question_detail_1);
            lt_item_teacher_check_question_detail_2 = itemView.findViewById(R.id.lt_item_teacher_check_question_detail_2);
        }
    }

    /**
     * Serves the fixed list of SheetPlayFragment pages built in dataComplete; the list is not
     * changed afterwards.
     */
    private static class MyFragmentAdapter extends FragmentPagerAdapter {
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

    /**
     * Same as MyFragmentAdapter, but for the clause-playing pages built from XmlDateMine.
     */
    private static class MyFragment2Adapter extends FragmentPagerAdapter {
        private List<SheetPlayFragment2> fragments;

        MyFragment2Adapter(@NonNull FragmentManager fm, List<SheetPlayFragment2> fragments) {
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

    /**
     * Returns the layout resource for this fragment; the view ids bound in findView belong to it.
     */
    @Override
    protected int setContentView() {
        return R.layout.fragment_teacher_check_help_detail;
    }
}
