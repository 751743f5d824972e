/*
 * Shows the student's book categories as a list that is fetched once from the server, and opens
 * the book-summary screen for whichever category is tapped. onViewCreated binds the views,
 * installs the adapter, wires the search bar to open the song search screen in a new activity, and
 * then calls fetchData. The fetchData callback replaces the contents of the shared data list and
 * notifies the adapter. The adapter reads that list for its count and for each row's edition
 * label, cover image and song count.
 */
package ltd.hyct.examaia.fragment.student;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.shehuan.niv.NiceImageView;

import java.util.ArrayList;
import java.util.List;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.enums.SongEditionEnum;
import ltd.hyct.examaia.fragment.student.book.StudentBookSumFragment;
import ltd.hyct.examaia.moudle.result.student.ResultStudentBookTypeBean;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.common.DeviceUtil;
import ltd.hyct.examaia.weiget.ColorLinearLayout;
import ltd.ityll.pianopre_school_education.R;

public class StudentPractiseFragmentNew extends BaseFragment {


    private com.scwang.smartrefresh.layout.SmartRefreshLayout refreshLayout;
    private RecyclerView recycle;

    private MyAdapter adapter;
    private ColorLinearLayout llSearch;

    public static StudentPractiseFragmentNew newInstance() {
        Bundle args = new Bundle();

        StudentPractiseFragmentNew fragment = new StudentPractiseFragmentNew();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Backing list shared by fetchData, which refills it, and MyAdapter, which reads it. It starts
     * empty, so the list shows no rows until the first successful response.
     */
    private List<ResultStudentBookTypeBean> data = new ArrayList<>();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        llSearch = findViewById(R.id.ll_search);
        refreshLayout = findViewById(R.id.refresh_layout);
        recycle = findViewById(R.id.recycle);
        // A vertical list, with each category on its own full-width row.
        recycle.setLayoutManager(new LinearLayoutManager(getHostActivity()));

        adapter = new MyAdapter();
        recycle.setAdapter(adapter);
        recycle.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, int itemPosition, @NonNull RecyclerView parent) {
                // Adds a 12 dp gap under every row, including the last, converted to pixels for
                // the current screen by DeviceUtil.dip2px.
                outRect.bottom = DeviceUtil.dip2px(getHostActivity(), 12);
            }
        });

        llSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes null as the resource type, which StudentSearchFragment stores under its
                // "DATA1" argument.
                FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(),
                    StudentSearchFragment.newInstance(null));
            }
        });


        // Runs only after the adapter is assigned, because the response callback calls
        // adapter.notifyDataSetChanged and would fail on a null adapter.
        fetchData();
    }

    /**
     * Requests the book types with a null argument and parses the response body as a JSON array of
     * ResultStudentBookTypeBean. On an error response the current list and display are left
     * unchanged.
     */
    private void fetchData() {
        HttpRequestUtil.mRequestInterface.bookType(null).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String info) {
                if (!isError) {
                    List<ResultStudentBookTypeBean> list = GsonUtil
                        .getInstance().getGson().fromJson(info, new com.google.gson.reflect.TypeToken<List<ResultStudentBookTypeBean>>() {
                        }.getType());
                    // The list is cleared before adding, so a repeated fetch replaces the rows
                    // instead of appending duplicates. A null parse result leaves the list empty.
                    data.clear();
                    if (list != null) {
                        data.addAll(list);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }


    @Override
    protected int setContentView() {
        return R.layout.fragment_student_practise_new;
    }

    /**
     * Caches the cover image and the two text views of one row so they are looked up once per
     * inflated row.
     */
    private static class VH extends RecyclerView.ViewHolder {

        private com.shehuan.niv.NiceImageView iv;
        private android.widget.TextView tvName;
        private android.widget.TextView tvCount;

        public VH(@NonNull View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv);
            tvName = itemView.findViewById(R.id.tv_name);
            tvCount = itemView.findViewById(R.id.tv_count);
        }
    }

    private class MyAdapter extends RecyclerView.Adapter<VH> {

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(getHostActivity()).inflate(R.layout.adapter_student_pra1, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // Reads by the holder's current adapter position rather than the position argument.
            ResultStudentBookTypeBean bean = data.get(holder.getAdapterPosition());
            // The bean's edition key is turned into its display label through SongEditionEnum.
            holder.tvName.setText(SongEditionEnum.getMapValueByKey(bean.getEdition()));
            // For a null or empty URL the image is cleared instead of loaded. The URL is trimmed
            // so surrounding whitespace does not reach Glide.
            if (!TextUtils.isEmpty(bean.getImgUrl())) {
                Glide.with(StudentPractiseFragmentNew.this).load(bean.getImgUrl().trim()).into(holder.iv);
            } else {
                Glide.with(StudentPractiseFragmentNew.this).clear(holder.iv);
            }

            // Shows the song count inside a fixed label, so a number of 12 is displayed as 共12首.
            holder.tvCount.setText("共" + bean.getNumber() + "首");

            // The lambda captures this bind's bean. Every rebind replaces the listener, so a
            // recycled row always opens the book it currently shows.
            holder.itemView.setOnClickListener(v ->
                FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), StudentBookSumFragment.newInstance(bean, null)));

        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }
}
