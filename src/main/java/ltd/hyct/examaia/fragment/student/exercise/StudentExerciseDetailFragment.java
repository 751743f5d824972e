/*
 * Builds an exercise detail screen: it finds the back icon, name text, refresh layout and book
 * icon, and fills a vertical list whose rows are inflated from the detail row layout and spaced
 * 14dp apart.
 */
package ltd.hyct.examaia.fragment.student.exercise;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.util.common.DeviceUtil;
import ltd.hyct.examaia.weiget.RateIngView;
import ltd.ityll.pianopre_school_education.R;

public class StudentExerciseDetailFragment extends BaseFragment {
    private MyAdapter adapter;
    private ImageView ivBack;
    private TextView tvName;
    private SmartRefreshLayout refreshLayout;
    private ImageView ivBook;
    private RecyclerView recycle;

    /**
     * Creates the fragment with an empty argument Bundle; nothing is read back from it.
     */
    public static StudentExerciseDetailFragment newInstance() {

        Bundle args = new Bundle();

        StudentExerciseDetailFragment fragment = new StudentExerciseDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_student_exercise_detail;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ivBack = findViewById(R.id.iv_back);
        tvName = findViewById(R.id.tv_name);
        refreshLayout = findViewById(R.id.refresh_layout);
        ivBook = findViewById(R.id.iv_book);
        recycle = findViewById(R.id.recycle);

        // The list scrolls vertically, and with nested scrolling turned off it does not pass
        // nested scroll events up to its scrolling parents.
        recycle.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        recycle.setAdapter(new MyAdapter());
        recycle.setNestedScrollingEnabled(false);
        recycle.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, int itemPosition, @NonNull RecyclerView parent) {
                // Adds 14dp, converted to pixels by DeviceUtil.dip2px, below every row including
                // the last one.
                outRect.bottom = DeviceUtil.dip2px(getHostActivity(), 14);
            }
        });
    }

    /**
     * Caches the views of one detail row (rating, type, time, play and animation icons, and
     * comment text), found once per inflated row.
     */
    private static class VH extends RecyclerView.ViewHolder {
        private RateIngView rating;
        private TextView tvType;
        private TextView tvTime;
        private ImageView ivPlay;
        private ImageView ivAni;
        private TextView tvComment;

        public VH(@NonNull View itemView) {
            super(itemView);
            rating = itemView.findViewById(R.id.rating);
            tvType = itemView.findViewById(R.id.tv_type);
            tvTime = itemView.findViewById(R.id.tv_time);
            ivPlay = itemView.findViewById(R.id.iv_play);
            ivAni = itemView.findViewById(R.id.iv_ani);
            tvComment = itemView.findViewById(R.id.tv_comment);
        }
    }

    /**
     * Supplies rows inflated from the detail row layout against the parent without attaching them;
     * the RecyclerView attaches them itself.
     */
    private class MyAdapter extends RecyclerView.Adapter<VH> {
        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(getHostActivity()).inflate(R.layout.adapter_student_exe_detail, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {

        }

        @Override
        public int getItemCount() {
            // The row count is fixed at ten and does not depend on any data.
            return 10;
        }
    }
}
