/*
 * Shows the songs of one textbook edition: a horizontal menu of that book's volumes and a paged,
 * pull-to-refresh list of songs fetched from the server for the selected edition and volume.
 * onViewCreated reads the arguments, sets up both lists and the refresh layout, then loads the
 * first page. Tapping a volume resets paging and reloads. Tapping a song opens the practice screen
 * in a new host activity. refreshData owns the shared paging state (pageNum, songList and the
 * load-more switch), and the adapters read it when they rebind.
 */
package ltd.hyct.examaia.fragment.student.book;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.shehuan.niv.NiceImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.enums.SongEditionEnum;
import ltd.hyct.examaia.enums.SongVolumeEnum;
import ltd.hyct.examaia.fragment.student.StudentPractiseFragment;
import ltd.hyct.examaia.moudle.result.ResultBoosSongsModel;
import ltd.hyct.examaia.moudle.result.student.ResultStudentBookTypeBean;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.ToastUtils;
import ltd.hyct.examaia.util.common.DeviceUtil;
import ltd.hyct.examaia.weiget.ColorLinearLayout;
import ltd.ityll.pianopre_school_education.R;

import org.json.JSONException;
import org.json.JSONObject;

public class StudentBookSumFragment extends BaseFragment {
    private ImageView ivBack;
    private NiceImageView ivBook;
    private TextView tvBookName;
    private RecyclerView recycleMenu;
    private TextView tvSum;
    private SmartRefreshLayout refreshLayout;
    private RecyclerView recycleExe;
    private String resourceType;
    private ResultStudentBookTypeBean item;
    /**
     * The volume menu's entries, in the order the book bean lists them; currentVolume is always
     * one of these elements.
     */
    ArrayList<ResultStudentBookTypeBean.ListBean> types = new ArrayList<>();
    ResultStudentBookTypeBean.ListBean currentVolume;

