/*
 * Runs a song search for a class-hour: the teacher types a song name, results arrive page by page
 * from a server request, and tapping a song downloads its first whole-song zip and opens
 * TeacherBackClassWholeSongFragment in a new activity. newInstance stores the student, class and
 * class-hour ids as arguments. onViewCreated binds the views, reads those arguments and wires the
 * listeners. Searching, pull-to-refresh and load-more all go through loadSongs, which shares
 * pageNum and songList with the adapter and with the load-more check. Picking a song, pressing
 * cancel or receiving a TeacherBackClassWholeSongEvent finishes the host activity.
 */
package ltd.hyct.examaia.fragment.teacher.backclass;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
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
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.ToastUtils;
import ltd.hyct.examaia.weiget.ColorRelativeLayout;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.ityll.pianopre_school_education.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherBackClassCreateBookSongSearchFragment extends BaseFragment {


    /**
     * 初始化
     */
    public static TeacherBackClassCreateBookSongSearchFragment newInstance(String classId,String classHourId,String studentId, String studentName, String studentImg) {
        // These keys must match the ones getParam reads back. classId and classHourId come first
        // in the parameter list but are stored last, so callers must pass arguments in the
        // parameter order, not the bundle order.
        Bundle bundle = new Bundle();
        bundle.putString("studentId", studentId);
        bundle.putString("studentName", studentName);
        bundle.putString("studentImg", studentImg);
        bundle.putString("classId", classId);
        bundle.putString("classHourId", classHourId);
        TeacherBackClassCreateBookSongSearchFragment teacherBackClassVerifyFragment = new TeacherBackClassCreateBookSongSearchFragment();
        teacherBackClassVerifyFragment.setArguments(bundle);
        return teacherBackClassVerifyFragment;
    }

    /**
     * 学生id
     */
    String studentId;
    /**
     * 班级id
     */
    String classId;
    /**
     * 课时id
     */
    String classHourId;
    /**
     * 头像
     */
    private String studentImg;


    /**
     * * 名称
     */
    private String studentName;


    /* * 获取参数
     *
     */
    private void getParam() {
        // getArguments() is used without a null check, so the fragment must be built through
        // newInstance or given an equivalent bundle before onViewCreated runs. The student name
        // and image are read here but not used again in this class.
        studentId = getArguments().getString("studentId");
        studentName = getArguments().getString("studentName");
        studentImg = getArguments().getString("studentImg");
        classId = getArguments().getString("classId");
        classHourId = getArguments().getString("classHourId");

    }

    /**
     * Runs on the main thread because it finishes the host activity. Any
     * TeacherBackClassWholeSongEvent closes this search screen, whatever the event carries.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainThreadEvent(TeacherBackClassWholeSongEvent event) {
        getHostActivity().finish();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //活动初始化方法
        findView();
        getParam();
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the keyboard that initView opened with showInput when the screen first appeared.
        closeSoftInput();
    }

    private EditText et_fragment_teacher_back_class_create_book_song_search;//搜索框
    private ImageView iv_fragment_teacher_back_class_create_book_song_search_clear;//清空按钮
    private ColorTextView ctv_fragment_teacher_back_class_create_book_song_search_cancel;//取消
    private RecyclerView rv_fragment_teacher_back_class_create_book_song_search;//内容列表
    private SmartRefreshLayout srl_fragment_teacher_back_class_create_book_song_search;

    private void findView() {
        et_fragment_teacher_back_class_create_book_song_search = findViewById(R.id.et_fragment_teacher_back_class_create_book_song_search);
        iv_fragment_teacher_back_class_create_book_song_search_clear = findViewById(R.id.iv_fragment_teacher_back_class_create_book_song_search_clear);
        ctv_fragment_teacher_back_class_create_book_song_search_cancel = findViewById(R.id.ctv_fragment_teacher_back_class_create_book_song_search_cancel);
        rv_fragment_teacher_back_class_create_book_song_search = findViewById(R.id.rv_fragment_teacher_back_class_create_book_song_search);
        srl_fragment_teacher_back_class_create_book_song_search = findViewById(R.id.srl_fragment_teacher_back_class_create_book_song_search);
    }

    private MySongAdapter songAdapter;

    /**
     * Page numbers start at 1. Search and refresh reset pageNum to 1. loadSongs clears songList
     * only when pageNum is 1, so later pages append. pageSize is also the unit the load-more check
     * divides by.
     */
    private int pageNum = 1;
    private int pageSize = 10;

    private void initView() {
        ctv_fragment_teacher_back_class_create_book_song_search_cancel.setOnClickListener(v -> getHostActivity().finish());
        iv_fragment_teacher_back_class_create_book_song_search_clear.setOnClickListener(v -> {
            // setText("") runs the watcher below, which sets the button to GONE. The next line
            // then leaves it INVISIBLE, so it keeps its space in the layout.
            et_fragment_teacher_back_class_create_book_song_search.setText("");
            iv_fragment_teacher_back_class_create_book_song_search_clear.setVisibility(View.INVISIBLE);
        });
        rv_fragment_teacher_back_class_create_book_song_search.setLayoutManager(new LinearLayoutManager(getContext()));
        songAdapter = new MySongAdapter();
        rv_fragment_teacher_back_class_create_book_song_search.setAdapter(songAdapter);
        et_fragment_teacher_back_class_create_book_song_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while the box holds at least one character.
                if (s != null && s.toString().length() > 0) {
                    iv_fragment_teacher_back_class_create_book_song_search_clear.setVisibility(View.VISIBLE);
                } else {
                    iv_fragment_teacher_back_class_create_book_song_search_clear.setVisibility(View.GONE);
                }
            }
        });
        et_fragment_teacher_back_class_create_book_song_search.setOnEditorActionListener((textView, i, keyEvent) -> {
            // Matches either the keyboard's search action or a hardware Enter key. keyEvent is
            // null for keyboard actions, hence the null check. An empty box still sends a request,
            // with song set to "".
            if (i == EditorInfo.IME_ACTION_SEARCH || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                pageNum = 1;
                loadSongs();
                return true;
            }
            return false;
        });
        srl_fragment_teacher_back_class_create_book_song_search.setOnRefreshListener(refreshLayout -> {
            pageNum = 1;
            loadSongs();
        });
        srl_fragment_teacher_back_class_create_book_song_search.setOnLoadMoreListener(refreshLayout -> {
            // 仅当已加载的条数正好填满当前所有页时才加载下一页
            if (songList.size() % pageSize != 0 || songList.size() / pageSize != pageNum) {
                srl_fragment_teacher_back_class_create_book_song_search.finishLoadMore();
                return;
            }
            pageNum++;
            loadSongs();
        });
        et_fragment_teacher_back_class_create_book_song_search.requestFocus();
        showInput(et_fragment_teacher_back_class_create_book_song_search);
    }

    /**
     * Shared by loadSongs, which fills it; the adapter, which reads it by position; and the
     * load-more check, which counts it.
     */
    ArrayList<ResultBoosSongsModel> songList = new ArrayList<>();

    /**
     * The song text is read from the box on every call, so a load-more uses whatever the box holds
     * at that moment, not the text of the first search.
     */
    private void loadSongs() {
        Map<String, String> params = new HashMap<>();
        params.put("pageNum", pageNum + "");
        params.put("pageSize", pageSize + "");
        params.put("song", et_fragment_teacher_back_class_create_book_song_search.getText().toString());
        HttpRequestUtil.mRequestInterface.bookSearchSong(params).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String info) {
                dismissLoadingDialog();
                if (isError) {
                    ToastUtils.showToast(info);
                    // Rolls back the page that failed so the load-more check still passes and the
                    // same page is asked for again. For example, if page 3 fails with 20 songs
                    // loaded, pageNum goes back to 2 and 20 / 10 == 2.
                    if (pageNum > 1) {
                        pageNum--;
                    }
                    // With no songs the whole refresh layout is hidden, so an empty result shows
                    // no list at all.
                    if (songList.size() <= 0) {
                        srl_fragment_teacher_back_class_create_book_song_search.setVisibility(View.GONE);
                    } else {
                        srl_fragment_teacher_back_class_create_book_song_search.setVisibility(View.VISIBLE);
                    }

                    songAdapter.notifyDataSetChanged();
                } else {
                    // Page 1 replaces the list, which covers both a new search and a
                    // pull-to-refresh. Any later page is appended.
                    if (pageNum == 1) {
                        songList.clear();
                    }
                    try {
                        if (!TextUtils.isEmpty(info)) {
                            // Only the "items" array of the response body is parsed, straight into
                            // model objects. An empty body adds nothing but still reaches the
                            // finally block.
                            ResultBoosSongsModel[] list = GsonUtil.getInstance().getGson().
                                    fromJson((new JSONObject(info)).optJSONArray("items").toString(), ResultBoosSongsModel[].class);
                            Collections.addAll(songList, list);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (songList.size() > 0) {
                            srl_fragment_teacher_back_class_create_book_song_search.setVisibility(View.VISIBLE);
                        } else {
                            srl_fragment_teacher_back_class_create_book_song_search.setVisibility(View.GONE);
                        }
                    } finally {
                        // Runs whether or not parsing threw, so visibility and the adapter always
                        // reflect the current songList.
                        if (songList.size() <= 0) {
                            srl_fragment_teacher_back_class_create_book_song_search.setVisibility(View.GONE);
                        } else {
                            srl_fragment_teacher_back_class_create_book_song_search.setVisibility(View.VISIBLE);
                        }
                        songAdapter.notifyDataSetChanged();
                    }
                }
                // Both indicators are closed on every response, because one callback serves
                // refresh, load-more and keyboard search alike.
                srl_fragment_teacher_back_class_create_book_song_search.finishRefresh();
                srl_fragment_teacher_back_class_create_book_song_search.finishLoadMore();
            }
        });
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_teacher_back_class_create_book_song_search;
    }


    /**
     * Reads songList directly rather than holding its own copy, so each change to the list must be
     * followed by notifyDataSetChanged.
     */
    class MySongAdapter extends RecyclerView.Adapter {
        private MySongAdapter() {
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_teacher_back_class_create_book_song_search, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.ctv_item_teacher_back_class_create_book_song_search_name.setText(songList.get(position).getSong());
            // Edition and volume arrive as keys, and the enum maps turn them into display text.
            viewHolder.tv_item_teacher_back_class_create_book_song_search_edition.setText(SongEditionEnum.getMapValueByKey(songList.get(position).getEdition()));
            viewHolder.tv_item_teacher_back_class_create_book_song_search_volume.setText(SongVolumeEnum.getMapValueByKey(songList.get(position).getVolume()));
            viewHolder.crl_item_teacher_back_class_create_book_song_search.setTag(R.id.crl_item_teacher_back_class_create_book_song_search,position);
            viewHolder.crl_item_teacher_back_class_create_book_song_search.setOnClickListener(v -> {
                int tag = (int) v.getTag(R.id.crl_item_teacher_back_class_create_book_song_search);
                // A song with no whole-song URL only shows a toast; nothing is downloaded.
                if (songList.get(position).getWholeSongUrls().size() <= 0) {
                    toast("资源异常，请重试");
                    return;
                }
                final ResultBoosSongsModel songItem = songList.get(position);
                // Only the first whole-song URL is downloaded. ZipFileManager receives this
                // fragment and reports progress through the listener, and onFinish hands back the
                // directory the zip was unpacked into.
                ZipFileManager.getInstance().getZipDir(((ResultBoosSongsModel.resource) songList.get(position).getWholeSongUrls().get(0)).getUrl(), TeacherBackClassCreateBookSongSearchFragment.this, new FileDownloanListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(int progresses) {

                    }

                    @Override
                    public void onFinish(String dirPath) {
                        // Passes the unpacked directory, class and class-hour ids, the song's
                        // edition, volume, id and name, and the student id to the new screen, then
                        // closes this one.
                        FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), TeacherBackClassWholeSongFragment.newInstance(dirPath, classId, classHourId, songItem.getEdition(), songItem.getVolume(), songItem.getId(), songItem.getSong(), studentId));
                        getHostActivity().finish();
                    }

                    @Override
                    public void onFail(String info) {
                        // On failure the list stays open so another song can be picked.
                        toast(info);
                    }
                });
            });
        }

        @Override
        public int getItemCount() {
            // The count comes straight from songList, matching the positions used in
            // onBindViewHolder.
            return songList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ColorRelativeLayout crl_item_teacher_back_class_create_book_song_search;
            TextView tv_item_teacher_back_class_create_book_song_search_edition;
            ColorTextView ctv_item_teacher_back_class_create_book_song_search_name;
            TextView tv_item_teacher_back_class_create_book_song_search_volume;

            private ViewHolder(View itemView) {
                super(itemView);
                crl_item_teacher_back_class_create_book_song_search = itemView.findViewById(R.id.crl_item_teacher_back_class_create_book_song_search);
                tv_item_teacher_back_class_create_book_song_search_edition = itemView.findViewById(R.id.tv_item_teacher_back_class_create_book_song_search_edition);
                tv_item_teacher_back_class_create_book_song_search_volume = itemView.findViewById(R.id.tv_item_teacher_back_class_create_book_song_search_volume);
                ctv_item_teacher_back_class_create_book_song_search_name = itemView.findViewById(R.id.ctv_item_teacher_back_class_create_book_song_search_name);
            }
        }
    }
}
