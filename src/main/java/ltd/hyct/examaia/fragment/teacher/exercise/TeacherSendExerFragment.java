/*
 * Walks a teacher through assigning practice songs to a student. First a dialog fixes the period
 * (dayNum, 3 or 7 days), which also caps how many songs may be picked. Then a textbook edition is
 * picked from a list fetched by loadBookData, a volume is picked, and song pages for that edition
 * and volume are fetched by loadSongs into songList. Picked songs gather in collectionSongList and
 * stay picked across edition changes. A recording dialog then optionally records a voice note,
 * uploads the latest take and posts the assignment; on success it opens the success screen and
 * finishes the host activity.
 */
package ltd.hyct.examaia.fragment.teacher.exercise;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.reflect.TypeToken;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.enums.SongEditionEnum;
import ltd.hyct.examaia.enums.SongVolumeEnum;
import ltd.hyct.examaia.file.FileManager;
import ltd.hyct.examaia.file.FileUploadListener;
import ltd.hyct.examaia.moudle.request.RequestTeacherSendExer;
import ltd.hyct.examaia.moudle.result.ResultBoosSongsModel;
import ltd.hyct.examaia.moudle.result.student.ResultStudentBookTypeBean;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.BackHandlerHelper;
import ltd.hyct.examaia.util.GlideApp;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.ToastUtils;
import ltd.hyct.examaia.util.audio.AudioRecordManager;
import ltd.hyct.examaia.weiget.ColorLinearLayout;
import ltd.hyct.examaia.weiget.ColorRelativeLayout;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.hyct.examaia.weiget.TeacherSendExerCircleProgressBar;
import ltd.ityll.pianopre_school_education.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all screen state in fields shared by the three adapters and three dialogs. The title text
 * doubles as the screen mode: "选教材" while the textbook list shows and "选曲目" while songs show, and
 * onBackPressed branches on it.
 */
public class TeacherSendExerFragment extends BaseFragment implements View.OnClickListener, BackHandlerHelper.FragmentBackHandler {

    private ImageView iv_fragment_teacher_send_exer_back;
    private TextView tv_fragment_teacher_send_exer_title;
    private TextView tv_fragment_teacher_send_exer_edition;
    private RecyclerView rv_fragment_teacher_send_exer_edition;
    private LinearLayout ll_fragment_teacher_send_exer_volume_list;
    private SmartRefreshLayout srl_fragment_teacher_send_exer_volume;
    private RecyclerView rv_fragment_teacher_send_exer_volume;
    private RelativeLayout rl_fragment_teacher_send_exer;
    private LinearLayout ll_fragment_teacher_send_exer_volume;
    private TextView tv_fragment_teacher_send_exer_song_count;
    private ColorRelativeLayout crl_fragment_teacher_send_exer_collection;
    private TextView tv_fragment_teacher_send_exer_collection;
    private ColorTextView ctv_fragment_teacher_send_exer_collection;

    private ImageView iv_fragment_teacher_send_exer;
    private TextView tv_fragment_teacher_send_exer_volume_edition_info_name;

    private MyEditionAdapter bookAdapter;
    /**
     * Edition key sent to loadSongs; reset to "" whenever the screen returns to the textbook list.
     */
    private String selectEdition = "";
    /**
     * Volume key sent to loadSongs and matched by resetVolumeBg; set to the first sub-volume of a
     * chosen edition, or VOLUME_ONE when it has none.
     */
    private String selectVolume = SongVolumeEnum.VOLUME_ONE.getKey();

    /**
     * Starts empty, so the resetVolumeBg call in initView changes nothing until an edition click
     * builds real buttons.
     */
    private TextView[] volumeText = new TextView[]{};
    private MySongAdapter songAdapter;
    /**
     * Songs of the current edition and volume, grown page by page; a successful response for page
     * 1 replaces it, and later pages append.
     */
    private ArrayList<ResultBoosSongsModel> songList = new ArrayList<>();

    /**
     * Songs the teacher has picked, matched by getId(); it outlives edition and volume changes and
     * is what the send request lists.
     */
    ArrayList<ResultBoosSongsModel> collectionSongList = new ArrayList<>();
    /**
     * 1-based page index; the load-more check and the error rollback in loadSongs keep it equal to
     * the number of pages held.
     */
    private int pageNum = 1;
    private int pageSize = 10;

    /**
     * Built once on first use and reused; its views and adapter are looked up and rebuilt on each
     * show.
     */
    private Dialog collectionDialog;

    private RecyclerView rv_dialog_teacher_send_exer_collection;
    private TextView tv_dialog_teacher_send_exer_collection;

    /**
     * Built anew on every showAudioRecordDialog call, so the dialog view fields below always point
     * at the latest dialog.
     */
    private Dialog recordDialog;
    private TeacherSendExerCircleProgressBar cpb_dialog_teacher_exer_audio_record;
    private LottieAnimationView lt_dialog_teacher_send_exer_audio_record;
    private TextView tv_dialog_teacher_send_exer_audio_record_count;
    private TextView tv_dialog_teacher_send_exer_audio_record;
    private ColorTextView ctv_dialog_teacher_send_exer_audio_record_restart;

    /**
     * Drives the 60 s recording countdown; cancelled before a new one starts, on stop, on dialog
     * cancel and in onDestroy.
     */
    private CountDownTimer timer;

    private Dialog selectDayDialog;
    String classId;
    String studentId;
    String studentName;

    /**
     * Only 3 or 7 are assigned; 3 caps the picks at 1 song, anything else at 3, and the value is
     * sent as the request's days.
     */
    int dayNum = 7;//默认7天
    private List<ResultStudentBookTypeBean> bookList = new ArrayList<>();


