/*
 * Shows a student's help request in detail: a paged score viewer, a list of teacher reply records
 * with playable audio, and a dialog holding the text or voice reply. On view creation it binds the
 * views, reads the zip path and request item from its arguments, then parses the score off the
 * main thread, choosing the parser by question type. The parsed data is handed back to the main
 * thread, which builds one page fragment per score page in a ViewPager and only then fetches the
 * reply records into the RecyclerView. One AudioRecordManager is shared by the dialog and the list
 * rows, and playIndex records which row is playing.
 */
package ltd.hyct.examaia.fragment.student.help;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.enums.QuestionResourceEnum;
import ltd.hyct.examaia.file.FileDownloanListener;
import ltd.hyct.examaia.file.FileManager;
import ltd.hyct.examaia.fragment.SheetPlayFragment;
import ltd.hyct.examaia.fragment.SheetPlayFragment2;
import ltd.hyct.examaia.moudle.event.TeacherHelpStatusChangeEvent;
import ltd.hyct.examaia.moudle.result.ResultTeacherHelpDetailModel;
import ltd.hyct.examaia.moudle.result.student.ResultStudentHelpListBean;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.TimeUtils;
import ltd.hyct.examaia.util.ToastUtils;
import ltd.hyct.examaia.util.audio.AudioRecordManager;
import ltd.hyct.examaia.weiget.ColorLinearLayout;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.hyct.examaia.weiget.RateIngView;
import ltd.hyct.examaia.xmldata.MusicDatabean;
import ltd.hyct.examaia.xmldata2.PageBean;
import ltd.hyct.examaia.xmldata2.XmlDateMine;
import ltd.ityll.pianopre_school_education.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Must be created through newInstance so getParam finds both arguments, because initView and every
 * later step dereference model.
 */
public class StudentCheckHelpDetailFragment extends BaseFragment {

    private ColorTextView ctv_fragment_teacher_check_help_detail;
    private ViewPager vp_fragment_teacher_check_help_detail;
    private ImageView iv_fragment_teacher_check_help_detail_back;
    /**
     * The request item: its question type picks the parser and the pager adapter, its seekHelpId
     * keys the reply query, and its text and voice contents drive the reply button and dialog.
     */
    private ResultStudentHelpListBean.ItemsBean model;
    private RecyclerView rv_fragment_teacher_check_help_detail;
    private Dialog replyDetailDialog;
    /**
     * Backing list of MyAdapter; it is cleared and refilled on each successful reply query.
     */
    private ArrayList<ResultTeacherHelpDetailModel> answerDetailList = new ArrayList<>();
    MyAdapter myAdapter;
    /**
     * Score archive path handed to whichever parser the question type selects.
     */
    private String zipFilePath;
    /**
     * Filled only for the full-performance types, on the background thread in prepareData, and
     * read in dataComplete after the hand-off to the main thread.
     */
    private MusicDatabean musicDatabean;
    /**
     * Filled only for the clause-playing types; it stays null if parsing throws, which
     * dataComplete checks.
     */
    private XmlDateMine musicDatabeanMine;

