/*
 * Shows the songs of one textbook edition to a teacher, one volume at a time, and passes a chosen
 * song on to a whole-song screen. newInstance packs the inputs into the arguments and getParam
 * reads them back. initView then builds one tab per volume, wires the pull-to-refresh and
 * load-more gestures, and requests the first page. The tab clicks, the gestures and the adapter
 * all share pageNum, selectVolume and songList, which loadSongs updates as pages arrive. Tapping a
 * row fetches the song's zip folder, opens the next screen with that folder plus the class, lesson
 * and student ids, and closes this one.
 */
package ltd.hyct.examaia.fragment.teacher.backclass;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.enums.SongEditionEnum;
import ltd.hyct.examaia.enums.SongVolumeEnum;
import ltd.hyct.examaia.file.FileDownloanListener;
import ltd.hyct.examaia.file.ZipFileManager;
import ltd.hyct.examaia.moudle.event.TeacherBackClassWholeSongEvent;
import ltd.hyct.examaia.moudle.result.ResultBoosSongsModel;
import ltd.hyct.examaia.moudle.result.student.ResultStudentBookTypeBean;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GlideApp;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.ToastUtils;
import ltd.hyct.examaia.weiget.ColorLinearLayout;
import ltd.ityll.pianopre_school_education.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherBackClassCreateBookSongFragment extends BaseFragment {
    private ImageView iv_fragment_teacher_back_class_create_book_song_back;
    private TextView tv_fragment_teacher_back_class_create_book_song_edition_name;
    private LinearLayout ll_fragment_teacher_back_class_create_book_song_volume_list;
    private TextView tv_fragment_teacher_back_class_create_book_song_song_count;
    private SmartRefreshLayout srl_fragment_teacher_back_class_create_book_song;
    private RecyclerView rv_fragment_teacher_back_class_create_book_song;
    private ImageView iv_fragment_teacher_back_class_create_book_song;

    /**
     * studentId, classId and classHourId are forwarded to the whole-song screen when a song is
     * opened.
     */
    String studentId;//学生id
    String studentName;//学生名
    String studentImg;//学生头像

    String classId;//班级id
    String classHourId;//课时id

    private String edition;//版本
    /**
     * One entry per volume tab; its order decides the tab order and which volume is selected
     * first.
     */
    private ArrayList<ResultStudentBookTypeBean.ListBean> bookVolumeList;//卷册数组
    private String editionImg;//图片资源

    /**
     * Holds every page loaded so far for the current volume; it is cleared whenever a page-1 reply
     * arrives, and the adapter reads it directly.
     */
    ArrayList<ResultBoosSongsModel> songList= new ArrayList<>();
    private MySongAdapter songAdapter;

    /**
     * Tabs in the same order as bookVolumeList; the array stays empty until initView sizes it.
     */
    private TextView[] volumeText = {};
    /**
     * Key of the volume whose songs are shown; it is sent as the "volume" request parameter and
     * matched against tab text for highlighting.
     */
    private String selectVolume =SongVolumeEnum.VOLUME_ONE.getKey();

    /**
     * Last page requested, counting from 1; pageSize is also used by the load-more check to tell
     * whether every page so far came back full.
     */
    private int pageNum = 1;
    private int pageSize = 10;

    /**
     * Packs all inputs into the arguments bundle so they come back when the fragment is recreated;
     * the volume list is stored as a Serializable.
     */
    public static TeacherBackClassCreateBookSongFragment newInstance(String classId, String classHourId,
                                                                     String studentId, String studentName, String studentImg,
                                                                     String edition, String editionImg,
                                                                     ArrayList<ResultStudentBookTypeBean.ListBean> bookVolumeList) {
        Bundle bundle = new Bundle();
        bundle.putString("studentId", studentId);
        bundle.putString("studentName", studentName);
        bundle.putString("studentImg", studentImg);
        bundle.putString("classId", classId);
        bundle.putString("classHourId", classHourId);
        bundle.putString("edition", edition);
        bundle.putString("editionImg", editionImg);
        bundle.putSerializable("bookVolumeList", bookVolumeList);
        TeacherBackClassCreateBookSongFragment fragment = new TeacherBackClassCreateBookSongFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Must run before initView, which reads edition, editionImg and bookVolumeList; the cast back
     * to the list type is unchecked.
     */
    private void getParam() {
        this.studentId = getArguments().getString("studentId");
        this.studentName = getArguments().getString("studentName");
        this.studentImg = getArguments().getString("studentImg");

        this.classId = getArguments().getString("classId");
        this.classHourId = getArguments().getString("classHourId");

        this.edition = getArguments().getString("edition");
        this.editionImg = getArguments().getString("editionImg");
        this.bookVolumeList = (ArrayList<ResultStudentBookTypeBean.ListBean>) getArguments().getSerializable("bookVolumeList");
    }

    /**
     * Closes the host activity as soon as a TeacherBackClassWholeSongEvent is delivered to this
     * subscriber, on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainThreadEvent(TeacherBackClassWholeSongEvent event) {
        getHostActivity().finish();
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_teacher_back_class_create_book_song;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: views must be found and arguments read before initView uses either.
        findView();
        getParam();
        initView();
    }

    private void findView() {
        iv_fragment_teacher_back_class_create_book_song_back = findViewById(R.id.iv_fragment_teacher_back_class_create_book_song_back);
        tv_fragment_teacher_back_class_create_book_song_edition_name = findViewById(R.id.tv_fragment_teacher_back_class_create_book_song_edition_name);
        ll_fragment_teacher_back_class_create_book_song_volume_list = findViewById(R.id.ll_fragment_teacher_back_class_create_book_song_volume_list);
        tv_fragment_teacher_back_class_create_book_song_song_count = findViewById(R.id.tv_fragment_teacher_back_class_create_book_song_song_count);
        srl_fragment_teacher_back_class_create_book_song = findViewById(R.id.srl_fragment_teacher_back_class_create_book_song);
        rv_fragment_teacher_back_class_create_book_song = findViewById(R.id.rv_fragment_teacher_back_class_create_book_song);
        iv_fragment_teacher_back_class_create_book_song = findViewById(R.id.iv_fragment_teacher_back_class_create_book_song);
    }

    private void initView() {
        iv_fragment_teacher_back_class_create_book_song_back.setOnClickListener(view ->
                getHostActivity().finish());

        // Shows the display name for the edition key rather than the key itself.
        tv_fragment_teacher_back_class_create_book_song_edition_name.setText(SongEditionEnum.getMapValueByKey(edition));

        GlideApp.with(getContext())
                .load(editionImg)
                .into(iv_fragment_teacher_back_class_create_book_song);

        songAdapter = new MySongAdapter();
        rv_fragment_teacher_back_class_create_book_song.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_fragment_teacher_back_class_create_book_song.setAdapter(songAdapter);

        ll_fragment_teacher_back_class_create_book_song_volume_list.removeAllViews();

        // One inflated text view per volume, labelled with that volume's display name.
        volumeText = new TextView[bookVolumeList.size()];
        for (int i = 0; i < bookVolumeList.size(); i++) {
            volumeText[i] = (TextView) LayoutInflater.from(getContext())
                    .inflate(R.layout.item_fragment_teacher_send_exer_volume,
                            (LinearLayout) findViewById(R.id.ll_fragment_teacher_back_class_create_book_song), false);
            volumeText[i].setText(SongVolumeEnum.getMapValueByKey(bookVolumeList.get(i).getVolume()));
            ll_fragment_teacher_back_class_create_book_song_volume_list.addView(volumeText[i]);
            // The loop index is not effectively final, so the lambda cannot use it directly; the
            // index is stored as a tag keyed by the volume list's id and read back on click.
            volumeText[i].setTag(R.id.ll_fragment_teacher_back_class_create_book_song_volume_list, i);
            volumeText[i].setOnClickListener(view -> {
                int position = (int) view.getTag(R.id.ll_fragment_teacher_back_class_create_book_song_volume_list);
                selectVolume = bookVolumeList.get(position).getVolume();
                resetVolumeBg();

                // Switching volume restarts paging at page 1, so the reply replaces the old
                // volume's songs instead of being appended to them.
                pageNum = 1;
                loadSongs();
            });
        }
        // Defaults to the first volume; with an empty list no tabs exist and the VOLUME_ONE key is
        // requested instead.
        if (bookVolumeList.size() > 0) {
            selectVolume = bookVolumeList.get(0).getVolume();
        } else {
            selectVolume = SongVolumeEnum.VOLUME_ONE.getKey();
        }
        resetVolumeBg();

        srl_fragment_teacher_back_class_create_book_song.setOnRefreshListener(refreshLayout -> {
            pageNum = 1;
            loadSongs();
        });
        srl_fragment_teacher_back_class_create_book_song.setOnLoadMoreListener(refreshLayout -> {
            // More songs are requested only when every page so far came back full. For example, at
            // pageNum 1 with 10 songs, 10 % 10 == 0 and 10 / 10 == 1, so page 2 is requested; with
            // 7 songs, or with 0 songs (0 / 10 is 0, not 1), the gesture is simply ended.
            if (songList.size() % pageSize == 0 && songList.size() / pageSize == pageNum) {
                pageNum++;
                loadSongs();
            } else {
                srl_fragment_teacher_back_class_create_book_song.finishLoadMore();
            }
        });

        loadSongs();
    }

    /**
     * Highlights any tab whose text equals the display name of selectVolume and resets every other
     * tab to the plain style, so the match is by text rather than by index.
     */
    private void resetVolumeBg() {
        for (int i = 0; i < volumeText.length; i++) {
            if (SongVolumeEnum.getMapValueByKey(selectVolume).equals(volumeText[i].getText().toString())) {
                volumeText[i].setBackgroundResource(R.drawable.bg_item_teacher_send_exer_volume_selected);
                volumeText[i].setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                volumeText[i].setBackgroundResource(R.drawable.bg_item_teacher_send_exer_volume);
                volumeText[i].setTextColor(Color.parseColor("#2C1C01"));
            }
        }

    }

    /**
     * 加载所选版本、卷册的曲目
     */
    private void loadSongs() {
        // Every parameter goes out as a string, so the page numbers are converted by
        // concatenation.
        Map<String, String> params = new HashMap<>();
        params.put("pageNum", pageNum + "");
        params.put("pageSize", pageSize + "");
        params.put("edition", edition);
        params.put("volume", selectVolume);
        HttpRequestUtil.mRequestInterface.bookSearchSong(params).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String responseString) {
                dismissLoadingDialog();
                if (!isError) {
                    // A page-1 reply replaces the list; later pages append to it.
                    if (pageNum == 1) {
                        songList.clear();
                    }

                    try {
                        // Shows the server's "total" field, which counts the whole volume rather
                        // than the songs loaded so far; optInt yields 0 when the field is absent.
                        tv_fragment_teacher_back_class_create_book_song_song_count.setText("-共" + new JSONObject(responseString).optInt("total") + "首-");
                        if (!TextUtils.isEmpty(responseString)) {
                            // The "items" array is turned back into text and parsed by Gson into a
                            // model array, which is appended in server order.
                            ResultBoosSongsModel[] resultBoosSongsModels = GsonUtil.getInstance().getGson().fromJson(new JSONObject(responseString).optJSONArray("items").toString(), ResultBoosSongsModel[].class);
                            Collections.addAll(songList, resultBoosSongsModels);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // The finally block runs even when JSON parsing fails, so visibility and
                        // the adapter still reflect whatever songList holds; with no songs the
                        // whole refresh layout is hidden.
                        if (songList.size() > 0) {
                            srl_fragment_teacher_back_class_create_book_song.setVisibility(View.VISIBLE);
                        } else {

                            srl_fragment_teacher_back_class_create_book_song.setVisibility(View.GONE);
                        }
                        songAdapter.notifyDataSetChanged();
                    }
                } else {
                    ToastUtils.showToast(responseString);
                    // Undoes the step made by load-more, so the next gesture asks for the same
                    // page again; page 1 stays at 1.
                    if (pageNum > 1) {
                        pageNum--;
                    }

                    if (songList.size() > 0) {
                        srl_fragment_teacher_back_class_create_book_song.setVisibility(View.VISIBLE);
                    } else {

                        srl_fragment_teacher_back_class_create_book_song.setVisibility(View.GONE);
                    }
                    songAdapter.notifyDataSetChanged();
                }
                // Both are ended because this one callback serves refresh, load-more, tab switches
                // and the first load.
                srl_fragment_teacher_back_class_create_book_song.finishRefresh();
                srl_fragment_teacher_back_class_create_book_song.finishLoadMore();
            }
        });
    }

    /**
     * Reads songList live, so the notifyDataSetChanged call in loadSongs is enough to update it
     * after the list changes.
     */
    class MySongAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_fragment_teacher_send_exer_song, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolder myHolder = (ViewHolder) holder;
            myHolder.tv_item_fragment_teacher_send_exer_song_name.setText(songList.get(position).getSong());
            // Clears any compound drawables on the name view so the song name shows alone.
            myHolder.tv_item_fragment_teacher_send_exer_song_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            myHolder.cll_item_fragment_teacher_send_exer_song.setOnClickListener(view -> {
                // Only the first whole-song URL is used; a song with none shows a retry message
                // and nothing is fetched.
                if (songList.get(position).getWholeSongUrls().size() <= 0) {
                    toast("资源异常，请重试");
                    return;
                }
                final ResultBoosSongsModel songItem = songList.get(position);
                // ZipFileManager receives this fragment together with the URL, and onFinish
                // receives a directory path for that song's content.
                ZipFileManager.getInstance().getZipDir(songList.get(position).getWholeSongUrls().get(0).getUrl(),
                        TeacherBackClassCreateBookSongFragment.this, new FileDownloanListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onFinish(String dirPath) {
                                // Opens the whole-song screen in a new activity with the folder
                                // path and the song's own edition, volume, id and name. It then
                                // finishes this screen so that going back does not return here.
                                FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(),
                                        TeacherBackClassWholeSongFragment.newInstance(dirPath,classId, classHourId,
                                                songItem.getEdition(), songItem.getVolume(),
                                                songItem.getId(), songItem.getSong(),
                                                studentId));
                                getHostActivity().finish();
                            }

                            @Override
                            public void onFail(String message) {
                                toast(message);
                            }

                            @Override
                            public void onProgress(int progress) {

                            }
                        });
            });

            // The margin is set in both branches because holders are recycled; the last row gets
            // dp_100 of bottom space and every other row gets dp_4.
            if (position == songList.size() - 1) {
                ((RecyclerView.LayoutParams) (
                        (RecyclerView.LayoutParams) myHolder.cll_item_fragment_teacher_send_exer_song.getLayoutParams())).bottomMargin = (int) getResources().getDimension(R.dimen.dp_100);
            } else {
                ((RecyclerView.LayoutParams) (
                        (RecyclerView.LayoutParams) myHolder.cll_item_fragment_teacher_send_exer_song.getLayoutParams())).bottomMargin = (int) getResources().getDimension(R.dimen.dp_4);
            }
        }

        @Override
        public int getItemCount() {
            // The row count always follows the current size of songList.
            return songList.size();
        }

        /**
         * Holds the clickable row container and the song-name text for one row.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ColorLinearLayout cll_item_fragment_teacher_send_exer_song;
            TextView tv_item_fragment_teacher_send_exer_song_name;

            private ViewHolder(View view) {
                super(view);
                cll_item_fragment_teacher_send_exer_song = view.findViewById(R.id.cll_item_fragment_teacher_send_exer_song);
                tv_item_fragment_teacher_send_exer_song_name = view.findViewById(R.id.tv_item_fragment_teacher_send_exer_song_name);
            }
        }
    }
}