    /**
     * Packs the three ids into arguments; getParam reads them back under the same keys, so the
     * keys must stay in step.
     */
    public static TeacherSendExerFragment newInstance(String classId, String studentId,String studentName) {
        Bundle args = new Bundle();
        args.putString("classId", classId);
        args.putString("studentId", studentId);
        args.putString("studentName", studentName);
        TeacherSendExerFragment fragment = new TeacherSendExerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Expects arguments set by newInstance; a fragment built another way has no arguments here.
     */
    private void getParam() {
        classId = getArguments().getString("classId");
        studentId = getArguments().getString("studentId");
        studentName = getArguments().getString("studentName");
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_teacher_send_exer;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // findView must run before initView, which attaches listeners to the views it looks up.
        super.onViewCreated(view, savedInstanceState);
        findView();
        getParam();
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        manager.stopPlayRecord();
        manager.stopRecord();
    }

    /**
     * Caches every view of the fragment layout in fields; ids that are missing from the layout
     * leave the field null.
     */
    private void findView() {
        iv_fragment_teacher_send_exer_back = findViewById(R.id.iv_fragment_teacher_send_exer_back);
        tv_fragment_teacher_send_exer_title = findViewById(R.id.tv_fragment_teacher_send_exer_title);
        tv_fragment_teacher_send_exer_edition = findViewById(R.id.tv_fragment_teacher_send_exer_edition);
        rv_fragment_teacher_send_exer_edition = findViewById(R.id.rv_fragment_teacher_send_exer_edition);
        ll_fragment_teacher_send_exer_volume_list = findViewById(R.id.ll_fragment_teacher_send_exer_volume_list);
        srl_fragment_teacher_send_exer_volume = findViewById(R.id.srl_fragment_teacher_send_exer_volume);
        rv_fragment_teacher_send_exer_volume = findViewById(R.id.rv_fragment_teacher_send_exer_volume);
        rl_fragment_teacher_send_exer = findViewById(R.id.rl_fragment_teacher_send_exer);
        ll_fragment_teacher_send_exer_volume = findViewById(R.id.ll_fragment_teacher_send_exer_volume);
        tv_fragment_teacher_send_exer_song_count = findViewById(R.id.tv_fragment_teacher_send_exer_song_count);
        crl_fragment_teacher_send_exer_collection = findViewById(R.id.crl_fragment_teacher_send_exer_collection);
        tv_fragment_teacher_send_exer_collection = findViewById(R.id.tv_fragment_teacher_send_exer_collection);
        ctv_fragment_teacher_send_exer_collection = findViewById(R.id.ctv_fragment_teacher_send_exer_collection);
        iv_fragment_teacher_send_exer = findViewById(R.id.iv_fragment_teacher_send_exer);
        tv_fragment_teacher_send_exer_volume_edition_info_name = findViewById(R.id.tv_fragment_teacher_send_exer_volume_edition_info_name);

    }

    /**
     * Shared recorder: isRecord tells whether a take is running, and getWavFileList holds takes
     * with the latest last, which is the one played, uploaded or dropped.
     */
    AudioRecordManager manager;

    /**
     * Puts the screen in textbook mode, wires both lists and the paging listeners, starts the book
     * request and shows the period dialog. The dialog needs API 24, so older devices only get a
     * toast and keep the default 7 days.
     */
    private void initView() {
        manager = AudioRecordManager.NewInstance();
        iv_fragment_teacher_send_exer_back.setOnClickListener(this);
        tv_fragment_teacher_send_exer_edition.setOnClickListener(this);
        crl_fragment_teacher_send_exer_collection.setOnClickListener(this);
        ctv_fragment_teacher_send_exer_collection.setOnClickListener(this);


        tv_fragment_teacher_send_exer_title.setText("选教材");
        rv_fragment_teacher_send_exer_edition.setVisibility(View.VISIBLE);
        rl_fragment_teacher_send_exer.setBackgroundColor(Color.parseColor("#CBF2B6"));

        bookAdapter = new MyEditionAdapter();
        rv_fragment_teacher_send_exer_edition.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_fragment_teacher_send_exer_edition.setAdapter(bookAdapter);

        songAdapter = new MySongAdapter();
        rv_fragment_teacher_send_exer_volume.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_fragment_teacher_send_exer_volume.setAdapter(songAdapter);

        ll_fragment_teacher_send_exer_volume_list.removeAllViews();
        selectVolume = SongVolumeEnum.VOLUME_ONE.getKey();
        resetVolumeBg();


        // Resetting to page 1 makes the next successful response clear songList before adding.
        srl_fragment_teacher_send_exer_volume.setOnRefreshListener(refreshLayout -> {
            pageNum = 1;
            loadSongs();
        });
        srl_fragment_teacher_send_exer_volume.setOnLoadMoreListener(refreshLayout -> {
            // Only asks for another page when songList holds exactly pageNum full pages. Example
            // with pageSize 10: pageNum 2 and 20 songs gives 20 % 10 == 0 and 20 / 10 == 2, so
            // page 3 is fetched; 15 songs leaves a remainder of 5, so the last page is taken as
            // reached and loading just stops.
            if (songList.size() % pageSize == 0 && songList.size() / pageSize == pageNum) {
                pageNum += 1;
                loadSongs();
            } else {
                srl_fragment_teacher_send_exer_volume.finishLoadMore();
            }
        });

        loadBookData();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            showSelectDayDialog();
        } else {
            toast("设备系统版本过低，该功能无法正常使用");
        }
    }

