/*
 * Shows the student's messages as a paged list with pull-to-refresh and load-more. Both gestures,
 * and the first view creation, go through fetchData. fetchData asks the server for one page and,
 * on success, either replaces the shared data list (refresh) or appends to it (load-more), then
 * notifies MyAdapter. The page field holds the last page merged into the list, so it advances only
 * after a load-more succeeds. The list and an empty-state layout swap visibility depending on
 * whether any items are held.
 */
package ltd.hyct.examaia.fragment.student;

import android.graphics.Rect;
import android.os.Bundle;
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
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.moudle.result.student.ResultStudentMesageBean;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.common.DeviceUtil;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.ityll.pianopre_school_education.R;

//消息通知
public class StudentMessageFragment extends BaseFragment {
    /**
     * Builds the fragment with an empty argument bundle, since no parameters are needed.
     */
    public static StudentMessageFragment newInstance() {
        Bundle bundle = new Bundle();
        StudentMessageFragment fragment = new StudentMessageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    /**
     * Binds the views and wires the listeners, and only then calls fetchData, so that srl, adapter
     * and llNoData, which its callback uses, are already assigned.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ivBack = findViewById(R.id.iv_back);
        srl = findViewById(R.id.srl);
        recycle = findViewById(R.id.recycle);
        llNoData = findViewById(R.id.ll_no_data);



        // The back arrow finishes the whole host activity rather than popping a fragment.
        ivBack.setOnClickListener(view1 -> {
            getHostActivity().finish();
        });
        // Pull-to-refresh starts again from page 1.
        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                fetchData(false);

            }
        });

        // Load-more asks for the page after the last one that loaded.
        srl.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                fetchData(true);
            }
        });

        adapter = new MyAdapter();
        recycle.setAdapter(adapter);
        recycle.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        // Adds 12 dp of space below every item, converted to pixels for the host activity's
        // display.
        recycle.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, int itemPosition, @NonNull RecyclerView parent) {
                outRect.bottom = DeviceUtil.dip2px(getHostActivity(),12);
            }
        });

        fetchData(false);

    }

    private ImageView ivBack;
    private SmartRefreshLayout srl;
    private RecyclerView recycle;
    private LinearLayout llNoData;

    /**
     * page is the last page merged into data and starts at 1. pageSize is both the requested size
     * and the threshold used to detect the final page.
     */
    private int page = 1;
    private int pageSize = 10;
    private MyAdapter adapter;
    /**
     * Backing list shared by fetchData and MyAdapter. It is changed only inside the network
     * callback, followed by notifyDataSetChanged.
     */
    private List<ResultStudentMesageBean.ItemsBean> data = new ArrayList<>();

    /**
     * With loadMore false, page is reset to 1 and a successful response replaces the list. With
     * true, it requests page+1 but leaves page unchanged until the response succeeds. For example,
     * with page 2 loaded, load-more requests "3", and page becomes 3 only if that call returns
     * without error, so a failed call is retried for the same page.
     */
    private void fetchData(boolean loadMore){

        if(!loadMore){
            page = 1;
        }
        // The page number and page size are both sent as strings.
        HttpRequestUtil.mRequestInterface.queryStudentMsgList((loadMore?""+(page+1):""+page),""+pageSize).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String msg) {
                // Both spinners are stopped whatever the outcome, because this single callback
                // serves both refresh and load-more.
                srl.finishRefresh();
                srl.finishLoadMore();
                if(!isError) {
                    ResultStudentMesageBean listBean = GsonUtil.getInstance().getGson().fromJson(msg,ResultStudentMesageBean.class);
                    if(!loadMore){
                        data.clear();
                        // Turns load-more back on in case an earlier short page disabled it.
                        srl.setEnableLoadMore(true);
                    }else{
                        page++;
                    }
                    data.addAll(listBean.getItems());
                    // A page shorter than pageSize (e.g. 7 of 10) is taken as the last one and
                    // turns load-more off. A refresh turns it back on.
                    if(listBean.getItems().size() <pageSize){
                        srl.setEnableLoadMore(false);
                    }
                    adapter.notifyDataSetChanged();
                    // With no items, the refresh layout is hidden and the no-data view is shown in
                    // its place.
                    if(data.size()>0){
                        srl.setVisibility(View.VISIBLE);
                        llNoData.setVisibility(View.GONE);
                    }else{
                        srl.setVisibility(View.GONE);
                        llNoData.setVisibility(View.VISIBLE);
                    }


                }else{
                    // On error, msg is shown to the user as a toast.
                    toast(msg);
                }
            }
        });
    }


    @Override
    protected int setContentView() {
        return R.layout.fragment_sutdent_message;
    }

    private static class VH extends RecyclerView.ViewHolder{
        private ColorTextView tvTime;
        private TextView tvComment;
        public VH(@NonNull View itemView) {
            super(itemView);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvComment = itemView.findViewById(R.id.tv_comment);
        }
    }

    private class MyAdapter extends RecyclerView.Adapter<VH>{

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getHostActivity()).inflate(R.layout.adapter_student_message,parent,false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
           // Reads the item at the holder's adapter position in the shared list.
           ResultStudentMesageBean.ItemsBean bean = data.get(holder.getAdapterPosition());
           holder.tvTime.setText(bean.getCreateTime());
           // The message text is shown with a leading dot.
           holder.tvComment.setText("."+bean.getMesContent());
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

}