    /**
     * The two keys here must match the ones getParam reads back; the item travels as a
     * Serializable.
     */
    public static StudentCheckHelpDetailFragment newInstance(String zipFilePath, ResultStudentHelpListBean.ItemsBean model) {
        Bundle args = new Bundle();
        args.putString("zipFilePath", zipFilePath);
        args.putSerializable("model", model);
        StudentCheckHelpDetailFragment fragment = new StudentCheckHelpDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void getParam() {
        zipFilePath = getArguments().getString("zipFilePath");
        model = (ResultStudentHelpListBean.ItemsBean) getArguments().getSerializable("model");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // findView and getParam must both run before initView, which touches the views and reads
        // model.
        findView();
        getParam();
        initView();
    }

    @Override
    public void onDestroy() {
        // Stops both playback and recording so audio does not outlive the fragment; audioManager
        // is null if the view was never created.
        super.onDestroy();

        if (audioManager != null) {
            audioManager.stopPlayRecord();
            audioManager.stopRecord();
        }
    }

    private void findView() {
        ctv_fragment_teacher_check_help_detail = findViewById(R.id.ctv_fragment_teacher_check_help_detail);
        iv_fragment_teacher_check_help_detail_back = findViewById(R.id.iv_fragment_teacher_check_help_detail_back);
        vp_fragment_teacher_check_help_detail = findViewById(R.id.vp_fragment_teacher_check_help_detail);
        rv_fragment_teacher_check_help_detail = findViewById(R.id.rv_fragment_teacher_check_help_detail);
    }

    /**
     * Created in initView and shared by the reply dialog and every list row, so starting one
     * playback stops the other.
     */
    AudioRecordManager audioManager;

    private void initView() {
        audioManager = AudioRecordManager.NewInstance();
        // With neither text nor voice, the button is made invisible; an invisible view takes no
        // clicks, so the empty dialog can never open.
        if (TextUtils.isEmpty(model.getTxtContent()) && TextUtils.isEmpty(model.getVoiceContent())) {
            ctv_fragment_teacher_check_help_detail.setVisibility(View.INVISIBLE);
        } else {
            ctv_fragment_teacher_check_help_detail.setText("查看回复");
            if (!TextUtils.isEmpty(model.getVoiceContent())) {
                // Pre-download the voice reply so it is cached when played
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
                    public void onFail(String errMsg) {

                    }
                });
            }
        }