    /**
     * Stores the book bean as a Serializable under "DATA1" and the type string under "DATA2";
     * onViewCreated reads both back with the same keys, so the fragment must be created through
     * this method.
     */
    public static StudentBookSumFragment newInstance(ResultStudentBookTypeBean item, String resrouceType) {
        Bundle args = new Bundle();
        args.putSerializable("DATA1", item);
        args.putString("DATA2", resrouceType);
        StudentBookSumFragment fragment = new StudentBookSumFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_student_book_sum;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments() is only non-null when the fragment was built by newInstance.
        item = (ResultStudentBookTypeBean) getArguments().getSerializable("DATA1");
        resourceType = getArguments().getString("DATA2");
        types.addAll(item.getTextBookSubVos());
        ivBack = findViewById(R.id.iv_back);
        ivBook = findViewById(R.id.iv_book);
        tvBookName = findViewById(R.id.tv_book_name);
        recycleMenu = findViewById(R.id.recycle_menu);
        tvSum = findViewById(R.id.tv_sum);
        refreshLayout = findViewById(R.id.refresh_layout);
        recycleExe = findViewById(R.id.recycle_exe);

        ivBack.setOnClickListener(v -> getHostActivity().finish());
        tvBookName.setText(SongEditionEnum.getMapValueByKey(item.getEdition()));
        if (!TextUtils.isEmpty(item.getImgUrl())) {
            Glide.with(this).load(item.getImgUrl().trim()).into(ivBook);
        }
        // Requires the book to have at least one volume; the first one is selected by default and
        // drives the initial request.
        currentVolume = types.get(0);

        recycleMenu.setLayoutManager(new LinearLayoutManager(getHostActivity(), RecyclerView.HORIZONTAL, false));
        recycleMenu.setAdapter(new MenuAdapter());
        recycleMenu.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, int itemPosition, @NonNull RecyclerView parent) {
                // Every menu chip, including the last, gets 8dp of space on its right.
                outRect.right = DeviceUtil.dip2px(getHostActivity(), 8);
            }
        });
        recycleExe.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        adapter = new ExeAdapter();
        recycleExe.setAdapter(adapter);
        recycleExe.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, int itemPosition, @NonNull RecyclerView parent) {
                // Leaves 8dp below every song row.
                outRect.bottom = DeviceUtil.dip2px(getHostActivity(), 8);
            }
        });
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                pageNum = 1;
                refreshData(false);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {

                // refreshData(true) asks for pageNum + 1 without changing pageNum first, so a
                // failed load-more retries the same page next time.
                refreshData(true);
            }
        });
        refreshData(false);
    }

    private int pageNum = 1;
    private int pageSize = 10;
    private ExeAdapter adapter;

    /**
     * Builds a page request for the current edition and volume. Example: after the first load
     * pageNum is 1; a load-more sends pageNum=2 and, on success, sets pageNum to 2; the next one
     * sends 3. A non-load-more call goes back to page 1 and drops the accumulated songs.
     */
    private void refreshData(boolean isLoadMore) {
        // Turned back on for every request, so switching volume after a previous volume ran out of
        // pages can page again.
        refreshLayout.setEnableLoadMore(true);
        if (!isLoadMore) {
            pageNum = 1;
            songList.clear();
        }
        Map<String, String> body = new HashMap<>();
        if (isLoadMore) {
            body.put("pageNum", (pageNum + 1) + "");
        } else {
            body.put("pageNum", pageNum + "");
        }
        body.put("pageSize", pageSize + "");
        body.put("edition", item.getEdition());
        body.put("volume", currentVolume.getVolume());

        HttpRequestUtil.mRequestInterface.bookSearchSong(body).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String json) {
                dismissLoadingDialog();
                if (!isError) {
                    // The list is cleared again when the response arrives. pageNum only advances
                    // once a load-more page has actually been received.
                    if (!isLoadMore) {
                        songList.clear();
                    } else {
                        pageNum++;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // Shows the server's total song count for this edition and volume, not the
                        // number loaded so far.
                        tvSum.setText("- 共" + jsonObject.optInt("total") + "首 -");
                        if (!TextUtils.isEmpty(json)) {
                            // The "items" array is mapped straight onto an array of song models
                            // and appended in server order.
                            ResultBoosSongsModel[] videoListModels = GsonUtil.getInstance().getGson().fromJson(new JSONObject(json).optJSONArray("items").toString(), ResultBoosSongsModel[].class);
                            // A short page marks the end. For example, 7 items with pageSize 10
                            // turns load-more off. A final page of exactly 10 leaves it on, and
                            // the following empty page turns it off.
                            if (videoListModels.length < pageSize) {
                                refreshLayout.setEnableLoadMore(false);
                            }
                            Collections.addAll(songList, videoListModels);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // On error the callback's json string carries the message, which is shown as a
                    // toast while the list keeps its current content.
                    ToastUtils.showToast(json);
                }
                // Runs for success, error and parse failure alike, so the list is redrawn and both
                // the refresh and load-more indicators always stop.
                adapter.notifyDataSetChanged();
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
            }
        });

    }

    private ArrayList<ResultBoosSongsModel> songList = new ArrayList<>();


    private class ExeAdapter extends RecyclerView.Adapter<VH_EXE> {
        @NonNull
        @Override
        public VH_EXE onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH_EXE(LayoutInflater.from(getHostActivity()).inflate(R.layout.adapter_student_book_exe, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH_EXE holder, int position) {
            // The click listener captures this bound song, so a tap opens whatever the row showed
            // at its last bind.
            ResultBoosSongsModel item = songList.get(holder.getAdapterPosition());
            holder.tvName.setText(item.getSong());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The practice screen receives the song's id, edition, title and video URL,
                    // and opens in its own host activity via FragmentHolderActivity.
                    FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), StudentPractiseFragment.newInstance(item.getId(), item.getEdition(), item.getSong(), item.getVideoUrl()));
                }
            });
        }

        @Override
        public int getItemCount() {
            return songList.size();
        }
    }

    private class MenuAdapter extends RecyclerView.Adapter<VH_EXE> {
        @NonNull
        @Override
        public VH_EXE onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH_EXE(LayoutInflater.from(getHostActivity()).inflate(R.layout.adapter_student_book_emnu, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH_EXE holder, int position) {
            // Chips are labelled with the display name mapped from each volume key.
            ResultStudentBookTypeBean.ListBean item = types.get(holder.getAdapterPosition());
            holder.tvName.setText(SongVolumeEnum.getMapValueByKey(item.getVolume()));
            // Because currentVolume is always taken from types, this matches exactly the selected
            // chip.
            if (item.equals(currentVolume)) {
                // Both branches set every style property, so a recycled chip never keeps the
                // selected look of a previous binding: the selected one gets a 2dp white border, a
                // green fill and white text, and the others get no border, a light blue fill and
                // dark text.
                holder.ll.setCllBorderColor(getResources().getColor(R.color.white));
                holder.ll.setCllBorderWidth(DeviceUtil.dip2px(getHostActivity(), 2));
                holder.ll.setCtvBackgroundColor(Color.parseColor("#A8DC37"));
                holder.tvName.setTextColor(getResources().getColor(R.color.white));
            } else {
                holder.ll.setCllBorderColor(getResources().getColor(R.color.white));
                holder.ll.setCllBorderWidth(DeviceUtil.dip2px(getHostActivity(), 0));
                holder.ll.setCtvBackgroundColor(Color.parseColor("#C5EBFF"));
                holder.tvName.setTextColor(Color.parseColor("#2C1C01"));
            }
            holder.itemView.setOnClickListener(v -> {
                currentVolume = item;
                // Redraws the menu first so the highlight moves immediately, then restarts paging
                // at page 1 for the new volume.
                notifyDataSetChanged();
                pageNum = 1;
                refreshData(false);
            });
        }

        @Override
        public int getItemCount() {
            return types.size();
        }
    }


    /**
     * Shared by both adapters; the song list only uses tvName, while the menu also styles the
     * ColorLinearLayout found under id ll.
     */
    private static class VH_EXE extends RecyclerView.ViewHolder {
        private ColorLinearLayout ll;
        private TextView tvName;

        public VH_EXE(@NonNull View itemView) {
            super(itemView);
            ll = itemView.findViewById(R.id.ll);
            tvName = itemView.findViewById(R.id.tv_name);
        }
    }
}
