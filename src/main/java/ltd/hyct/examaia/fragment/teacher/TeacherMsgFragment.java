/*
 * Lists the teacher's notifications in a paged list with pull-to-refresh and load-more. loadData
 * asks queryTeacherMsg for page pageNum of pageSize items; page 1 replaces msgList and later pages
 * append to it. MyMsgAdapter reads msgList directly, so each change is followed by
 * notifyDataSetChanged. Opening the screen also calls the read-status endpoint, and the
 * empty-state view swaps with the list by item count.
 */
package ltd.hyct.examaia.fragment.teacher;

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

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.moudle.result.ResultTeacherMsgModel;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.TimeUtils;
import ltd.hyct.examaia.util.ToastUtils;
import ltd.hyct.examaia.weiget.RoundImageView;
import ltd.ityll.pianopre_school_education.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 教师通知
 */

public class TeacherMsgFragment extends BaseFragment implements View.OnClickListener {

    private ImageView iv_fragment_teacher_msg_back;
    private LinearLayout ll_fragment_teacher_msg_no_data;
    private SmartRefreshLayout srl_fragment_teacher_msg;
    private RecyclerView rv_fragment_teacher_msg;
    /**
     * Shared by loadData, which fills it, and MyMsgAdapter, which renders it.
     */
    private ArrayList<ResultTeacherMsgModel> msgList = new ArrayList<>();
    private MyMsgAdapter myAdapter;
    /**
     * Last page requested, counting from 1: refresh resets it, load-more raises it, and a failed
     * request rolls it back.
     */
    private int pageNum = 1;
    private int pageSize = 10;

    public static TeacherMsgFragment newInstance() {
        Bundle args = new Bundle();
        TeacherMsgFragment fragment = new TeacherMsgFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_teacher_msg;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
        initView();
    }

    private void findView() {
        iv_fragment_teacher_msg_back = findViewById(R.id.iv_fragment_teacher_msg_back);
        ll_fragment_teacher_msg_no_data = findViewById(R.id.ll_fragment_teacher_msg_no_data);
        srl_fragment_teacher_msg = findViewById(R.id.srl_fragment_teacher_msg);
        rv_fragment_teacher_msg = findViewById(R.id.rv_fragment_teacher_msg);
    }

    private void initView() {
        iv_fragment_teacher_msg_back.setOnClickListener(this);
        ll_fragment_teacher_msg_no_data.setOnClickListener(this);
        // Refresh reloads from page 1, and the success path then clears the old items.
        srl_fragment_teacher_msg.setOnRefreshListener(refreshLayout -> {
            pageNum = 1;
            loadData();
        });
        srl_fragment_teacher_msg.setOnLoadMoreListener(refreshLayout -> {
            //判断当前页是否有下一页
            if (msgList.size() % pageSize == 0) {//已加载的都是整页
                if (msgList.size() / pageSize == pageNum) {//加载成功显示一整页
                    pageNum += 1;//加载下一页
                    loadData();
                } else {
                    srl_fragment_teacher_msg.finishLoadMore();
                }
            } else {
                srl_fragment_teacher_msg.finishLoadMore();
            }
        });

        myAdapter = new MyMsgAdapter();
        rv_fragment_teacher_msg.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_fragment_teacher_msg.setAdapter(myAdapter);
        // The loading dialog is shown for the first load only; later refreshes use the refresh
        // layout's own indicator.
        showLoadingDialog();
        loadData();
        // Marks the messages as read once; the response is ignored.
        updateMessageReadStatue();
    }

