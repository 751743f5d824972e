/*
 * Shows a student's paged list of help requests for one class, with pull-to-refresh and load-more.
 * onViewCreated reads the class id, looks up the views, may show a tip dialog, then calls
 * fetchData(false). The refresh listener calls fetchData(false) and the load-more listener calls
 * fetchData(true). The request callback replaces or extends the shared data list that MyAdapter
 * reads, and switches load-more and the empty-state view on or off. Tapping a row whose question
 * is a full-performance or clause-playing type downloads its zip through ZipFileManager, then
 * opens StudentCheckHelpDetailFragment in a new activity with the resulting directory.
 */
package ltd.hyct.examaia.fragment.student.help;

import android.graphics.Rect;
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

import com.airbnb.lottie.LottieAnimationView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.enums.QuestionResourceEnum;
import ltd.hyct.examaia.enums.SPEnum;
import ltd.hyct.examaia.enums.SongEditionEnum;
import ltd.hyct.examaia.enums.SongVolumeEnum;
import ltd.hyct.examaia.file.FileDownloanListener;
import ltd.hyct.examaia.file.ZipFileManager;
import ltd.hyct.examaia.moudle.result.student.ResultStudentHelpListBean;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.SharePUtils;
import ltd.hyct.examaia.util.common.DeviceUtil;
import ltd.hyct.examaia.weiget.ColorLinearLayout;
import ltd.hyct.examaia.weiget.RateIngView2;
import ltd.hyct.examaia.weiget.RoundImageView;
import ltd.ityll.pianopre_school_education.R;

public class StudentHelpListFragment extends BaseFragment {
    private TextView tvNodata;
    private ImageView ivNoData;
    private LinearLayout llNoData;
    private RecyclerView recycle;
    private SmartRefreshLayout refreshLayout;
    private ImageView ivNext;
    private TextView tvCurrent;
    private ImageView ivPre;
    private ImageView ivBack;

    /**
     * Class id read from the arguments and sent as "classId" on every request.
     */
    private String classId;
    /**
     * Number of the last page requested, starting at 1. It is raised before a load-more request
     * and lowered again when that request fails.
     */
    private int page = 1;
    /**
     * Sent as "pageSize" and also used as the threshold: a page with fewer items than this ends
     * load-more.
     */
    private int pageSize = 10;

    /**
     * Shared by the request callback, which is the only code that changes it, and by the adapter,
     * which reads it for counts and binding.
     */
    private List<ResultStudentHelpListBean.ItemsBean> data = new ArrayList<>();
    private MyAdapter adapter;

