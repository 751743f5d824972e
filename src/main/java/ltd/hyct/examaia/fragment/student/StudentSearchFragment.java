/*
 * Searches songs by the typed name, with results fetched in pages of ten and more pages loaded on
 * swipe. Pressing the keyboard's search action starts a fresh search from page 1. The refresh
 * layout's load-more event requests the page after the last one loaded. refreshData and the
 * adapter share songList, pageNum and the load-more enabled state. Only a successful response
 * changes them, apart from the reset that a fresh search does up front. Tapping a result opens the
 * practise screen for that song in a new activity, and the cancel button closes the host activity.
 */
package ltd.hyct.examaia.fragment.student;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.enums.SongEditionEnum;
import ltd.hyct.examaia.enums.SongVolumeEnum;
import ltd.hyct.examaia.moudle.result.ResultBoosSongsModel;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.ToastUtils;
import ltd.hyct.examaia.util.common.DeviceUtil;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.ityll.pianopre_school_education.R;

import org.json.JSONException;
import org.json.JSONObject;

public class StudentSearchFragment extends BaseFragment {


    private android.widget.EditText etSearch;
    private android.widget.ImageView ivClear;
    private ColorTextView cancle;
    private com.scwang.smartrefresh.layout.SmartRefreshLayout refreshLayout;
    private RecyclerView recycle;
    /**
     * Number of the last page loaded. Load-more requests pageNum + 1 and only advances this value
     * after a successful response, so a failed load-more retries the same page next time.
     */
    private int pageNum = 1;
    /**
     * Used both as the requested page size and as the threshold that marks the last page.
     */
    private int pageSize = 10;
    /**
     * Results shown by the adapter. A fresh search resets it and a load-more response appends to
     * it.
     */
    private ArrayList<ResultBoosSongsModel> songList = new ArrayList<>();
    private MyAdapter adapter;
    /**
     * Taken from the "DATA1" argument in onViewCreated and may be null, as when opened from the
     * practise list.
     */
    private String resourceType;

    public static StudentSearchFragment newInstance(String resourceType) {
        Bundle args = new Bundle();
        // This key must match the one read in onViewCreated.
        args.putString("DATA1", resourceType);
        StudentSearchFragment fragment = new StudentSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getArguments() is dereferenced without a check, so the fragment must be created through
        // newInstance, which always sets a bundle.
        resourceType = getArguments().getString("DATA1");
        etSearch = findViewById(R.id.et_search);
        ivClear = findViewById(R.id.iv_clear);
        cancle = findViewById(R.id.cancle);
        refreshLayout = findViewById(R.id.refresh_layout);
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout layout) {
                refreshData(true);
            }
        });
        recycle = findViewById(R.id.recycle);
        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text neither clears the shown results nor starts a search.
                etSearch.getEditableText().clear();
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the whole host activity, since this screen is opened on its own through
                // FragmentHolderActivity.
                getHostActivity().finish();
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The listener returns true only for the search action, which consumes it. Other
                // actions return false and keep their default handling.
                boolean dealFinish = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    refreshData(false);
                    dealFinish = true;
                }
                return dealFinish;
            }
        });
        recycle.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        adapter = new MyAdapter();
        recycle.setAdapter(adapter);
        recycle.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, int itemPosition, @NonNull RecyclerView parent) {
                outRect.bottom = DeviceUtil.dip2px(getHostActivity(), 12);
            }
        });
    }

    /**
     * Builds the pageNum, pageSize and song query parameters and sends the request. isLoadMore
     * chooses between a fresh search and fetching the next page.
     */
    private void refreshData(boolean isLoadMore) {
        if (!isLoadMore) {
            // A fresh search resets to page 1, empties the list and turns load-more back on, since
            // an earlier short page may have disabled it.
            pageNum = 1;
            songList.clear();
            refreshLayout.setEnableLoadMore(true);
        }
        Map<String, String> map = new HashMap<>();
        if (isLoadMore) {
            // For example, after page 1 has loaded, pageNum is 1, so this requests page 2. pageNum
            // becomes 2 only when that request succeeds.
            map.put("pageNum", (pageNum + 1) + "");
        } else {
            map.put("pageNum", pageNum + "");
        }
        map.put("pageSize", pageSize + "");
        // The trimmed text is sent as the song filter, so whitespace-only input is sent as an
        // empty string.
        map.put("song", etSearch.getText().toString().trim());
        HttpRequestUtil.mRequestInterface.bookSearchSong(map).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String info) {
                // The dialog is dismissed for both successful and failed responses.
                dismissLoadingDialog();
                if (!isError) {
                    if (!isLoadMore) {
                        // Clearing again on arrival makes the new first page replace whatever the
                        // list holds when the response comes in.
                        songList.clear();
                    } else {
                        pageNum++;
                    }
                    try {
                        if (!TextUtils.isEmpty(info)) {
                            JSONObject jsonObject = new JSONObject(info);
                            ResultBoosSongsModel[] boosSongsModels = GsonUtil.getInstance().getGson()
                                .fromJson(jsonObject.optJSONArray("items").toString(), ResultBoosSongsModel[].class);
                            // a short page means there is nothing more to load
                            if (boosSongsModels.length < pageSize) {
                                // For example, 7 items with a page size of 10 turn load-more off
                                // until the next fresh search. A full page of exactly 10 leaves it
                                // on, so the following load-more may return 0 items and turn it
                                // off then.
                                refreshLayout.setEnableLoadMore(false);
                            }
                            // New items are appended after the existing ones, keeping the server's
                            // page order.
                            Collections.addAll(songList, boosSongsModels);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The error text is shown as a toast and the list is left as it was.
                    ToastUtils.showToast(info);
                }
                // Runs for every response, so both the refresh and load-more indicators stop even
                // after an error.
                adapter.notifyDataSetChanged();
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
            }
        });
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_student_search;
    }

    private static class VH extends RecyclerView.ViewHolder {
        private TextView tvName;
        private TextView tvCe;
        private TextView tvRealName;

        public VH(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvCe = itemView.findViewById(R.id.tv_ce);
            tvRealName = itemView.findViewById(R.id.tv_real_name);
        }
    }

    private class MyAdapter extends RecyclerView.Adapter<VH> {

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(getHostActivity()).inflate(R.layout.adapter_search_result, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // Reads by the holder's current adapter position rather than the position argument.
            ResultBoosSongsModel item = songList.get(holder.getAdapterPosition());
            holder.tvName.setText(item.getSong());
            // The volume and edition keys are shown as their display labels through SongVolumeEnum
            // and SongEditionEnum.
            holder.tvCe.setText(SongVolumeEnum.getMapValueByKey(item.getVolume()));
            holder.tvRealName.setText(SongEditionEnum.getMapValueByKey(item.getEdition()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the practise screen in a new activity with the tapped song's id,
                    // edition, name and video URL, captured from this bind's item.
                    FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), StudentPractiseFragment.newInstance(
                        item.getId(), item.getEdition(), item.getSong(), item.getVideoUrl()));
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count always follows songList, which is why every change to it is followed
            // by notifyDataSetChanged.
            return songList.size();
        }
    }
}