    private void updateMessageReadStatue() {
        HttpRequestUtil.mRequestInterface.updateTeacherMsgReader().enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String exp) {

            }
        });
    }

    private void loadData() {
        HttpRequestUtil.mRequestInterface.queryTeacherMsg(pageNum,pageSize).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String value) {
                dismissLoadingDialog();
                if (!isError) {
                    // The list is cleared only on a successful page-1 response, so a failed
                    // refresh keeps the old items.
                    if (pageNum == 1) {
                        msgList.clear();
                    }
                    try {
                        if (!TextUtils.isEmpty(value)) {
                            JSONObject jsonObject = new JSONObject(value);

                            // Expects a JSON object whose "items" array maps to
                            // ResultTeacherMsgModel; the items are appended in server order.
                            ResultTeacherMsgModel[] resultStudentCtModels = (ResultTeacherMsgModel[]) GsonUtil.getInstance().getGson().fromJson(jsonObject.optJSONArray("items").toString(), ResultTeacherMsgModel[].class);
                            Collections.addAll(msgList, resultStudentCtModels);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                    } finally {
                        // In finally, so the empty or list view and the adapter are updated even
                        // when parsing fails.
                        if (msgList.size() > 0) {
                            ll_fragment_teacher_msg_no_data.setVisibility(View.GONE);
                            srl_fragment_teacher_msg.setVisibility(View.VISIBLE);
                        } else {
                            ll_fragment_teacher_msg_no_data.setVisibility(View.VISIBLE);
                            srl_fragment_teacher_msg.setVisibility(View.GONE);
                        }
                        myAdapter.notifyDataSetChanged();
                    }
                } else {
                    ToastUtils.showToast(value);
                    // Rolls back a failed load-more: if page 3 fails, pageNum returns to 2, and 20
                    // items at 2 pages lets the next load-more ask for page 3 again.
                    if (pageNum > 1) {
                        pageNum--;
                    }
                    if (msgList.size() > 0) {
                        ll_fragment_teacher_msg_no_data.setVisibility(View.GONE);
                        srl_fragment_teacher_msg.setVisibility(View.VISIBLE);
                    } else {
                        ll_fragment_teacher_msg_no_data.setVisibility(View.VISIBLE);
                        srl_fragment_teacher_msg.setVisibility(View.GONE);
                    }
                    myAdapter.notifyDataSetChanged();
                }
                // Both are called because either refresh or load-more may have started this
                // request.
                srl_fragment_teacher_msg.finishRefresh();
                srl_fragment_teacher_msg.finishLoadMore();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The empty-state view acts as a retry button and reloads the current pageNum.
        if (v.getId() == R.id.ll_fragment_teacher_msg_no_data) {
            showLoadingDialog();
            loadData();
        } else if (v.getId() == R.id.iv_fragment_teacher_msg_back) {
            // Back closes the whole host activity.
            getHostActivity().finish();
        }
    }

    /**
     * Single view type; every row is a ViewHolderB bound from msgList by position.
     */
    private class MyMsgAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.item_fragment_teacher_msg, parent, false);
            return new MyMsgAdapter.ViewHolderB(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolderB viewHolderB = (ViewHolderB) holder;
            viewHolderB.tv_item_fragment_teacher_msg_content.setText(msgList.get(position).getMesContent());
            teacherLoadStuHeadImg(msgList.get(position).getStudentImgUrl(),viewHolderB.iv_item_fragment_teacher_msg_portrait);
            // createTime is parsed into a Date and shown as "yyyy-MM-dd HH:mm".
            viewHolderB.tv_item_fragment_teacher_msg_time.setText(TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(msgList.get(position).getCreateTime()), "yyyy-MM-dd HH:mm"));
        }

        @Override
        public int getItemCount() {
            return msgList.size();
        }

        class ViewHolderB extends RecyclerView.ViewHolder {
            RoundImageView iv_item_fragment_teacher_msg_portrait;
            TextView tv_item_fragment_teacher_msg_content;
            TextView tv_item_fragment_teacher_msg_time;

            private ViewHolderB(View itemView) {
                super(itemView);
                iv_item_fragment_teacher_msg_portrait = itemView.findViewById(R.id.iv_item_fragment_teacher_msg_portrait);
                tv_item_fragment_teacher_msg_content = itemView.findViewById(R.id.tv_item_fragment_teacher_msg_content);
                tv_item_fragment_teacher_msg_time = itemView.findViewById(R.id.tv_item_fragment_teacher_msg_time);
            }
        }

    }

}