    /**
     * The class id goes under "DATA1", the key onViewCreated reads.
     */
    public static StudentHelpListFragment newInstance(String classId) {

        Bundle args = new Bundle();
        args.putString("DATA1", classId);
        StudentHelpListFragment fragment = new StudentHelpListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        classId = getArguments().getString("DATA1");

        ivBack = findViewById(R.id.iv_back);
        ivPre = findViewById(R.id.iv_pre);
        tvCurrent = findViewById(R.id.tv_current);
        ivNext = findViewById(R.id.iv_next);
        refreshLayout = findViewById(R.id.refresh_layout);
        recycle = findViewById(R.id.recycle);
        llNoData = findViewById(R.id.ll_no_data);
        ivNoData = findViewById(R.id.iv_no_data);
        tvNodata = findViewById(R.id.tv_nodata);

        ivBack.setOnClickListener(v -> getHostActivity().finish());

        recycle.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        // The adapter is kept in a field so the request callback can notify it.
        recycle.setAdapter(adapter = new MyAdapter());

        recycle.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, int itemPosition, @NonNull RecyclerView parent) {
                outRect.bottom = DeviceUtil.dip2px(getHostActivity(),15);
            }
        });
        // The tip check does not depend on the data load that follows.
        showTipDialog();
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                fetchData(false);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                fetchData(true);
            }
        });
        // The first load goes through the refresh path, so it requests page 1 and replaces the
        // list.
        fetchData(false);
    }

    private void fetchData(boolean isAdd){
        // A short page may have switched load-more off earlier, so each request switches it back
        // on. A refresh can then find more pages again.
        refreshLayout.setEnableLoadMore(true);
        if(! isAdd){
            page = 1;
        }

        Map<String, String> mapParam = new HashMap<>();
        mapParam.put("classId",classId);
        // A refresh resets page to 1 and sends the literal "1". A load-more pre-increments: after
        // two loaded pages, page goes from 2 to 3 and "3" is sent.
        mapParam.put("page",isAdd?(++page)+"":"1");
        mapParam.put("pageSize",pageSize+"");

        HttpRequestUtil.mRequestInterface.queryHelpListByStudent(mapParam).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String json) {
                // Both indicators are stopped whichever gesture started the request, so the
                // spinner also ends on an error.
                refreshLayout.finishLoadMore();
                refreshLayout.finishRefresh();

                // JSON is parsed only when the call reports no error. A null bean or null item
                // list is handled as a failure.
                ResultStudentHelpListBean bean = !isError ? GsonUtil.getInstance().getGson().fromJson(json, ResultStudentHelpListBean.class) : null;
                if(bean == null || bean.getItems() == null){
                    // Undoes the pre-increment so the next load-more asks for the same page. For
                    // example, if page 3 fails, page goes back to 2 and the retry sends "3" again.
                    if(isAdd){
                        page--;
                    }
                    return;
                }
                // A refresh replaces the list; a load-more appends to it.
                if(! isAdd){
                    data.clear();
                }
                data.addAll(bean.getItems());

                // With pageSize 10, a page of 7 items is taken as the last one and load-more is
                // switched off. If the last page holds exactly 10, load-more stays on, and the
                // next request returns 0 items, which then switches it off.
                if(bean.getItems().size()<pageSize){
                    refreshLayout.setEnableLoadMore(false);
                }

                // The empty state depends on the whole list, so it appears only when nothing at
                // all has loaded. It hides the refresh layout, with the list inside it, and
                // load-more.
                if(data.size()==0){
                    refreshLayout.setVisibility(View.GONE);
                    llNoData.setVisibility(View.VISIBLE);
                    refreshLayout.setEnableLoadMore(false);
                }else{
                    refreshLayout.setVisibility(View.VISIBLE);
                    llNoData.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }


    private void showTipDialog() {

        // Reads a stored flag that defaults to false, so the tip appears until the first listener
        // below saves true. After that, this method returns at once.
        boolean showTip = SharePUtils.getInstence().getBooleanData(SPEnum.Student_no_more_show_help_tip, false);
        if (showTip) {
            return;
        }
        showCommonConfirDialog(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving true here suppresses the tip on every later visit; the second listener
                // only closes the dialog.
                SharePUtils.getInstence().putBooleanData(SPEnum.Student_no_more_show_help_tip, true);
                dismissConfirDialog();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissConfirDialog();
            }
        }, null, "提示", "学生求助由系统智能自动发起", "不再提示", "我知道了", true);
    }


    @Override
    protected int setContentView() {
        return R.layout.fragment_student_help_list;
    }

    private class MyAdapter extends RecyclerView.Adapter<VH> {

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Passing parent with attachToRoot false gives the row its layout params, while
            // RecyclerView attaches the view itself.
            return new VH(LayoutInflater.from(getHostActivity()).inflate(R.layout.adapter_student_help, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // Indexes data by the holder's adapter position at bind time.
            ResultStudentHelpListBean.ItemsBean  item = data.get(holder.getAdapterPosition());

            loadHeadImg(item.getTeacherImgUrl(), holder.iv);
            // Shows the teacher name followed by the class name in parentheses.
            holder.tvClassName.setText(item.getTeacherName()+"("+item.getClassName()+")");
            holder.rating.setScore(item.getScore());
            holder.tvTime.setText(item.getCreateTime());
            // Edition and volume keys on the question are turned into display text through their
            // enums.
            holder.tvName.setText(SongEditionEnum.getMapValueByKey(item.getQuestion().getEdition()));
            holder.tvCe.setText(SongVolumeEnum.getMapValueByKey(item.getQuestion().getVolume()));
            holder.tvItemName.setText(item.getQuestion().getSong());


            // Picks the reply area. With neither text nor voice, a placeholder comment shows. With
            // voice, the voice row shows and the comment is hidden, and this holds even when text
            // is also present. With text only, the comment shows it.
            if(TextUtils.isEmpty(item.getTxtContent()) && TextUtils.isEmpty(item.getVoiceContent())){
                holder.llVoice.setVisibility(View.GONE);
                holder.tvComment.setVisibility(View.VISIBLE);
                holder.tvComment.setText("老师还没有回复哦~");
            }else if(!TextUtils.isEmpty(item.getVoiceContent())){
                holder.llVoice.setVisibility(View.VISIBLE);
                holder.tvComment.setVisibility(View.GONE);
                holder.tvVoiceTime.setText(item.getTxtContent());
            }else{
                holder.llVoice.setVisibility(View.GONE);
                holder.tvComment.setVisibility(View.VISIBLE);
                holder.tvComment.setText(item.getTxtContent());
            }


            // A new listener is set on every bind, so a recycled row always captures the item it
            // currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The left, right and both-hands full-performance types all download the
                    // question's zip.
                    if(item.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey()) ||
                            item.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_LEFT.getKey()) ||
                            item.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_RIGHT.getKey())
                    ){
                        // The loading dialog stays up until onFinish or onFail dismisses it.
                        showLoadingDialog();
                        ZipFileManager.getInstance().getZipDir(item.getQuestion().getUrl(), StudentHelpListFragment.this, new FileDownloanListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onProgress(int progress) {

                            }

                            @Override
                            public void onFinish(String targetDir) {
                                dismissLoadingDialog();
                                // targetDir is passed together with the item to the detail
                                // fragment, which opens in its own activity.
                                FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), StudentCheckHelpDetailFragment.newInstance(targetDir,item));
                            }

                            @Override
                            public void onFail(String msg) {
                                dismissLoadingDialog();
                                toast(msg);
                            }
                        });
                    }else if(item.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING.getKey() )||
                            item.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey() )||
                            item.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey() ) ){
                        showLoadingDialog();
                        ZipFileManager.getInstance().getZipDir(item.getQuestion().getUrl(), StudentHelpListFragment.this, new FileDownloanListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onProgress(int progress) {

                            }

                            @Override
                            public void onFinish(String targetDir) {
                                dismissLoadingDialog();
                                FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), StudentCheckHelpDetailFragment.newInstance(targetDir,item));
                            }

                            @Override
                            public void onFail(String msg) {
                                dismissLoadingDialog();
                                toast(msg);
                            }
                        });
                    } else{
                        // Any other question type only shows a toast; no detail screen opens.
                        toast("无可查看详情哦~");
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            // The row count follows the shared list, which the request callback changes before
            // each notify.
            return data.size();
        }


    }

    /**
     * Keeps the row's views, looked up once per inflated row, so binding does not search the view
     * tree again.
     */
    private static class VH extends RecyclerView.ViewHolder {
        private RoundImageView iv;
        private TextView tvClassName;
        private RateIngView2 rating;
        private TextView tvTime;
        private TextView tvName;
        private TextView tvCe;
        private TextView tvItemName;
        private TextView tvComment;
        private ColorLinearLayout llVoice;
        private LottieAnimationView lt1;
        private LottieAnimationView lt2;
        private TextView tvVoiceTime;


        public VH(@NonNull View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv);
            tvClassName = itemView.findViewById(R.id.tv_class_name);
            rating = itemView.findViewById(R.id.rating);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvName = itemView.findViewById(R.id.tv_name);
            tvCe = itemView.findViewById(R.id.tv_ce);
            tvItemName = itemView.findViewById(R.id.tv_item_name);
            tvComment = itemView.findViewById(R.id.tv_comment);
            llVoice = itemView.findViewById(R.id.ll_voice);
            lt1 = itemView.findViewById(R.id.lt1);
            lt2 = itemView.findViewById(R.id.lt2);
            tvVoiceTime = itemView.findViewById(R.id.tv_voice_time);
        }
    }
}