    //加载教材数据
    private void loadBookData() {
        HttpRequestUtil.mRequestInterface.bookType("").enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String con) {
                // On failure the book list is left as it was and nothing is shown.
                if (!isError) {
                    List<ResultStudentBookTypeBean> teacherBookTypeBean = GsonUtil.getInstance().getGson().fromJson(con, new TypeToken<List<ResultStudentBookTypeBean>>() {
                    }.getType());
                    bookList.clear();
                    if (teacherBookTypeBean != null) {
                        bookList.addAll(teacherBookTypeBean);
                    }
                    bookAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    //刷新册别按钮的选中样式
    private void resetVolumeBg() {
        for (int j = 0; j < volumeText.length; j++) {
            if (SongVolumeEnum.getMapValueByKey(selectVolume).equals(volumeText[j].getText().toString())) {
                volumeText[j].setBackgroundResource(R.drawable.bg_item_teacher_send_exer_volume_selected);
                volumeText[j].setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                volumeText[j].setBackgroundResource(R.drawable.bg_item_teacher_send_exer_volume);
                volumeText[j].setTextColor(Color.parseColor("#2C1C01"));
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // Returns to the textbook list and clears selectEdition; songList and collectionSongList
        // are left as they are here.
        if (v.getId() == R.id.tv_fragment_teacher_send_exer_edition) {
            rv_fragment_teacher_send_exer_edition.setVisibility(View.VISIBLE);
            rl_fragment_teacher_send_exer.setBackgroundColor(Color.parseColor("#CBF2B6"));
            tv_fragment_teacher_send_exer_title.setText("选教材");
            tv_fragment_teacher_send_exer_edition.setVisibility(View.GONE);
            ll_fragment_teacher_send_exer_volume.setVisibility(View.GONE);
            selectEdition = "";
        } else if (v.getId() == R.id.iv_fragment_teacher_send_exer_back) {
            // Leaving only happens on confirm, and it finishes the whole host activity, dropping
            // all picks.
            showTeacherCommonConfirDialog(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getHostActivity().finish();
                }
            }, null, null, "您正在布置作业中，返回后将取消这次作业布置！确定要返回吗？", "", "确定", "取消", true);
        } else if (v.getId() == R.id.crl_fragment_teacher_send_exer_collection) {
            // The picked-songs dialog builds MyCollectionAdapter, which sorts with List.sort and
            // so needs API 24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                showCollectionDialog();
            } else {
                toast("设备系统版本过低，该功能无法正常使用");
            }
        } else if (v.getId() == R.id.ctv_fragment_teacher_send_exer_collection) {
            // The record dialog ends in a send, so it only opens when at least one song is picked.
            if (collectionSongList.size() <= 0) {
                ToastUtils.showToast("还没有选择曲目呢");
                return;
            }
            showAudioRecordDialog();
        }
    }

    //加载数据
    private void loadSongs() {
        Map<String, String> params = new HashMap<>();
        params.put("pageNum", "" + pageNum);
        params.put("pageSize", "" + pageSize);
        params.put("edition", selectEdition);
        params.put("volume", selectVolume);
        HttpRequestUtil.mRequestInterface.bookSearchSong(params).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String con) {
                // Hides the loading dialog shown by the edition and volume clicks; refresh and
                // load-more calls don't show one.
                dismissLoadingDialog();
                if (!isError) {
                    // Clearing only after a successful response means a failed refresh keeps the
                    // old list on screen.
                    if (pageNum == 1) {
                        songList.clear();
                    }
                    try {
                        // The total comes from the server, so it can differ from songList.size()
                        // while pages are still unloaded.
                        tv_fragment_teacher_send_exer_song_count.setText("-共" + new JSONObject(con).optInt("total") + "首-");
                        if (!TextUtils.isEmpty(con)) {
                            ResultBoosSongsModel[] boosSongsModels = GsonUtil.getInstance().getGson().fromJson(new JSONObject(con).optJSONArray("items").toString(), ResultBoosSongsModel[].class);
                            Collections.addAll(songList, boosSongsModels);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        if (songList.size() > 0) {
                            srl_fragment_teacher_send_exer_volume.setVisibility(View.VISIBLE);
                        } else {
                            srl_fragment_teacher_send_exer_volume.setVisibility(View.GONE);
                        }
                        songAdapter.notifyDataSetChanged();
                    }
                } else {
                    ToastUtils.showToast(con);
                    // Undoes the increment made by load-more. Example: pageNum went 2 → 3 and the
                    // call failed, so it returns to 2 and the next load-more passes the 20 / 10 ==
                    // 2 check again and retries page 3.
                    if (pageNum > 1) {
                        pageNum--;
                    }
                    if (songList.size() > 0) {
                        srl_fragment_teacher_send_exer_volume.setVisibility(View.VISIBLE);
                    } else {
                        srl_fragment_teacher_send_exer_volume.setVisibility(View.GONE);
                    }
                    songAdapter.notifyDataSetChanged();
                }
                // Both are called whichever gesture started the request, so neither spinner is
                // left running.
                srl_fragment_teacher_send_exer_volume.finishRefresh();
                srl_fragment_teacher_send_exer_volume.finishLoadMore();
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        if (tv_fragment_teacher_send_exer_title.getText().toString().equals("选曲目")) {
            rv_fragment_teacher_send_exer_edition.setVisibility(View.VISIBLE);
            rl_fragment_teacher_send_exer.setBackgroundColor(Color.parseColor("#CBF2B6"));
            tv_fragment_teacher_send_exer_title.setText("选教材");
            tv_fragment_teacher_send_exer_edition.setVisibility(View.GONE);
            ll_fragment_teacher_send_exer_volume.setVisibility(View.GONE);
            selectEdition = "";
            songList.clear();
            tv_fragment_teacher_send_exer_song_count.setText("-共0首-");
            songAdapter.notifyDataSetChanged();
        } else {
            showTeacherCommonConfirDialog(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getHostActivity().finish();
                }
            }, null, null, "您正在布置作业中，返回后将取消这次作业布置！确定要返回吗？", "", "确定", "取消", true);

        }
        return true;//自己处理事件
    }

