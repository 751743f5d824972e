/*
 * Shows one student's practice-return records for one class, a month at a time, fetched from the
 * server in pages of ten. Each record's songs are listed, and tapping a song downloads its zip
 * before opening the detail screen. newInstance stores the ids as arguments, onViewCreated binds
 * views and reads them, and initView wires the listeners and starts the first load. loadData
 * builds its request from the month label and pageNum; its callback replaces or extends
 * backClassList, which MyAdapter reads directly. A request counter lets only the newest response
 * touch the list, while the month arrows move switchDate and restart at page one.
 */
package ltd.hyct.examaia.fragment.teacher.backclass;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.enums.SongEditionEnum;
import ltd.hyct.examaia.enums.SongVolumeEnum;
import ltd.hyct.examaia.file.FileDownloanListener;
import ltd.hyct.examaia.file.ZipFileManager;
import ltd.hyct.examaia.moudle.result.ResultBackClassListModel;
import ltd.hyct.examaia.moudle.result.ResultBoosSongsModel;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.TimeUtils;
import ltd.hyct.examaia.util.ToastUtils;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.ityll.pianopre_school_education.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：回课列表
 */
public class TeacherBackClassListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bound in findView, so they stay null until onViewCreated runs; initView and loadData must
     * not run before that.
     */
    private SmartRefreshLayout srl_fragment_teacher_check_exercise_list;
    private RecyclerView rv_fragment_teacher_check_exercise_list;
    private ImageView iv_fragment_teacher_check_exercise_list_next;
    private ImageView iv_fragment_teacher_check_exercise_list_last;
    private ImageView iv_fragment_teacher_check_exercise_list_back;
    private LinearLayout ll_fragment_teacher_check_exercise_list_no_data;
    private LinearLayout ll_fragment_teacher_check_exercise_list;

    private MyAdapter myAdapter;
    private TextView tv_fragment_teacher_check_exercise_list_month;
    /**
     * Rows MyAdapter reads by index; loadData's callback is the only writer, clearing it for page
     * one and appending for later pages.
     */
    ArrayList<ResultBackClassListModel> backClassList=new ArrayList();
    /**
     * Month on display, starting at the current time; the month label is formatted from it, and
     * loadData reads that label back.
     */
    private Date switchDate = new Date();
    String studentId;
    private String studentName;
    private String studentImg;
    String classId;

    /**
     * The four strings go into the arguments under fixed keys, which getParam reads back; the
     * class id is the first parameter here but the last key.
     */
    public static TeacherBackClassListFragment newInstance(String classid,String studentId, String studentName, String studentImg) {
        Bundle args = new Bundle();
        args.putString("studentId", studentId);
        args.putString("studentName", studentName);
        args.putString("studentImg", studentImg);
        args.putString("classId", classid);
        TeacherBackClassListFragment fragment = new TeacherBackClassListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Relies on the fragment being built by newInstance, since getArguments() returns null for a
     * fragment created without arguments.
     */
    private void getParam() {
        this.studentId = getArguments().getString("studentId");
        this.studentName = getArguments().getString("studentName");
        this.studentImg = getArguments().getString("studentImg");
        this.classId = getArguments().getString("classId");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // findView must come first because initView touches the views; getParam must come before
        // initView because initView's first loadData sends classId and studentId.
        super.onViewCreated(view, savedInstanceState);
        findView();
        getParam();
        initView();
    }

    /**
     * One-based page index sent with each request and compared against the row count when loading
     * more.
     */
    private int pageNum=1;
    private int pageSize=10;
    /**
     * Incremented for every request; a response is applied only if its captured number still
     * equals this.
     */
    private int requestSeq=0;

    private void findView() {

        iv_fragment_teacher_check_exercise_list_back = findViewById(R.id.iv_fragment_teacher_check_exercise_list_back);
        ll_fragment_teacher_check_exercise_list_no_data = findViewById(R.id.ll_fragment_teacher_check_exercise_list_no_data);
        srl_fragment_teacher_check_exercise_list = findViewById(R.id.srl_fragment_teacher_check_exercise_list);
        rv_fragment_teacher_check_exercise_list = findViewById(R.id.rv_fragment_teacher_check_exercise_list);
        tv_fragment_teacher_check_exercise_list_month = findViewById(R.id.tv_fragment_teacher_check_exercise_list_month);
        iv_fragment_teacher_check_exercise_list_last = findViewById(R.id.iv_fragment_teacher_check_exercise_list_last);
        iv_fragment_teacher_check_exercise_list_next = findViewById(R.id.iv_fragment_teacher_check_exercise_list_next);
        ll_fragment_teacher_check_exercise_list = findViewById(R.id.ll_fragment_teacher_check_exercise_list);


    }

    private void initView() {
        //色值
        ll_fragment_teacher_check_exercise_list.setBackgroundColor(Color.parseColor("#E1F8FF"));

        // The label in year-month form is the source of the request's dateStr, so it must be
        // updated before any loadData call.
        tv_fragment_teacher_check_exercise_list_month.setText(TimeUtils.formatTime(switchDate, "yyyy年MM月"));

        iv_fragment_teacher_check_exercise_list_back.setOnClickListener(this);
        ll_fragment_teacher_check_exercise_list_no_data.setOnClickListener(this);
        iv_fragment_teacher_check_exercise_list_last.setOnClickListener(this);
        iv_fragment_teacher_check_exercise_list_next.setOnClickListener(this);

        // Pull-to-refresh goes back to page one, whose response clears the list before adding
        // rows.
        srl_fragment_teacher_check_exercise_list.setOnRefreshListener(refreshLayout -> {
            pageNum=1;
            loadData();
        });

        srl_fragment_teacher_check_exercise_list.setOnLoadMoreListener(refreshLayout -> {
            // Asks for another page only when every loaded page came back full: 20 rows with
            // pageNum 2 gives 20 % 10 == 0 and 20 / 10 == 2, so page 3 is requested. With 15 rows
            // the last page was short, and with 0 rows 0 / 10 is 0, not 1; both cases just stop
            // the loading indicator.
            if(backClassList.size()%pageSize==0&&backClassList.size()/pageSize==pageNum){
                pageNum++;
                loadData();
            }else {
                srl_fragment_teacher_check_exercise_list.finishLoadMore();
            }
        });
        //初始化recyclerview
        myAdapter = new MyAdapter();
        //指定Recyclerview展示列表形式是竖向列表
        rv_fragment_teacher_check_exercise_list.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_fragment_teacher_check_exercise_list.setAdapter(myAdapter);
        // Only the first load shows the dialog; later loads rely on the refresh layout's own
        // indicators, but every applied response dismisses it.
        showLoadingDialog();
        loadData();
    }

    private void loadData() {
        Map<String,String> map=new HashMap<>();
        map.put("classId",classId);
        map.put("studentId",studentId);
        // dateStr comes from the label text rather than switchDate, replacing the year sign with a
        // dash and dropping the month sign, so "yyyy年MM月" is sent as "yyyy-MM".
        map.put("dateStr",tv_fragment_teacher_check_exercise_list_month.getText().toString().replace("年","-").replace("月",""));
        map.put("pageNum",pageNum+"");
        map.put("pageSize",pageSize+"");
        // Captured per request so the callback can tell whether a newer request has been sent
        // since, such as after a quick month switch.
        final int seq=++requestSeq;
        HttpRequestUtil.mRequestInterface.teacherQueryAnewProblemRecordTeacherList(map).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String response) {
                // A stale response returns here, before the dialog is dismissed and before refresh
                // or load-more finish; the newer request's callback does those.
                if(seq!=requestSeq){
                    return;
                }

                dismissLoadingDialog();
                if(!isError){
                    // The first page replaces the whole list; a load-more page is added to it.
                    if(pageNum==1){
                        backClassList.clear();
                    }
                    try {
                        // An empty body leaves the list as it is after the page-one clear, so the
                        // screen falls through to the no-data panel.
                        if(!TextUtils.isEmpty(response)) {
                            JSONObject jsonObject = new JSONObject(response);
                            // Only the "items" array is parsed, through Gson, into record objects
                            // that are appended in server order.
                            ResultBackClassListModel[] list= GsonUtil.getInstance().getGson().fromJson(jsonObject.optJSONArray("items").toString(), ResultBackClassListModel[].class);
                            Collections.addAll(backClassList, list);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Stepping back means the next load-more asks for the page that failed to
                        // parse instead of skipping it.
                        if(pageNum>1){
                            pageNum--;
                        }
                        // A first page has already cleared the list, so the adapter is told at
                        // once and never binds rows that are gone.
                        myAdapter.notifyDataSetChanged();
                    }finally {
                        // When the list is empty, the no-data panel replaces the refresh layout,
                        // so pull-to-refresh is gone; tapping the panel is then the way to reload.
                        if(backClassList.size()>0){
                            ll_fragment_teacher_check_exercise_list_no_data.setVisibility(View.GONE);
                            srl_fragment_teacher_check_exercise_list.setVisibility(View.VISIBLE);
                            myAdapter.notifyDataSetChanged();
                        }else {
                            ll_fragment_teacher_check_exercise_list_no_data.setVisibility(View.VISIBLE);
                            srl_fragment_teacher_check_exercise_list.setVisibility(View.GONE);
                        }
                    }
                }else {
                    // A failed load-more keeps the rows shown before; a failed first page clears
                    // them, so no other month's rows stay under the label.
                    ToastUtils.showToast(response);
                    if(pageNum>1){
                        pageNum--;
                    }else {
                        backClassList.clear();
                        myAdapter.notifyDataSetChanged();
                    }
                    // Same visibility rule as the success path, so a failed load-more still shows
                    // the rows kept from earlier pages.
                    if(backClassList.size()>0){
                        ll_fragment_teacher_check_exercise_list_no_data.setVisibility(View.GONE);
                        srl_fragment_teacher_check_exercise_list.setVisibility(View.VISIBLE);
                        myAdapter.notifyDataSetChanged();
                    }else {
                        ll_fragment_teacher_check_exercise_list_no_data.setVisibility(View.VISIBLE);
                        srl_fragment_teacher_check_exercise_list.setVisibility(View.GONE);
                    }
                }
                // The same callback serves first loads, refreshes and load-mores, so both
                // indicators are stopped every time; stopping one that is not running is harmless.
                srl_fragment_teacher_check_exercise_list.finishRefresh();
                srl_fragment_teacher_check_exercise_list.finishLoadMore();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Reloads the current month at the current pageNum, with the dialog shown as for the first
        // load.
        if (view.getId() == R.id.ll_fragment_teacher_check_exercise_list_no_data) {
            showLoadingDialog();
            loadData();

        } else if (view.getId() == R.id.iv_fragment_teacher_check_exercise_list_back) {
            getHostActivity().finish();

        } else if (view.getId() == R.id.iv_fragment_teacher_check_exercise_list_last) {//上个月

            // The day is set to 1 before stepping back so a long month cannot spill over: from day
            // 31, a 30-day target month would otherwise roll into the month after it. Subtracting
            // from January gives -1, which the lenient Calendar turns into December of the year
            // before.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(switchDate);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
            switchDate = calendar.getTime();

            tv_fragment_teacher_check_exercise_list_month.setText(TimeUtils.formatTime(switchDate, "yyyy年MM月"));

            showLoadingDialog();
            // Page one makes the response clear the previous month's rows instead of appending to
            // them.
            pageNum=1;
            loadData();

            // The next arrow's icon reflects whether the label now shows the current month, which
            // is the limit the next button enforces.
            String date = TimeUtils.formatTime(new Date(), "yyyy年MM月");
            if (date.equals(tv_fragment_teacher_check_exercise_list_month.getText().toString())) {
                iv_fragment_teacher_check_exercise_list_next.setImageResource(R.mipmap.ic_change_next_disable);
            } else {
                iv_fragment_teacher_check_exercise_list_next.setImageResource(R.mipmap.ic_change_next);
            }

        } else if (view.getId() == R.id.iv_fragment_teacher_check_exercise_list_next) {//下个月

            // Moving forward is refused once the label shows the current month, so the screen
            // never goes past the present; only the icon is refreshed.
            String date = TimeUtils.formatTime(new Date(), "yyyy年MM月");
            if (date.equals(tv_fragment_teacher_check_exercise_list_month.getText().toString())) {
                iv_fragment_teacher_check_exercise_list_next.setImageResource(R.mipmap.ic_change_next_disable);
                return;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(switchDate);
            // Adding one to December's month index is rolled by the lenient Calendar into January
            // of the next year.
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
            switchDate = calendar.getTime();

            tv_fragment_teacher_check_exercise_list_month.setText(TimeUtils.formatTime(switchDate, "yyyy年MM月"));

            showLoadingDialog();
            pageNum=1;
            loadData();

            // After moving forward, reaching the current month greys out the next arrow.
            date = TimeUtils.formatTime(new Date(), "yyyy年MM月");
            if (date.equals(tv_fragment_teacher_check_exercise_list_month.getText().toString())) {
                iv_fragment_teacher_check_exercise_list_next.setImageResource(R.mipmap.ic_change_next_disable);
            } else {
                iv_fragment_teacher_check_exercise_list_next.setImageResource(R.mipmap.ic_change_next);
            }
        }
    }

    @Override
    protected int setContentView() {
        // Layout resource for this screen; findView looks up its ids.
        return R.layout.fragment_teacher_check_exercise_list;
    }

    /**
     * One row per record; each row's songs are inflated into a plain LinearLayout inside the row
     * instead of a nested list.
     */
    class MyAdapter extends RecyclerView.Adapter {

        private MyAdapter() {}

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.item_teacher_back_class_list, parent, false);
            return new ViewHolder(v);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The text is set to empty when there is no time, because a recycled holder would
            // otherwise keep the previous record's time.
            if(!TextUtils.isEmpty(backClassList.get(position).getCreateTime())){
                ((ViewHolder) holder).tv_item_teacher_back_class_list_title_time.setText("回课时间：" + TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(backClassList.get(position).getCreateTime()), "MM.dd HH:mm"));
            }else {
                ((ViewHolder) holder).tv_item_teacher_back_class_list_title_time.setText("");
            }

            ViewHolder viewHolder = (ViewHolder) holder;
            View contentView;
            // A recycled holder still holds the song views of its last record, and without
            // clearing them they would pile up with each bind.
            viewHolder.ll_item_teacher_back_class_list.removeAllViews();
            // Every row gets the same status icon.
            viewHolder.iv_item_teacher_back_class_list.setImageResource(R.mipmap.ic_teacher_back_class_status);

            for (int i = 0; i < backClassList.get(position).getAnSongs().size(); i++) {
                contentView = LayoutInflater.from(getContext()).inflate(R.layout.item_teacher_back_class_list_item, viewHolder.ll_item_teacher_back_class_list, false);
                TextView tv_item_teacher_back_class_list_item_edition = contentView.findViewById(R.id.tv_item_teacher_back_class_list_item_edition);
                TextView tv_item_teacher_back_class_list_item_volume = contentView.findViewById(R.id.tv_item_teacher_back_class_list_item_volume);
                ColorTextView ctv_item_teacher_back_class_list_item_name = contentView.findViewById(R.id.ctv_item_teacher_back_class_list_item_name);
                // Edition and volume are codes turned into display text by the enum lookups; the
                // song name is shown as stored.
                tv_item_teacher_back_class_list_item_edition.setText("·" + SongEditionEnum.getMapValueByKey(backClassList.get(position).getAnSongs().get(i).getEdition()));
                tv_item_teacher_back_class_list_item_volume.setText("(" + SongVolumeEnum.getMapValueByKey(backClassList.get(position).getAnSongs().get(i).getVolume()) + ")");
                ctv_item_teacher_back_class_list_item_name.setText("·" + backClassList.get(position).getAnSongs().get(i).getSong());
                viewHolder.ll_item_teacher_back_class_list.addView(contentView);
                // The song's index is kept on its view and read back in the click handler to pick
                // the song.
                contentView.setTag(R.id.ctv_item_teacher_back_class_list_item_name, i);
                contentView.setOnClickListener(v -> {
                    int index = (int) v.getTag(R.id.ctv_item_teacher_back_class_list_item_name);
                    // A song with no whole-song URL only shows a toast; otherwise only the first
                    // URL is downloaded.
                    if(backClassList.get(position).getAnSongs().get(index).getWholeSongUrls().size()<=0){
                        toast("资源异常，请重试");
                        return;
                    }
                    showLoadingDialog();
                    //下载文件夹到本地
                    final ResultBackClassListModel backClassItem = backClassList.get(position);
                    ZipFileManager.getInstance().getZipDir(backClassList.get(position).getAnSongs().get(index).getWholeSongUrls().get(0).getUrl(), TeacherBackClassListFragment.this, new FileDownloanListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onFinish(String zipPath) {
                            dismissLoadingDialog();
                            // Opens the detail screen in a new activity with the unpacked zip
                            // path, the student, the record's class-hour id, the class and the
                            // tapped song's id.
                            FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), TeacherBackClassDetailFragment.newInstance(zipPath, studentId,backClassItem.getClassHourId(),classId, backClassItem.getAnSongs().get(index).getId()));
                        }

                        @Override
                        public void onFail(String reason) {
                            // On failure the dialog is closed and the listener's reason is shown
                            // as a toast; nothing is opened.
                            dismissLoadingDialog();
                            toast(reason);
                        }
                    });
                });
            }
        }

        @Override
        public int getItemCount() {
            // The count is read live from backClassList, so every change to it must be followed by
            // notifyDataSetChanged before the next layout.
            return backClassList.size();
        }

        /**
         * Holds the views of one record row; the song list container is refilled on each bind.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            // 回课时间
            TextView tv_item_teacher_back_class_list_title_time;
            // 回课状态图标
            ImageView iv_item_teacher_back_class_list;
            RelativeLayout rl_item_teacher_back_class_list_title;
            //该分组的曲目列表内容
            LinearLayout ll_item_teacher_back_class_list;

            private ViewHolder(View itemView) {
                super(itemView);
                rl_item_teacher_back_class_list_title = itemView.findViewById(R.id.rl_item_teacher_back_class_list_title);
                tv_item_teacher_back_class_list_title_time = itemView.findViewById(R.id.tv_item_teacher_back_class_list_title_time);
                ll_item_teacher_back_class_list = itemView.findViewById(R.id.ll_item_teacher_back_class_list);
                iv_item_teacher_back_class_list = itemView.findViewById(R.id.iv_item_teacher_back_class_list);

            }
        }
    }
}
