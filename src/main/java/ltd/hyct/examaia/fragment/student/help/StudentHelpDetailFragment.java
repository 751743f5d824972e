/*
 * Shows the detail screen for one student help item. newInstance packs the item into the arguments
 * under "DATA1", and onViewCreated reads it back, looks up the views and makes the back button
 * finish the host activity. It also sets up a vertical list with a 16dp gap below each row.
 * Tapping the title calls showCommentDialog.
 */
package ltd.hyct.examaia.fragment.student.help;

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

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.moudle.result.student.ResultStudentHelpListBean;
import ltd.hyct.examaia.util.common.DeviceUtil;
import ltd.hyct.examaia.weiget.Banner;
import ltd.hyct.examaia.weiget.RateIngView;
import ltd.ityll.pianopre_school_education.R;

public class StudentHelpDetailFragment extends BaseFragment {
    private TextView tvTitle;
    private Banner banner;
    private TextView tvName;

    /**
     * The help item read from the arguments in onViewCreated; it stays null until then. Unlike the
     * view fields, it is package-private.
     */
    ResultStudentHelpListBean.ItemsBean bean;

    private RecyclerView recycle;

    private ImageView ivBack;

    /**
     * Stores the item as a Serializable under "DATA1", the key onViewCreated reads. Because the
     * item travels in the arguments, a fragment the system recreates gets the same item back.
     */
    public static StudentHelpDetailFragment newInstance(ResultStudentHelpListBean.ItemsBean  bean) {

        Bundle args = new Bundle();
        args.putSerializable("DATA1", bean);
        StudentHelpDetailFragment fragment = new StudentHelpDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // getArguments() is non-null only when the fragment was built through newInstance, and the
        // cast matches the type stored there.
        bean = (ResultStudentHelpListBean.ItemsBean) getArguments().getSerializable("DATA1");

        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvName = findViewById(R.id.tv_name);
        banner = findViewById(R.id.banner);
        recycle = findViewById(R.id.recycle);

        // Back closes the whole host activity, not just this fragment.
        ivBack.setOnClickListener( v -> getHostActivity().finish());

        tvTitle.setOnClickListener(v->{
            showCommentDialog();
        });

        recycle.setAdapter(new MyAdapter());
        recycle.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        // Every row, the last one included, gets a bottom gap of 16dp converted to pixels for the
        // host's screen density.
        recycle.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, int itemPosition, @NonNull RecyclerView parent) {
                outRect.bottom = DeviceUtil.dip2px(getHostActivity(),16);
            }
        });
    }

    private void showCommentDialog() {

    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_student_help_detail;
    }



    private class MyAdapter extends RecyclerView.Adapter<VH>{

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Passing parent with attachToRoot false gives the row its layout params, while
            // RecyclerView attaches the view itself.
            return new VH(LayoutInflater.from(getHostActivity()).inflate(R.layout.adapter_student_help_detail,parent,false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {

        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }

    /**
     * Keeps the row's views, looked up once per inflated row, so binding does not search the view
     * tree again.
     */
    private static  class VH extends RecyclerView.ViewHolder{
        private TextView tvType;
        private TextView tvTime;
        private ImageView ivPlay;
        private ImageView ivAni;
        private RateIngView rating;

        public VH(@NonNull View itemView) {
            super(itemView);
            rating = itemView.findViewById(R.id.rating);
            tvType = itemView.findViewById(R.id.tv_type);
            tvTime = itemView.findViewById(R.id.tv_time);
            ivPlay = itemView.findViewById(R.id.iv_play);
            ivAni = itemView.findViewById(R.id.iv_ani);
        }
    }
}