    /**
     * Shows bookList as cards; tapping a card switches the screen to song mode for that edition
     * and loads its first volume.
     */
    private class MyEditionAdapter extends RecyclerView.Adapter {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_fragment_teacher_send_exer_edition, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            // Card text is the edition's display name, two line breaks, then the song count from
            // the server.
            GlideApp.with(getContext()).load(bookList.get(position).getImgUrl()).into(((ViewHolder) holder).iv_item_fragment_teacher_send_exer_edtion);
            ((ViewHolder) holder).tv_item_fragment_teacher_send_exer_edition_name.setText(SongEditionEnum.getMapValueByKey(bookList.get(position).getEdition()) + "\n\n共" +
                    bookList.get(position).getNumber() + "首");
            ((ViewHolder) holder).cll_item_fragment_teacher_send_exer_edition.setTag(R.id.cll_item_fragment_teacher_send_exer_edition, position);
            ((ViewHolder) holder).cll_item_fragment_teacher_send_exer_edition.setOnClickListener(v -> {
                // position is the value captured at bind time; notifyDataSetChanged rebinds, so it
                // stays current as long as bookList only changes through loadBookData.
                selectEdition = bookList.get(position).getEdition();

                rv_fragment_teacher_send_exer_edition.setVisibility(View.GONE);
                rl_fragment_teacher_send_exer.setBackgroundColor(Color.parseColor("#EBF8FF"));
                tv_fragment_teacher_send_exer_title.setText("选曲目");
                tv_fragment_teacher_send_exer_edition.setVisibility(View.VISIBLE);
                pageNum = 1;

                songList.clear();
                tv_fragment_teacher_send_exer_song_count.setText("-共0首-");
                songAdapter.notifyDataSetChanged();


                GlideApp.with(getContext()).load(bookList.get(position).getImgUrl()).into(iv_fragment_teacher_send_exer);
                tv_fragment_teacher_send_exer_volume_edition_info_name.setText(SongEditionEnum.getMapValueByKey(bookList.get(position).getEdition()));

                ll_fragment_teacher_send_exer_volume.setVisibility(View.VISIBLE);

                // Rebuilds one volume button per sub-volume of this edition; each button carries
                // its index as a tag so its click can read the sub-volume back.
                ll_fragment_teacher_send_exer_volume_list.removeAllViews();
                // Resizing the array to this edition's sub-volumes keeps resetVolumeBg from
                // touching buttons of an earlier edition.
                volumeText = new TextView[bookList.get(position).getTextBookSubVos().size()];
                for (int i = 0; i < bookList.get(position).getTextBookSubVos().size(); i++) {
                    volumeText[i] = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_fragment_teacher_send_exer_volume, rl_fragment_teacher_send_exer, false);
                    volumeText[i].setText(SongVolumeEnum.getMapValueByKey(bookList.get(position).getTextBookSubVos().get(i).getVolume()));
                    ll_fragment_teacher_send_exer_volume_list.addView(volumeText[i]);
                    volumeText[i].setTag(R.id.ll_fragment_teacher_send_exer_volume_list, i);
                    volumeText[i].setOnClickListener(v1 -> {
                        int tag = (int) v1.getTag(R.id.ll_fragment_teacher_send_exer_volume_list);
                        // A volume click resets to page 1, clears the list and counter, and loads
                        // with the loading dialog shown; picked songs stay.
                        selectVolume = bookList.get(position).getTextBookSubVos().get(tag).getVolume();
                        pageNum = 1;
                        resetVolumeBg();

                        songList.clear();
                        tv_fragment_teacher_send_exer_song_count.setText("-共0首-");
                        songAdapter.notifyDataSetChanged();

                        showLoadingDialog();
                        loadSongs();
                    });
                }
                // Chooses the first sub-volume as the initial volume, or VOLUME_ONE when the
                // edition lists none.
                if (bookList.get(position).getTextBookSubVos().size() > 0) {
                    selectVolume = bookList.get(position).getTextBookSubVos().get(0).getVolume();
                } else {
                    selectVolume = SongVolumeEnum.VOLUME_ONE.getKey();
                }
                resetVolumeBg();
                showLoadingDialog();
                loadSongs();
            });

