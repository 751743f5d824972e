/*
 * Lists the book categories for one resource type and lets the student open a category or a search
 * screen. The resource type arrives as the "DATA1" argument and is read in onViewCreated. It is
 * then passed on to the bookType request, the search fragment, and the StudentBookSumFragment
 * opened from each row. fetchData replaces the whole list on each successful response, and
 * MyAdapter renders that shared list. Error responses are ignored, so the current list stays on
 * screen.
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

import java.lang.reflect.Type;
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

public class StudentPra1Fragment extends BaseFragment {
    /**
     * Stores resourceType under "DATA1", the key onViewCreated reads back.
     */
    public static StudentPra1Fragment newInstance(String resourceType) {
        Bundle bundle = new Bundle();
        bundle.putString("DATA1",resourceType);
        StudentPra1Fragment fragment = new StudentPra1Fragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resourceType = getArguments().getString("DATA1");

        llSearch = findViewById(R.id.ll_search);
        refreshLayout = findViewById(R.id.refresh_layout);
        recycle = findViewById(R.id.recycle);
        recycle.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        adapter = new MyAdapter();

        recycle.setAdapter(adapter);

        // Adds a 12 dp gap below each row.
        recycle.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, int itemPosition, @NonNull RecyclerView parent) {
                outRect.bottom = DeviceUtil.dip2px(getHostActivity(),12);
            }
        });

        // Search opens in a new host activity, scoped to the same resource type.
        llSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(),StudentSearchFragment
                        .newInstance(resourceType));
            }
        });

        fetchData();
    }
    /**
     * The initial "recite" value is overwritten in onViewCreated by the "DATA1" argument.
     */
    private String resourceType = "recite";
    private ColorLinearLayout llSearch;
    private SmartRefreshLayout refreshLayout;
    private RecyclerView recycle;
    private MyAdapter adapter;
    private List<ResultStudentBookTypeBean> data = new ArrayList<>();

    /**
     * Each successful response clears data before adding anything. A null parse result therefore
     * leaves an empty list rather than the old rows.
     */
    private void fetchData(){
        HttpRequestUtil.mRequestInterface.bookType(resourceType).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String msg) {
                if(!isError){
                    // The TypeToken keeps the generic List element type, so Gson can parse the
                    // body as a bare JSON array of categories.
                    Type listType = new TypeToken<List<ResultStudentBookTypeBean>>() {}.getType();
                    List<ResultStudentBookTypeBean> list = GsonUtil.getInstance().getGson().fromJson(msg, listType);
                    data.clear();
                    if(list != null) {
                        data.addAll(list);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_student_pra1;
    }

    private static class VH extends RecyclerView.ViewHolder{

        private NiceImageView iv;
        private TextView tvName;
        private TextView tvCount;
        public VH(@NonNull View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv);
            tvName = itemView.findViewById(R.id.tv_name);
            tvCount = itemView.findViewById(R.id.tv_count);
        }
    }

    private class MyAdapter extends RecyclerView.Adapter<VH>{

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getHostActivity()).inflate(R.layout.adapter_student_pra1,parent,false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            ResultStudentBookTypeBean bean = data.get(holder.getAdapterPosition());
            // The edition code is mapped to its display name through SongEditionEnum.
            holder.tvName.setText(SongEditionEnum.getMapValueByKey(bean.getEdition()));
            // The image is loaded only for a non-empty URL, and surrounding whitespace is trimmed
            // first. Otherwise the image is cleared.
            if(!TextUtils.isEmpty(bean.getImgUrl())) {
                Glide.with(StudentPra1Fragment.this).load(bean.getImgUrl().trim()).into(holder.iv);
            } else {
                Glide.with(StudentPra1Fragment.this).clear(holder.iv);
            }
            // The count is shown as "共N首", with N taken from getNumber.
            holder.tvCount.setText("共"+bean.getNumber()+"首");
            // The listener is set again on each bind because holders are recycled. It captures
            // this row's bean and resourceType for the detail screen.
            holder.itemView.setOnClickListener(view -> {
                FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(),StudentBookSumFragment.newInstance(bean,resourceType));
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }
}