        ctv_fragment_teacher_check_help_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReplyDetailDialog();
            }
        });

        // The back icon closes the whole host activity, not just this fragment.
        iv_fragment_teacher_check_help_detail_back.setOnClickListener(v -> getHostActivity().finish());

        // The adapter is attached while answerDetailList is still empty; rows appear after
        // loadData notifies it.
        myAdapter = new MyAdapter();
        rv_fragment_teacher_check_help_detail.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_fragment_teacher_check_help_detail.setAdapter(myAdapter);

        prepareData();
    }

    private void prepareData() {
        // Parsing runs on a plain thread so reading the archive does not block the UI.
        new Thread(() -> {
            // The three full-performance types use MusicDatabean; the three clause-playing types
            // use XmlDateMine; any other type parses nothing.
            if (model.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey()) ||
                    model.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_LEFT.getKey()) ||
                    model.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_RIGHT.getKey())) {
                musicDatabean = new MusicDatabean();
                musicDatabean.prepareData(zipFilePath);
            } else if (model.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING.getKey()) ||
                    model.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey()) ||
                    model.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey())) {
                try {
                    // An IOException is only logged, leaving musicDatabeanMine null for
                    // dataComplete to detect.
                    musicDatabeanMine = XmlDateMine.parseFromXml(zipFilePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The nested post defers dataComplete by two turns of the main-thread queue, so it
            // runs on the UI thread later than a single post would, before the pager's width and
            // height are read.
            vp_fragment_teacher_check_help_detail.post(() -> vp_fragment_teacher_check_help_detail.post(() -> dataComplete()));
        }).start();
    }

    /**
     * Runs on the main thread; for a question type outside both groups it builds no pages and
     * never calls loadData, so the reply list stays empty.
     */
    private void dataComplete() {
        if (model.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey()) ||
                model.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_LEFT.getKey()) ||
                model.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_RIGHT.getKey())) {
            List<SheetPlayFragment> sheetPlayFragments = new ArrayList<>();
            for (MusicDatabean.PageInfo page : musicDatabean.pages) {
                // Each page fragment gets the pager's current pixel size, so these values must
                // already be laid out when this runs.
                sheetPlayFragments.add(SheetPlayFragment.newInstance(page, musicDatabean.xmlDataBean.precountBeans,
                        vp_fragment_teacher_check_help_detail.getWidth(), vp_fragment_teacher_check_help_detail.getHeight()));
            }

            // Keeps up to ten pages on each side of the current one alive instead of recreating
            // them while swiping.
            vp_fragment_teacher_check_help_detail.setOffscreenPageLimit(10);
            vp_fragment_teacher_check_help_detail.setAdapter(new MyFragmentAdapter(getChildFragmentManager(), sheetPlayFragments));

            // Opens the first page that has beats: if pages 0 and 1 have none and page 2 has some,
            // the pager shows page 2; if none has beats it stays on page 0.
            for (int i = 0; i < musicDatabean.pages.size(); i++) {
                MusicDatabean.PageInfo pageInfo = musicDatabean.pages.get(i);
                if (pageInfo.beatBeans.size() > 0) {
                    vp_fragment_teacher_check_help_detail.setCurrentItem(i);
                    break;
                }
            }

            // The reply query starts only after the pages are set up, in both branches.
            loadData();
        } else if (model.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING.getKey()) ||
                model.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey()) ||
                model.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey())) {
            // Parsing failed in prepareData; the user gets a toast and neither pages nor replies
            // are loaded.
            if (musicDatabeanMine == null) {
                toast("数据异常，请稍后重试");
                return;
            }

            List<SheetPlayFragment2> sheetPlayFragments = new ArrayList<>();
            for (PageBean pageBean : musicDatabeanMine.pageBeans) {
                sheetPlayFragments.add(SheetPlayFragment2.newInstance(pageBean,
                        vp_fragment_teacher_check_help_detail.getWidth(), vp_fragment_teacher_check_help_detail.getHeight()));
            }

            vp_fragment_teacher_check_help_detail.setOffscreenPageLimit(10);
            vp_fragment_teacher_check_help_detail.setAdapter(new MyFragment2Adapter(getChildFragmentManager(), sheetPlayFragments));

            loadData();
        }
    }

    private void loadData() {
        // Fetches the reply records for this request and rebinds the list when the callback
        // arrives.
        HttpRequestUtil.mRequestInterface.querySeekHelpDetails(model.getSeekHelpId()).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String result) {
                // The loading dialog is dismissed on success and on error alike.
                dismissLoadingDialog();
                if (!isError) {
                    // Clearing before parsing means a parse failure leaves an empty list rather
                    // than stale rows.
                    answerDetailList.clear();
                    try {
                        if (!TextUtils.isEmpty(result)) {
                            // Building a JSONArray first throws JSONException unless the body is a
                            // JSON array; Gson then maps it to an array of models.
                            ResultTeacherHelpDetailModel[] models = GsonUtil.getInstance().getGson().fromJson(new JSONArray(result).toString(), ResultTeacherHelpDetailModel[].class);
                            Collections.addAll(answerDetailList, models);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Runs whether parsing worked or not: it starts a download of each reply's
                        // audio with no-op callbacks and then refreshes the list.
                        for (ResultTeacherHelpDetailModel model : answerDetailList) {
                            FileManager.getInstance().downloadFileByFileUrl(model.getAudioUrl(), FileManager.PATH_作答文件, new FileDownloanListener() {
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
                                public void onFail(String errMsg) {

                                }
                            });
                        }
                        myAdapter.notifyDataSetChanged();
                    }
                } else {
                    // On error the server text is shown and the list keeps its current contents.
                    ToastUtils.showToast(result);
                    myAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    public static String format(long ms) {
        // Seconds left in the current minute: for ms = 15000, 15000 % 60000 = 15000, /1000 = 15,
        // 60 - 15 = 45, giving "45s"; ms = 0 gives "60s".
        long s = 60 - ms % (1000 * 60) / 1000;
        return s + "s";
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainThreadEvent(TeacherHelpStatusChangeEvent event) {
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_teacher_check_help_detail;
    }

    /**
     * Builds a new dialog on every tap; the voice reply is shown in preference to the text reply.
     */
    private void showReplyDetailDialog() {
        replyDetailDialog = new Dialog(getHostActivity(), R.style.animateDialog);
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getHostActivity()).inflate(R.layout.dialog_teacher_help_reply_content, null);
        replyDetailDialog.setContentView(viewGroup);

        ImageView iv_close = replyDetailDialog.findViewById(R.id.iv_close);
        TextView tv_dialog_teacher_help_reply_content_txt = replyDetailDialog.findViewById(R.id.tv_dialog_teacher_help_reply_content_txt);
        ColorLinearLayout cll_dialog_teacher_help_reply_content_audio =
                replyDetailDialog.findViewById(R.id.cll_dialog_teacher_help_reply_content_audio);
        LottieAnimationView lt_dialog_teacher_help_reply_content_audio_1 =
                replyDetailDialog.findViewById(R.id.lt_dialog_teacher_help_reply_content_audio_1);
        LottieAnimationView lt_dialog_teacher_help_reply_content_audio_2 =
                replyDetailDialog.findViewById(R.id.lt_dialog_teacher_help_reply_content_audio_2);
        TextView tv_dialog_teacher_help_reply_content_audio =
                replyDetailDialog.findViewById(R.id.tv_dialog_teacher_help_reply_content_audio);

        iv_close.setOnClickListener(v -> {
            replyDetailDialog.dismiss();
        });

        // When voice exists the plain text view is hidden and the audio row shown instead.
        if (!TextUtils.isEmpty(model.getVoiceContent())) {
            tv_dialog_teacher_help_reply_content_txt.setVisibility(View.GONE);
            cll_dialog_teacher_help_reply_content_audio.setVisibility(View.VISIBLE);

            // With both voice and text, the text becomes the label on the audio row.
            if (!TextUtils.isEmpty(model.getTxtContent())) {
                tv_dialog_teacher_help_reply_content_audio.setText(model.getTxtContent());
            }

            cll_dialog_teacher_help_reply_content_audio.setOnClickListener(v -> {
                // Stops any playing audio, including a list row, before fetching and playing the
                // voice reply.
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
                        // Switches to the UI thread before starting playback and the Lottie
                        // animations.
                        getHostActivity().runOnUiThread(() -> {
                            // When playback ends both animations rewind to frame 0 and pause,
                            // matching their idle look.
                            audioManager.playRecord(new File(path), player -> {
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
                    public void onFail(String errMsg) {

                    }
                });
            });
        } else if (!TextUtils.isEmpty(model.getTxtContent())) {
            tv_dialog_teacher_help_reply_content_txt.setVisibility(View.VISIBLE);
            tv_dialog_teacher_help_reply_content_txt.setText(model.getTxtContent());
            cll_dialog_teacher_help_reply_content_audio.setVisibility(View.GONE);
        }

        Window window = replyDetailDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = window.getAttributes();
        Display d = window.getWindowManager().getDefaultDisplay();
        // The dialog is 90% of the display width: on a 1080-pixel-wide display, 1080 * 9 / 10 =
        // 972.
        lp.width = d.getWidth() * 9 / 10;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        replyDetailDialog.show();
        // Dismissing the dialog stops the voice reply so it does not keep playing behind the page.
        replyDetailDialog.setOnDismissListener(dialog -> {
            if (audioManager != null) {
                audioManager.stopPlayRecord();
            }
        });
    }

    /**
     * Position of the row whose audio is playing, or -1 when none is; each bind compares against
     * it to choose icon and animation state.
     */
    int playIndex = -1;

    /**
     * Binds reply records from answerDetailList, one audio row each, with a play/pause toggle
     * driven by playIndex.
     */
    class MyAdapter extends RecyclerView.Adapter<VH> {
        @Override
        public long getItemId(int position) {
            return position;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(getHostActivity()).inflate(R.layout.item_student_check_question_detail, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // The score is shown through the rating view, and the creation time is reformatted to
            // month.day hour:minute.
            holder.rating.setScore(answerDetailList.get(position).getScore());
            holder.tv_item_teacher_check_question_detail_type.setText(QuestionResourceEnum.getMapValueByKey(answerDetailList.get(position).getQuestionCode()));
            holder.tv_item_teacher_check_question_detail_time.setText(TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(answerDetailList.get(position).getCreateTime()), "MM.dd HH:mm"));
            // The playing row runs its animations with a pause icon; every other row rewinds to
            // frame 0 with a play icon.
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
            // Tapping the playing row stops it; tapping another row stops current audio, makes
            // that row current and downloads its file.
            holder.cll_item_teacher_check_question_detail.setOnClickListener(v -> {
                if (playIndex == position) {
                    playIndex = -1;
                    audioManager.stopPlayRecord();
                } else {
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
                            // Drops a download that finishes after the user moved on: if row 2 was
                            // tapped and then row 5, row 2's late finish sees playIndex 5 and
                            // returns.
                            if (playIndex != position) {
                                return;
                            }
                            // When the file finishes playing, no row is current and all rows
                            // rebind to their idle look.
                            audioManager.playRecord(new File(path), player -> {
                                playIndex = -1;
                                myAdapter.notifyDataSetChanged();
                            });
                        }

                        @Override
                        public void onFail(String errMsg) {
                            // A failed download clears playIndex only if this row is still
                            // current, so a later tap on another row is not undone; the error
                            // always shows.
                            if (playIndex == position) {
                                playIndex = -1;
                                myAdapter.notifyDataSetChanged();
                            }
                            ToastUtils.showToast(errMsg);
                        }
                    });
                }
                // Rebinds right away so icons and animations change at tap time, before any
                // download finishes.
                myAdapter.notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return answerDetailList.size();
        }
    }

    /**
     * Caches the row's views; built once per inflated row and reused across binds.
     */
    private static class VH extends RecyclerView.ViewHolder {
        private ColorLinearLayout cll_item_teacher_check_question_detail;
        private RateIngView rating;
        private TextView tv_item_teacher_check_question_detail_score;
        private TextView tv_item_teacher_check_question_detail_type;
        private TextView tv_item_teacher_check_question_detail_time;
        private ImageView iv_item_teacher_check_question_detail;
        private LottieAnimationView lt_item_teacher_check_question_detail_1;
        private LottieAnimationView lt_item_teacher_check_question_detail_2;

        public VH(@NonNull View itemView) {
            super(itemView);

            cll_item_teacher_check_question_detail = itemView.findViewById(R.id.cll_item_teacher_check_question_detail);
            rating = itemView.findViewById(R.id.rating);
            tv_item_teacher_check_question_detail_score = itemView.findViewById(R.id.tv_item_teacher_check_question_detail_score);
            tv_item_teacher_check_question_detail_type = itemView.findViewById(R.id.tv_item_teacher_check_question_detail_type);
            tv_item_teacher_check_question_detail_time = itemView.findViewById(R.id.tv_item_teacher_check_question_detail_time);
            iv_item_teacher_check_question_detail = itemView.findViewById(R.id.iv_item_teacher_check_question_detail);
            lt_item_teacher_check_question_detail_1 = itemView.findViewById(R.id.lt_item_teacher_check_question_detail_1);
            lt_item_teacher_check_question_detail_2 = itemView.findViewById(R.id.lt_item_teacher_check_question_detail_2);

            // The numeric score view stays hidden because the score is shown through the rating
            // view.
            tv_item_teacher_check_question_detail_score.setVisibility(View.GONE);
        }
    }

    /**
     * Serves the prebuilt full-performance page fragments by index; the page count is the list
     * size.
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
     * Same paging as MyFragmentAdapter, for the clause-playing page fragments built from PageBean.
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
}