            // Set on every bind because holders are recycled: the last card gets the larger dp_100
            // bottom margin, every other card dp_4.
            if (position == bookList.size() - 1) {
                ((RecyclerView.LayoutParams) ((ViewHolder) holder).cll_item_fragment_teacher_send_exer_edition.getLayoutParams()).bottomMargin = (int) getResources().getDimension(R.dimen.dp_100);
            } else {
                ((RecyclerView.LayoutParams) ((ViewHolder) holder).cll_item_fragment_teacher_send_exer_edition.getLayoutParams()).bottomMargin = (int) getResources().getDimension(com.chad.library.R.dimen.dp_4);
            }
        }

        @Override
        public int getItemCount() {
            return bookList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ColorLinearLayout cll_item_fragment_teacher_send_exer_edition;
            ImageView iv_item_fragment_teacher_send_exer_edtion;
            TextView tv_item_fragment_teacher_send_exer_edition_name;

            private ViewHolder(@NonNull View itemView) {
                super(itemView);
                cll_item_fragment_teacher_send_exer_edition = itemView.findViewById(R.id.cll_item_fragment_teacher_send_exer_edition);
                tv_item_fragment_teacher_send_exer_edition_name = itemView.findViewById(R.id.tv_item_fragment_teacher_send_exer_edition_name);
                iv_item_fragment_teacher_send_exer_edtion = itemView.findViewById(R.id.iv_item_fragment_teacher_send_exer_edtion);

            }
        }
    }


    /**
     * Shows songList rows with an add or a remove icon, depending on whether the row's id is
     * already in collectionSongList; tapping adds or, after a confirm, removes.
     */
    private class MySongAdapter extends RecyclerView.Adapter {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_fragment_teacher_send_exer_song, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            ((ViewHolder) holder).tv_item_fragment_teacher_send_exer_song_name.setText(songList.get(position).getSong());
            // Linear scan of the picks by id; at most 3 picks exist, so each bind stays cheap.
            boolean isSelect = false;
            for (ResultBoosSongsModel song : collectionSongList) {
                if (songList.get(position).getId().equals(song.getId())) {
                    isSelect = true;
                    break;
                }
            }
            ((ViewHolder) holder).cll_item_fragment_teacher_send_exer_song.setTag(R.id.cll_item_fragment_teacher_send_exer_song, position);
            if (isSelect) {
                ((ViewHolder) holder).tv_item_fragment_teacher_send_exer_song_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_remove, 0);
                ((ViewHolder) holder).cll_item_fragment_teacher_send_exer_song.setOnClickListener(v -> {
                    // Reads the position from the tag set at bind time, then removes the matching
                    // pick by id, not by index, so the list order does not matter.
                    int pos = (int) v.getTag(R.id.cll_item_fragment_teacher_send_exer_song);
                    showTeacherCommonConfirDialog(v1 -> {
                        for (int i = 0; i < collectionSongList.size(); i++) {
                            if (collectionSongList.get(i).getId().equals(songList.get(pos).getId())) {
                                collectionSongList.remove(i);
                                // Rebinding flips this row back to the add icon; the bar label
                                // shows the new count.
                                songAdapter.notifyDataSetChanged();
                                tv_fragment_teacher_send_exer_collection.setText("已选曲目(" + collectionSongList.size() + ")");
                                break;
                            }
                        }
                    }, null, null, "是否移除选择" + songList.get(pos).getSong() + "？", "", "移除", "取消", true);
                });
            } else {
                ((ViewHolder) holder).tv_item_fragment_teacher_send_exer_song_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_add, 0);
                ((ViewHolder) holder).cll_item_fragment_teacher_send_exer_song.setOnClickListener(v -> {
                    int pos = (int) v.getTag(R.id.cll_item_fragment_teacher_send_exer_song);
                    // Cap follows the period: dayNum 3 allows 1 song, otherwise 3. Example: with 7
                    // days and 3 already picked, a 4th tap only shows the toast.
                    if(dayNum == 3){
                        if (collectionSongList.size() >= 1) {
                            ToastUtils.showToast("仅能选择1首曲子哦~");
                            return;
                        }
                    }else{
                        if (collectionSongList.size() >= 3) {
                            ToastUtils.showToast("仅能选择3首曲子哦~");
                            return;
                        }
                    }


                    // Repeats the id check at click time, so a row bound as unpicked can't add a
                    // song that is already picked.
                    for (int i = 0; i < collectionSongList.size(); i++) {
                        if (collectionSongList.get(i).getId().equals(songList.get(pos).getId())) {
                            ToastUtils.showToast("已经选了这个曲目了");
                            return;
                        }
                    }
                    // Stores the same object held in songList, so the pick keeps its edition and
                    // volume after songList is cleared.
                    collectionSongList.add(songList.get(pos));
                    songAdapter.notifyDataSetChanged();
                    tv_fragment_teacher_send_exer_collection.setText("已选曲目(" + collectionSongList.size() + ")");
                });

            }

            // Same margin rule as the edition list: the last row gets dp_100, the others dp_4.
            if (position == songList.size() - 1) {
                ((RecyclerView.LayoutParams) ((ViewHolder) holder).cll_item_fragment_teacher_send_exer_song.getLayoutParams()).bottomMargin = (int) getResources().getDimension(R.dimen.dp_100);
            } else {
                ((RecyclerView.LayoutParams) ((ViewHolder) holder).cll_item_fragment_teacher_send_exer_song.getLayoutParams()).bottomMargin = (int) getResources().getDimension(com.chad.library.R.dimen.dp_4);
            }
        }

        @Override
        public int getItemCount() {
            return songList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ColorLinearLayout cll_item_fragment_teacher_send_exer_song;
            TextView tv_item_fragment_teacher_send_exer_song_name;

            private ViewHolder(@NonNull View itemView) {
                super(itemView);
                cll_item_fragment_teacher_send_exer_song = itemView.findViewById(R.id.cll_item_fragment_teacher_send_exer_song);
                tv_item_fragment_teacher_send_exer_song_name = itemView.findViewById(R.id.tv_item_fragment_teacher_send_exer_song_name);
            }
        }
    }


    //    录音弹框
    private void showAudioRecordDialog() {
        // Full-screen dialog that can't be dismissed by back or an outside tap. The only ways out
        // are the cancel icon, or a successful send that finishes the activity.
        recordDialog = new Dialog(getHostActivity(), R.style.animateDialog);
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(getHostActivity()).inflate(R.layout.dialog_teacher_send_exer_audio_record, null);
        recordDialog.setContentView(rootView);
        ImageView iv_dialog_teacher_send_exer_audio_record_cancel = recordDialog.findViewById(R.id.iv_dialog_teacher_send_exer_audio_record_cancel);
        cpb_dialog_teacher_exer_audio_record = recordDialog.findViewById(R.id.cpb_dialog_teacher_exer_audio_record);
        lt_dialog_teacher_send_exer_audio_record = recordDialog.findViewById(R.id.lt_dialog_teacher_send_exer_audio_record);
        tv_dialog_teacher_send_exer_audio_record_count = recordDialog.findViewById(R.id.tv_dialog_teacher_send_exer_audio_record_count);
        tv_dialog_teacher_send_exer_audio_record = recordDialog.findViewById(R.id.tv_dialog_teacher_send_exer_audio_record);
        ctv_dialog_teacher_send_exer_audio_record_restart = recordDialog.findViewById(R.id.ctv_dialog_teacher_send_exer_audio_record_restart);

        ColorTextView ctv_dialog_teacher_send_exer_audio_record_send = recordDialog.findViewById(R.id.ctv_dialog_teacher_send_exer_audio_record_send);
        RelativeLayout rl_dialog_teacher_send_exer_audio_record = recordDialog.findViewById(R.id.rl_dialog_teacher_send_exer_audio_record);

        recordDialog.setCancelable(false);
        recordDialog.setCanceledOnTouchOutside(false);

        // Stops everything and clears every take, so reopening the dialog starts with no
        // recording; the progress bar and animation go back to rest.
        iv_dialog_teacher_send_exer_audio_record_cancel.setOnClickListener(v -> {
            manager.stopRecord();
            manager.stopPlayRecord();
            manager.getWavFileList().clear();
            if (timer != null) {
                timer.cancel();
            }
            cpb_dialog_teacher_exer_audio_record.setProgress(1000);
            lt_dialog_teacher_send_exer_audio_record.setFrame(1);
            lt_dialog_teacher_send_exer_audio_record.pauseAnimation();
            recordDialog.dismiss();
        });

        ctv_dialog_teacher_send_exer_audio_record_send.setOnClickListener(v -> {
            // Sending is refused while manager.isRecord is true.
            if (manager.isRecord) {
                ToastUtils.showToast("请先停止录音再发送");
                return;
            }

            manager.stopPlayRecord();
            lt_dialog_teacher_send_exer_audio_record.setFrame(1);
            lt_dialog_teacher_send_exer_audio_record.pauseAnimation();
            showLoadingDialog();
            // With no take, the request goes out straight away with an empty voiceUrl; otherwise
            // the latest take is uploaded first and its URL sent.
            if (manager.getWavFileList().size() <= 0) {
                RequestTeacherSendExer request = new RequestTeacherSendExer();
                request.setClassId(classId);
                request.setStudentId(studentId);
                request.setDays(dayNum);
                request.setVoiceUrl("");
                // Each pick becomes a SongMos of edition, id, song name and volume, in the order
                // the songs were picked.
                for (int i = 0; i < collectionSongList.size(); i++) {
                    request.getSongMos().add(new RequestTeacherSendExer.SongMos(collectionSongList.get(i).getEdition(), collectionSongList.get(i).getId(), collectionSongList.get(i).getSong(), collectionSongList.get(i).getVolume()));
                }

                HttpRequestUtil.mRequestInterface.teacherSendExer(request).enqueue(new BaseCallback() {
                    @Override
                    public void responseInfo(boolean isError, String urlStr, String con) {
                        dismissLoadingDialog();
                        if (!isError) {
                            // The success screen gets the same ids and dayNum, and this activity
                            // is finished so back does not return to the form.
                            FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), TeacherSendExerSuccessFragment.newInstance(classId, studentId, studentName,dayNum));
                            getHostActivity().finish();
                        } else {
                            ToastUtils.showToast(con);
                        }
                    }
                });


            } else {

                // Uploads only the last file in the list, the latest take.
                FileManager.getInstance().uploadFile(manager.getWavFileList().get(manager.getWavFileList().size() - 1), "", new FileUploadListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(int percentage) {

                    }

                    @Override
                    public void onFinish(String url) {

                        // Cycles the loading dialog between the upload and the assignment request,
                        // so one spinner stays up across both calls.
                        dismissLoadingDialog();
                        showLoadingDialog();
                        RequestTeacherSendExer request = new RequestTeacherSendExer();
                        request.setClassId(classId);
                        request.setStudentId(studentId);
                        request.setDays(dayNum);
                        request.setVoiceUrl(url);
                        for (int i = 0; i < collectionSongList.size(); i++) {
                            request.getSongMos().add(new RequestTeacherSendExer.SongMos(collectionSongList.get(i).getEdition(), collectionSongList.get(i).getId(), collectionSongList.get(i).getSong(), collectionSongList.get(i).getVolume()));
                        }

                        HttpRequestUtil.mRequestInterface.teacherSendExer(request).enqueue(new BaseCallback() {
                            @Override
                            public void responseInfo(boolean isError, String urlStr, String con) {
                                dismissLoadingDialog();
                                if (!isError) {
                                    FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), TeacherSendExerSuccessFragment.newInstance(classId, studentId, studentName,dayNum));
                                    getHostActivity().finish();
                                } else {
                                    ToastUtils.showToast(con);
                                }
                            }
                        });


                    }

                    @Override
                    public void onFail(String fail) {
                        dismissLoadingDialog();
                        ToastUtils.showToast(fail);
                    }
                });
            }


        });

        // Drops the latest take and returns the dialog to its "点击开始录音" state, so the next tap on
        // the centre records again.
        ctv_dialog_teacher_send_exer_audio_record_restart.setOnClickListener(v -> {
            manager.stopPlayRecord();
            manager.getWavFileList().remove(manager.getWavFileList().size() - 1);

            ctv_dialog_teacher_send_exer_audio_record_restart.setVisibility(View.GONE);
            tv_dialog_teacher_send_exer_audio_record_count.setText("0s");
            tv_dialog_teacher_send_exer_audio_record.setText("点击开始录音");

            lt_dialog_teacher_send_exer_audio_record.setVisibility(View.INVISIBLE);
            cpb_dialog_teacher_exer_audio_record.setProgress(0);
        });
        // The centre area has three modes. While recording, a tap stops and offers playback. When
        // the label reads "点击播放", a tap plays the latest take. Otherwise the microphone permission
        // is requested, then the countdown and the recording start.
        rl_dialog_teacher_send_exer_audio_record.setOnClickListener(v -> {
            if (manager.isRecord) {
                manager.stopRecord();
                // Stop mirrors the timer's onFinish, except it is the user who ends the take
                // early.
                timer.cancel();
                cpb_dialog_teacher_exer_audio_record.setProgress(1000);
                lt_dialog_teacher_send_exer_audio_record.setVisibility(View.VISIBLE);
                tv_dialog_teacher_send_exer_audio_record.setText("点击播放");
                ctv_dialog_teacher_send_exer_audio_record_restart.setVisibility(View.VISIBLE);
            } else {
                if (tv_dialog_teacher_send_exer_audio_record.getText().toString().equals("点击播放")) {
                    lt_dialog_teacher_send_exer_audio_record.playAnimation();
                    // The completion callback parks the animation on frame 1, the same rest pose
                    // used by cancel and send.
                    manager.playRecord(manager.getWavFileList().size()-1, mediaPlayer -> {
                        lt_dialog_teacher_send_exer_audio_record.setFrame(1);
                        lt_dialog_teacher_send_exer_audio_record.pauseAnimation();
                    });
                } else {
                    XXPermissions.with(getHostActivity()).permission(Manifest.permission.RECORD_AUDIO).request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            // The countdown starts before recording, so a take can never outlast
                            // maxTime.
                            startTimeCount();
                            manager.startRecord();
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                            // When quick is true the permission was denied for good, so the system
                            // settings page is opened instead of asking again.
                            if (quick) {
                                toast("被永久拒绝授权，请手动授予权限");
                                //如果是被永久拒绝就跳转到应用权限系统设置页面
                                XXPermissions.gotoPermissionSettings(getHostActivity());
                            } else {
                                toast("获取权限失败");
                            }
                        }
                    });
                }
            }

        });

