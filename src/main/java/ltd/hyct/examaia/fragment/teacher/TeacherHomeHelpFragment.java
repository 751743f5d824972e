/*
 * Shows a teacher a paged, pull-to-refresh list of students' help requests fetched from the
 * server, and opens a detail screen for requests on performance or clause-playing questions. The
 * refresh, load-more and empty-view listeners all call loadData, whose callback rebuilds or
 * extends the shared msgList and shows either the list or the empty view depending on whether it
 * holds rows. The pageNum field is shared between those listeners and the response callback, which
 * rolls it back when a later page fails. An EventBus handler updates a matching item in place, and
 * the adapter binds each row straight from msgList, downloading the question's zip before starting
 * the detail activity.
 */
package ltd.hyct.examaia.fragment.teacher;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.shehuan.niv.NiceImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.enums.QuestionResourceEnum;
import ltd.hyct.examaia.enums.SongEditionEnum;
import ltd.hyct.examaia.enums.SongVolumeEnum;
import ltd.hyct.examaia.file.FileDownloanListener;
import ltd.hyct.examaia.file.ZipFileManager;
import ltd.hyct.examaia.fragment.teacher.help.TeacherCheckHelpDetailFragment;
import ltd.hyct.examaia.moudle.event.TeacherHelpStatusChangeEvent;
import ltd.hyct.examaia.moudle.result.ResultTeacherHelpListModel;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.common.DateUtil;
import ltd.hyct.examaia.weiget.ColorLinearLayout;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.ityll.pianopre_school_education.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherHomeHelpFragment extends BaseFragment {

    RecyclerView rv_fragment_teacher_home_help;
    SmartRefreshLayout srl_fragment_teacher_home_help;
    LinearLayout ll_fragment_teacher_home_help_no_data;

    private MyMsgAdapter myAdapter;
    /**
     * Single source of rows for MyMsgAdapter; it is cleared only when a successful response
     * arrives for page 1, otherwise new pages are appended.
     */
    ArrayList<ResultTeacherHelpListModel> msgList = new ArrayList<>();

    /**
     * One-based page index: load-more increments it, refresh resets it to 1, and a failed request
     * for a page above 1 decrements it again.
     */
    private int pageNum = 1;
    /**
     * Besides being sent to the server, this size is used by load-more to infer whether the last
     * page came back full.
     */
    private int pageSize = 10;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // findView must run before initView, because initView dereferences the three views it
        // looks up.
        super.onViewCreated(view, savedInstanceState);
        findView();
        initView();
    }

    private void findView() {
        srl_fragment_teacher_home_help = findViewById(R.id.srl_fragment_teacher_home_help);
        rv_fragment_teacher_home_help = findViewById(R.id.rv_fragment_teacher_home_help);
        ll_fragment_teacher_home_help_no_data = findViewById(R.id.ll_fragment_teacher_home_help_no_data);
    }

    private void initView() {
        rv_fragment_teacher_home_help.setLayoutManager(new LinearLayoutManager(getContext()));
        // Tapping the empty-state view retries with the current pageNum, showing the loading
        // dialog first.
        ll_fragment_teacher_home_help_no_data.setOnClickListener(v -> {
            showLoadingDialog();
            loadData();
        });

        srl_fragment_teacher_home_help.setOnRefreshListener(refreshLayout -> {
            // Resetting to page 1 makes the response clear msgList before adding, so the rows are
            // replaced instead of appended.
            pageNum = 1;
            loadData();
        });
        srl_fragment_teacher_home_help.setOnLoadMoreListener(refreshLayout -> {
            // Another page is requested only when the list holds exactly pageNum full pages.
            // Example: 20 rows at pageNum 2 gives 20 % 10 == 0 and 20 / 10 == 2, so page 3 is
            // loaded; 25 rows fails the modulo test; 0 rows at pageNum 1 gives 0 / 10 == 0, not 1,
            // so no request is made.
            if (msgList.size() % pageSize == 0) {
                if (msgList.size() / pageSize == pageNum) {
                    pageNum++;
                    loadData();
                    return;
                }
            }
            // When no further page is expected, the load-more indicator is closed without a
            // request.
            srl_fragment_teacher_home_help.finishLoadMore();
        });
        myAdapter = new MyMsgAdapter();
        rv_fragment_teacher_home_help.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_fragment_teacher_home_help.setAdapter(myAdapter);
        // First load of page 1 when the view is created.
        showLoadingDialog();
        loadData();
    }

    /**
     * Sends pageNum and pageSize as strings and handles the result asynchronously in responseInfo;
     * both refresh and load-more indicators are finished at the end of every response, whichever
     * listener started it.
     */
    private void loadData() {
        Map<String, String> map = new HashMap<>();
        map.put("pageNum", pageNum + "");
        map.put("pageSize", pageSize + "");
        HttpRequestUtil.mRequestInterface.teacherQueryTeacherList(map).enqueue(new BaseCallback() {

            @Override
            public void responseInfo(boolean isError, String urlStr, String info) {
                // The loading dialog is dismissed first on every response, success or error.
                dismissLoadingDialog();
                if (!isError) {
                    //成功
                    if (pageNum == 1) {
                        // Clearing happens only after a successful page-1 response, so a failed
                        // refresh keeps the rows already shown.
                        msgList.clear();
                    }
                    try {
                        // An empty body adds nothing; otherwise the "items" array is mapped by
                        // Gson into model objects and appended in server order.
                        if (!TextUtils.isEmpty(info)) {
                            JSONObject object = new JSONObject(info);
                            JSONArray jsonArray = object.optJSONArray("items");
                            ResultTeacherHelpListModel[] resultTaskListModels = GsonUtil.getInstance().getGson().fromJson(jsonArray.toString(), ResultTeacherHelpListModel[].class);
                            Collections.addAll(msgList, resultTaskListModels);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Runs even when JSON parsing throws, so visibility and the adapter
                        // refresh are updated on every success path.
                        if (msgList.size() > 0) {
                            ll_fragment_teacher_home_help_no_data.setVisibility(View.GONE);
                            srl_fragment_teacher_home_help.setVisibility(View.VISIBLE);
                        } else {
                            ll_fragment_teacher_home_help_no_data.setVisibility(View.VISIBLE);
                            srl_fragment_teacher_home_help.setVisibility(View.GONE);
                        }
                        myAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Undoes the increment made by load-more so the same page is asked for next
                    // time. Example: pageNum goes 2 to 3, the request fails, pageNum returns to 2
                    // and with 20 rows the load-more test passes again and retries page 3. Page 1
                    // is never decremented.
                    if (pageNum > 1) {
                        pageNum--;
                    }
                    // The error path applies the same visibility rule, so existing rows stay
                    // visible after a failed request.
                    if (msgList.size() > 0) {
                        ll_fragment_teacher_home_help_no_data.setVisibility(View.GONE);
                        srl_fragment_teacher_home_help.setVisibility(View.VISIBLE);
                    } else {
                        ll_fragment_teacher_home_help_no_data.setVisibility(View.VISIBLE);
                        srl_fragment_teacher_home_help.setVisibility(View.GONE);
                    }
                    myAdapter.notifyDataSetChanged();
                }
                srl_fragment_teacher_home_help.finishRefresh();
                srl_fragment_teacher_home_help.finishLoadMore();
            }
        });
    }

    /**
     * eventbus
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainThreadEvent(TeacherHelpStatusChangeEvent changeEvent) {
        // Finds the first row whose seekHelpId equals the event's helpId, copies its status, and
        // overwrites voice or text content only when the event carries a non-empty value; stops
        // after that match, and does nothing when no row matches. The event's helpId must be
        // non-null since equals is called on it.
        for (ResultTeacherHelpListModel resultTeacherHelpListModel : msgList) {
            if (changeEvent.getHelpId().equals(resultTeacherHelpListModel.getSeekHelpId())) {
                resultTeacherHelpListModel.setStatus(changeEvent.getStatus());
                if (!TextUtils.isEmpty(changeEvent.getAudio())) {
                    resultTeacherHelpListModel.setVoiceContent(changeEvent.getAudio());
                }
                if (!TextUtils.isEmpty(changeEvent.getTxt())) {
                    resultTeacherHelpListModel.setTxtContent(changeEvent.getTxt());
                }
                myAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    protected int setContentView() {
        // Layout resource that BaseFragment inflates for this fragment.
        return R.layout.fragment_teacher_home_help;
    }

    @Override
    protected void lazyLoad() {

    }

    /**
     * Single view type; every row is read directly from the fragment's msgList, so any change to
     * that list must be followed by notifyDataSetChanged, as loadData and the event handler do.
     */
    class MyMsgAdapter extends RecyclerView.Adapter {

        private MyMsgAdapter() {
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with the parent but not attached, as RecyclerView requires.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_fragment_teacher_home_help, parent, false);
            return new ViewHolderB(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolderB viewHolderB = ((ViewHolderB) holder);
            // Name is shown as student name followed by the class name in parentheses.
            viewHolderB.tv_item_fragment_teacher_home_help_name.setText(msgList.get(position).getStudentName() + "(" + msgList.get(position).getClassName() + ")");
            teacherLoadStuHeadImg(msgList.get(position).getStudentImgUrl(), viewHolderB.niv_item_fragment_teacher_home_help_portrait);
            // Edition and volume codes are turned into display text through the enum lookup maps.
            viewHolderB.tv_item_fragment_teacher_home_help_edition.setText(SongEditionEnum.getMapValueByKey(msgList.get(position).getEdition()));
            viewHolderB.tv_item_fragment_teacher_home_help_volume.setText(SongVolumeEnum.getMapValueByKey(msgList.get(position).getVolume()));
            viewHolderB.tv_item_fragment_teacher_home_help_songname.setText(msgList.get(position).getSongName());
            // The score is followed by a fixed unit suffix.
            viewHolderB.tv_item_fragment_teacher_home_help_score.setText(msgList.get(position).getScore() + "分");

            // Status 2 hides both the reply button and the unread badge, status 1 shows the reply
            // button only, and any other value shows both.
            if (msgList.get(position).getStatus() == 2) {
                viewHolderB.tv_item_fragment_teacher_home_help_reply.setVisibility(View.GONE);
                viewHolderB.cll_item_fragment_teacher_home_help_unread.setVisibility(View.GONE);
            } else if (msgList.get(position).getStatus() == 1) {
                viewHolderB.tv_item_fragment_teacher_home_help_reply.setVisibility(View.VISIBLE);
                viewHolderB.cll_item_fragment_teacher_home_help_unread.setVisibility(View.GONE);
            } else {
                viewHolderB.tv_item_fragment_teacher_home_help_reply.setVisibility(View.VISIBLE);
                viewHolderB.cll_item_fragment_teacher_home_help_unread.setVisibility(View.VISIBLE);
            }
            // Reply proceeds only for the six performance and clause-playing question types; any
            // other type shows a toast and returns. The row's question and its type are
            // dereferenced here, so both must be non-null.
            viewHolderB.tv_item_fragment_teacher_home_help_reply.setOnClickListener(v -> {
                if (msgList.get(position).getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey())
                        || msgList.get(position).getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_LEFT.getKey())
                        || msgList.get(position).getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_RIGHT.getKey())
                        || msgList.get(position).getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING.getKey())
                        || msgList.get(position).getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey())
                        || msgList.get(position).getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey())) {
                    //有数据
                } else {
                    toast("无可查看详情哦~");
                    return;
                }
                //回复
                showLoadingDialog();
                // The row model is captured before the asynchronous download so the detail screen
                // receives the item that was tapped.
                final ResultTeacherHelpListModel helpItem = msgList.get(position);
                // getZipDir fetches the question's zip by its URL for this fragment; onFinish
                // supplies the local path, which is passed with the item to the detail fragment
                // started in a new activity. onStart and onProgress are ignored, the loading
                // dialog covering the wait.
                ZipFileManager.getInstance().getZipDir(msgList.get(position).getQuestion().getUrl(), TeacherHomeHelpFragment.this, new FileDownloanListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onFinish(String absolutePath) {
                        dismissLoadingDialog();
                        FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(),
                                TeacherCheckHelpDetailFragment.newInstance(absolutePath, helpItem));
                    }

                    @Override
                    public void onFail(String msg) {
                        // On failure the dialog is closed and the listener's message is shown as a
                        // toast.
                        dismissLoadingDialog();
                        toast(msg);
                    }
                });
            });
            // Tapping the whole row follows the same type check, download and navigation as the
            // reply button.
            viewHolderB.rl_item_fragment_teacher_home_help.setOnClickListener(v -> {
                if (msgList.get(position).getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey())
                        || msgList.get(position).getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_LEFT.getKey())
                        || msgList.get(position).getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_RIGHT.getKey())
                        || msgList.get(position).getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING.getKey())
                        || msgList.get(position).getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey())
                        || msgList.get(position).getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey())) {
                    //有数据
                } else {
                    toast("无可查看详情哦~");
                    return;
                }
                //回复
                showLoadingDialog();
                final ResultTeacherHelpListModel rowItem = msgList.get(position);
                ZipFileManager.getInstance().getZipDir(msgList.get(position).getQuestion().getUrl(), TeacherHomeHelpFragment.this, new FileDownloanListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onFinish(String absolutePath) {
                        dismissLoadingDialog();
                        FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(),
                                TeacherCheckHelpDetailFragment.newInstance(absolutePath, rowItem));
                    }

                    @Override
                    public void onFail(String msg) {
                        dismissLoadingDialog();
                        toast(msg);
                    }
                });

            });
            // createTime is parsed to a timestamp and shown as month and day; if parsing or
            // formatting throws, the raw createTime string is shown with the same label.
            try {
                ((ViewHolderB) holder).tv_item_fragment_teacher_home_help_time.setText("练习时间：" + DateUtil.getStringMMdd(DateUtil.getLong(msgList.get(position).getCreateTime())));
            } catch (Exception e) {
                viewHolderB.tv_item_fragment_teacher_home_help_time.setText("练习时间：" + msgList.get(position).getCreateTime());
            }
        }

        @Override
        public int getItemCount() {
            // Row count follows msgList directly, so it is zero while the first request is
            // pending.
            return msgList.size();
        }

        /**
         * Holds the views of one inflated row, looked up once in the constructor so binding does
         * no further searches.
         */
        class ViewHolderB extends RecyclerView.ViewHolder {
            RelativeLayout rl_item_fragment_teacher_home_help;
            /**
             * Badge shown only for requests with a status other than 1 or 2.
             */
            ColorLinearLayout cll_item_fragment_teacher_home_help_unread;//未回复的提示文字
            NiceImageView niv_item_fragment_teacher_home_help_portrait;//头像
            TextView tv_item_fragment_teacher_home_help_name;//名字
            TextView tv_item_fragment_teacher_home_help_edition;//教材
            TextView tv_item_fragment_teacher_home_help_volume;//册数
            TextView tv_item_fragment_teacher_home_help_songname;//乐曲名称
            TextView tv_item_fragment_teacher_home_help_score;//练习得分
            TextView tv_item_fragment_teacher_home_help_time;//练习时间
            ColorTextView tv_item_fragment_teacher_home_help_reply;//回复学生按钮

            private ViewHolderB(View itemView) {
                super(itemView);
                rl_item_fragment_teacher_home_help = itemView.findViewById(R.id.rl_item_fragment_teacher_home_help);
                cll_item_fragment_teacher_home_help_unread = itemView.findViewById(R.id.cll_item_fragment_teacher_home_help_unread);
                niv_item_fragment_teacher_home_help_portrait = itemView.findViewById(R.id.niv_item_fragment_teacher_home_help_portrait);
                tv_item_fragment_teacher_home_help_name = itemView.findViewById(R.id.tv_item_fragment_teacher_home_help_name);
                tv_item_fragment_teacher_home_help_score = itemView.findViewById(R.id.tv_item_fragment_teacher_home_help_score);
                tv_item_fragment_teacher_home_help_time = itemView.findViewById(R.id.tv_item_fragment_teacher_home_help_time);
                tv_item_fragment_teacher_home_help_edition = itemView.findViewById(R.id.tv_item_fragment_teacher_home_help_edition);
                tv_item_fragment_teacher_home_help_volume = itemView.findViewById(R.id.tv_item_fragment_teacher_home_help_volume);
                tv_item_fragment_teacher_home_help_songname = itemView.findViewById(R.id.tv_item_fragment_teacher_home_help_songname);
                tv_item_fragment_teacher_home_help_reply = itemView.findViewById(R.id.tv_item_fragment_teacher_home_help_reply);
            }
        }
    }

}