//        设置宽高，使dialog尽可能占满屏幕
        Window window = recordDialog.getWindow();
        // Stretches the dialog window to full width and height, with its content centred.
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        recordDialog.show();
    }

    /**
     * Longest take, in ms; when it runs out the timer's onFinish stops the recording on its own.
     */
    private long maxTime = 60*1000;
    /**
     * Starts a new 60 s countdown ticking every 100 ms, replacing any earlier one. The progress
     * bar uses a 0–1000 scale.
     */
    final void startTimeCount() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new CountDownTimer(maxTime, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Remaining share in thousandths. Example: 45,000 ms left gives 45,000 × 1000 /
                // 60,000 = 750, so progress is set to 1000 − 750 = 250.
                int percent = (int) ((millisUntilFinished * 1000) / maxTime);
                tv_dialog_teacher_send_exer_audio_record.setText("录音中...\n点击可停止");
                cpb_dialog_teacher_exer_audio_record.setProgress(1000-percent);
                if (null != tv_dialog_teacher_send_exer_audio_record_count) {
                    tv_dialog_teacher_send_exer_audio_record_count.setText(format(millisUntilFinished));
                }
            }

            @Override
            public void onFinish() {
                // Same end state as a manual stop; the counter is pinned to "60s" because no tick
                // comes at zero.
                manager.stopRecord();
                cpb_dialog_teacher_exer_audio_record.setProgress(1000);
                lt_dialog_teacher_send_exer_audio_record.setVisibility(View.VISIBLE);
                tv_dialog_teacher_send_exer_audio_record.setText("点击播放");
                ctv_dialog_teacher_send_exer_audio_record_restart.setVisibility(View.VISIBLE);
                if (null != tv_dialog_teacher_send_exer_audio_record_count) {
                    tv_dialog_teacher_send_exer_audio_record_count.setText("60s");
                }
            }
        };
        timer.start();
    }

    //    将剩余毫秒数换算为已录制的秒数
    public static String format(long mss) {
        long seconds = 60 - mss % (60 * 1000) / 1000;
        return seconds + "s";

    }

    /**
     * Builds the dialog once, but looks up its views and sets a fresh MyCollectionAdapter on every
     * show, so the grouping always reflects the current picks.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void showCollectionDialog() {
        if (collectionDialog == null) {
            collectionDialog = new Dialog(getHostActivity(), R.style.animateDialog);
            ViewGroup rootView = (ViewGroup) LayoutInflater.from(getHostActivity()).inflate(R.layout.dialog_teacher_send_exer_collection, null);
            collectionDialog.setContentView(rootView);
        }
        tv_dialog_teacher_send_exer_collection = collectionDialog.findViewById(R.id.tv_dialog_teacher_send_exer_collection);
        TextView tv_dialog_teacher_send_exer_collection_close = collectionDialog.findViewById(R.id.tv_dialog_teacher_send_exer_collection_close);
        rv_dialog_teacher_send_exer_collection = collectionDialog.findViewById(R.id.rv_dialog_teacher_send_exer_collection);
        ColorTextView ctv_dialog_teacher_send_exer_collection = collectionDialog.findViewById(R.id.ctv_dialog_teacher_send_exer_collection);

        tv_dialog_teacher_send_exer_collection.setText("已选曲目(" + collectionSongList.size() + ")");
        tv_dialog_teacher_send_exer_collection_close.setOnClickListener(v -> collectionDialog.dismiss());
        // The dialog's own confirm button reuses the fragment's record button, including its check
        // that at least one song is picked.
        ctv_dialog_teacher_send_exer_collection.setOnClickListener(v -> ctv_fragment_teacher_send_exer_collection.performClick());

        rv_dialog_teacher_send_exer_collection.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_dialog_teacher_send_exer_collection.setAdapter(new MyCollectionAdapter());

//        设置宽高，使dialog尽可能占满屏幕
        Window window = collectionDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        collectionDialog.show();
    }

    /**
     * Groups the picks by an "edition-volume" key; each row shows one group with its songs, and
     * tapping a song offers to remove it.
     */
    private class MyCollectionAdapter extends RecyclerView.Adapter {

        private ArrayList<String> editionList = new ArrayList<>();

        @RequiresApi(api = Build.VERSION_CODES.N)
        MyCollectionAdapter() {
            for (int i = 0; i < collectionSongList.size(); i++) {
                // The key joins edition and volume with "-", and the binder splits it back on "-",
                // so neither key may contain "-". Duplicate keys are skipped, giving one row per
                // pair.
                if (!editionList.contains(collectionSongList.get(i).getEdition() + "-" + collectionSongList.get(i).getVolume())) {
                    editionList.add(collectionSongList.get(i).getEdition() + "-" + collectionSongList.get(i).getVolume());
                }
            }
            // Plain string order: the rows sort by edition key first, then by volume key.
            editionList.sort(String::compareTo);

        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_dialog_teacher_send_exer_collection, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((ViewHolder) holder).tv_item_dialog_teacher_send_exer_collection_edition.setText("·" + SongEditionEnum.getMapValueByKey(editionList.get(position).split("-")[0]));
            ((ViewHolder) holder).tv_item_dialog_teacher_send_exer_collection_volume.setText(SongVolumeEnum.getMapValueByKey(editionList.get(position).split("-")[1]));
            // Collects the picks whose edition and volume equal this row's two key parts.
            ArrayList<ResultBoosSongsModel> list = new ArrayList<>();
            for (int i = 0; i < collectionSongList.size(); i++) {
                if (collectionSongList.get(i).getEdition().equals(editionList.get(position).split("-")[0]) &&
                        collectionSongList.get(i).getVolume().equals(editionList.get(position).split("-")[1])) {
                    list.add(collectionSongList.get(i));
                }

            }
            ((ViewHolder) holder).tv_item_dialog_teacher_send_exer_collection_num.setText("已选曲目(" + list.size() + "）");
            ((ViewHolder) holder).ll_item_dialog_teacher_send_exer_collection.removeAllViews();
            for (int i = 0; i < list.size(); i++) {
                View rowView = LayoutInflater.from(getContext()).inflate(R.layout.item_item_dialog_teacher_send_exer_collection, ((ViewHolder) holder).ll_item_dialog_teacher_send_exer_collection, false);
                TextView tv_item_item_dialog_teacher_send_exer_collection_name = rowView.findViewById(R.id.tv_item_item_dialog_teacher_send_exer_collection_name);
                tv_item_item_dialog_teacher_send_exer_collection_name.setText(list.get(i).getSong());
                tv_item_item_dialog_teacher_send_exer_collection_name.setTag(R.id.tv_item_item_dialog_teacher_send_exer_collection_name, i);
                tv_item_item_dialog_teacher_send_exer_collection_name.setOnClickListener(v -> {
                    // The tag is the index into this row's list, not into collectionSongList, so
                    // removal matches on id.
                    int pos = (int) v.getTag(R.id.tv_item_item_dialog_teacher_send_exer_collection_name);
                    showTeacherCommonConfirDialog(v12 -> {
                        for (int i1 = 0; i1 < collectionSongList.size(); i1++) {
                            if (collectionSongList.get(i1).getId().equals(list.get(pos).getId())) {
                                collectionSongList.remove(i1);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    // A new adapter regroups the picks, so a group left empty
                                    // vanishes from the dialog.
                                    rv_dialog_teacher_send_exer_collection.setAdapter(new MyCollectionAdapter());
                                } else {
                                    toast("设备系统版本过低，该功能无法正常使用");
                                }
                                tv_fragment_teacher_send_exer_collection.setText("已选曲目(" + collectionSongList.size() + ")");
                                tv_dialog_teacher_send_exer_collection.setText("已选曲目(" + collectionSongList.size() + ")");
                                // Refreshes the song list so the removed song shows the add icon
                                // again.
                                songAdapter.notifyDataSetChanged();

                                break;
                            }
                        }
                    }, null, null, "是否移除选择" + list.get(pos).getSong() + "？", "", "移除", "取消", true);
                });
                ((ViewHolder) holder).ll_item_dialog_teacher_send_exer_collection.addView(rowView);
            }
        }

        @Override
        public int getItemCount() {
            return editionList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ColorRelativeLayout crl_item_dialog_teacher_send_exer_collection;
            LinearLayout ll_item_dialog_teacher_send_exer_collection;
            TextView tv_item_dialog_teacher_send_exer_collection_edition;
            TextView tv_item_dialog_teacher_send_exer_collection_volume;
            TextView tv_item_dialog_teacher_send_exer_collection_num;


            private ViewHolder(@NonNull View itemView) {
                super(itemView);
                crl_item_dialog_teacher_send_exer_collection = itemView.findViewById(R.id.crl_item_dialog_teacher_send_exer_collection);
                ll_item_dialog_teacher_send_exer_collection = itemView.findViewById(R.id.ll_item_dialog_teacher_send_exer_collection);
                tv_item_dialog_teacher_send_exer_collection_edition = itemView.findViewById(R.id.tv_item_dialog_teacher_send_exer_collection_edition);
                tv_item_dialog_teacher_send_exer_collection_volume = itemView.findViewById(R.id.tv_item_dialog_teacher_send_exer_collection_volume);
                tv_item_dialog_teacher_send_exer_collection_num = itemView.findViewById(R.id.tv_item_dialog_teacher_send_exer_collection_num);
            }
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.N)
    private void showSelectDayDialog() {
        if (selectDayDialog == null) {
            selectDayDialog = new Dialog(getHostActivity(), R.style.animateDialog);
            ViewGroup rootView = (ViewGroup) LayoutInflater.from(getHostActivity()).inflate(R.layout.dialog_teacher_send_exer_select_day, null);
            selectDayDialog.setContentView(rootView);
        }

        RadioGroup radioGroup = selectDayDialog.findViewById(R.id.rg_dialog_teacher_send_exer_select_day);
        TextView tv_dialog_teacher_send_exer_select_day_notice = selectDayDialog.findViewById(R.id.tv_dialog_teacher_send_exer_select_day_notice);

        ColorTextView btn_dialog_teacher_send_exer_select_day_exit = selectDayDialog.findViewById(R.id.btn_dialog_teacher_send_exer_select_day_exit);
        ColorTextView btn_dialog_teacher_send_exer_select_day_enter = selectDayDialog.findViewById(R.id.btn_dialog_teacher_send_exer_select_day_enter);

        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Only the 3-day button sets dayNum to 3 with the 1-song hint; any other checked id
            // gives 7 days and the 3-song hint.
            switch (checkedId) {
                case R.id.rb_dialog_teacher_send_exer_select_day_3:
                    tv_dialog_teacher_send_exer_select_day_notice.setText("小贴士：仅能选择1首曲子哦~");
                    dayNum = 3;
                    break;
                default:
                    tv_dialog_teacher_send_exer_select_day_notice.setText("小贴士：仅能选择3首曲子哦~");
                    dayNum = 7;
                    break;
            }
        });

        btn_dialog_teacher_send_exer_select_day_exit.setOnClickListener(v -> {
            getHostActivity().finish();
        });
        btn_dialog_teacher_send_exer_select_day_enter.setOnClickListener(v -> {
            selectDayDialog.dismiss();
        });

        selectDayDialog.setCancelable(false);
        selectDayDialog.setCanceledOnTouchOutside(false);

//        设置宽高，使dialog尽可能占满屏幕
        Window window = selectDayDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        selectDayDialog.show();
    }


}
