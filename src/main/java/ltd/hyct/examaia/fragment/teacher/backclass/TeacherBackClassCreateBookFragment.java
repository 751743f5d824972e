/*
 * Shows the textbook editions fetched from the server as a list, and opens other screens in a new
 * activity: a song list for the edition in a tapped row, or song search from the header button.
 * The class, class-hour and student values given to newInstance come back through getParam and go
 * unchanged to both of those screens. loadBookData fills the shared bookList, which
 * MyEditionAdapter reads directly, so the adapter must be refreshed after each change.
 * onViewCreated runs findView before initView because initView uses the views that findView looks
 * up.
 */
package ltd.hyct.examaia.fragment.teacher.backclass;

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

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.enums.SongEditionEnum;
import ltd.hyct.examaia.moudle.result.student.ResultStudentBookTypeBean;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GlideApp;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.weiget.ColorLinearLayout;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.ityll.pianopre_school_education.R;

public class TeacherBackClassCreateBookFragment extends BaseFragment {
    private ColorTextView ctv_fragment_teacher_back_class_create_book;
    private RecyclerView rv_fragment_teacher_back_class_create_book_edition;

    /**
     * Stores the five strings under fixed keys; getParam reads them back by the same keys, so a
     * key renamed in only one place arrives as null.
     */
    public static TeacherBackClassCreateBookFragment newInstance(String classId, String classHourId, String studentId, String studentName, String studentImg) {
        Bundle args = new Bundle();
        args.putString("studentId", studentId);
        args.putString("studentName", studentName);
        args.putString("studentImg", studentImg);
        args.putString("classId", classId);
        args.putString("classHourId", classHourId);
        TeacherBackClassCreateBookFragment fragment = new TeacherBackClassCreateBookFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_teacher_back_class_create_book;
    }

    /**
     * The order matters: findView, then getParam, then initView. Running initView first would
     * touch view fields that are still null.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
        getParam();
        initView();
    }

    private void findView() {
        ctv_fragment_teacher_back_class_create_book = findViewById(R.id.ctv_fragment_teacher_back_class_create_book);
        rv_fragment_teacher_back_class_create_book_edition = findViewById(R.id.rv_fragment_teacher_back_class_create_book_edition);
    }

    /**
     * Filled only by loadBookData and read by every adapter callback; the adapter keeps no copy of
     * its own.
     */
    private List<ResultStudentBookTypeBean> bookList = new ArrayList<>();
    private MyEditionAdapter bookAdapter;
    private String studentId;
    private String studentName;
    private String classHourId;
    private String studentImg;
    private String classId;

    /**
     * Relies on the Bundle built by newInstance.
     */
    private void getParam() {
        studentId = getArguments().getString("studentId");
        studentName = getArguments().getString("studentName");
        studentImg = getArguments().getString("studentImg");
        classId = getArguments().getString("classId");
        classHourId = getArguments().getString("classHourId");
    }

    private void initView() {
        rv_fragment_teacher_back_class_create_book_edition.setLayoutManager(new LinearLayoutManager(getContext()));
        bookAdapter = new MyEditionAdapter();
        rv_fragment_teacher_back_class_create_book_edition.setAdapter(bookAdapter);

        //找歌曲
        ctv_fragment_teacher_back_class_create_book.setOnClickListener(v ->
                FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), TeacherBackClassCreateBookSongSearchFragment.newInstance(classId,
                        classHourId,
                        studentId,
                        studentName,
                        studentImg)));

        // Called after the adapter is attached, so that notifyDataSetChanged in the callback
        // refreshes a list that is already on screen.
        loadBookData();
    }

    private void loadBookData() {
        HttpRequestUtil.mRequestInterface.bookType("").enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String response) {
                // On error nothing changes, so any rows already shown stay in place.
                if (!isError) {
                    List<ResultStudentBookTypeBean> list = GsonUtil.getInstance().getGson().fromJson(response, new TypeToken<List<ResultStudentBookTypeBean>>(){}.getType());
                    // Clearing before adding makes a reload replace the rows instead of appending
                    // to them. If Gson returns null, for example for an empty body, the list ends
                    // up empty.
                    bookList.clear();
                    if (list != null) {
                        bookList.addAll(list);
                    }
                    bookAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Each row reads its item from bookList by adapter position, so the item count and bindings
     * track that list exactly.
     */
    private class MyEditionAdapter extends RecyclerView.Adapter {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_fragment_teacher_send_exer_edition, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
            // Glide loads the edition image asynchronously into the row's ImageView. A recycled
            // row gets a new load request each time it is bound.
            GlideApp.with(getContext()).load(bookList.get(i).getImgUrl()).into(((ViewHolder) viewHolder).iv_item_fragment_teacher_send_exer_edtion);
            ((ViewHolder) viewHolder).tv_item_fragment_teacher_send_exer_edition_name.setText(
                    SongEditionEnum.getMapValueByKey(bookList.get(i).getEdition()) + "\n\n" + "共" + bookList.get(i).getNumber() + "首");
            ((ViewHolder) viewHolder).cll_item_fragment_teacher_send_exer_edition.setTag(R.id.cll_item_fragment_teacher_send_exer_edition, i);
            ((ViewHolder) viewHolder).cll_item_fragment_teacher_send_exer_edition.setOnClickListener(v -> {

                // Reads the tag written during the most recent bind, so a recycled row opens the
                // item it now shows.
                int index = (int) v.getTag(R.id.cll_item_fragment_teacher_send_exer_edition);
                // Forwards the five ids together with the selected item's edition key, image URL
                // and sub-list. The sub-list is cast to a raw ArrayList to match the parameter of
                // newInstance.
                FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), TeacherBackClassCreateBookSongFragment.
                        newInstance(classId,
                                classHourId,
                                studentId,
                                studentName,
                                studentImg,
                                bookList.get(index).getEdition(),
                                bookList.get(index).getImgUrl(),
                                (ArrayList) bookList.get(index).getTextBookSubVos()));

            });
            // Rows are recycled, so both branches set the bottom margin. The wide margin goes only
            // to the last row of bookList.
            if (i == bookList.size() - 1) {
                ((RecyclerView.LayoutParams) ((ViewHolder) viewHolder).cll_item_fragment_teacher_send_exer_edition.getLayoutParams()).bottomMargin = (int) getResources().getDimension(R.dimen.dp_100);
            } else {
                ((RecyclerView.LayoutParams) ((ViewHolder) viewHolder).cll_item_fragment_teacher_send_exer_edition.getLayoutParams()).bottomMargin = (int) getResources().getDimension(com.chad.library.R.dimen.dp_4);
            }
        }

        /**
         * The count follows bookList, so the list stays empty until the first successful load.
         */
        @Override
        public int getItemCount() {
            return bookList.size();
        }

        /**
         * Holds the three row views, looked up once per inflated row rather than on every bind.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ColorLinearLayout cll_item_fragment_teacher_send_exer_edition;
            TextView tv_item_fragment_teacher_send_exer_edition_name;
            ImageView iv_item_fragment_teacher_send_exer_edtion;

            private ViewHolder(@NonNull View itemView) {
                super(itemView);
                cll_item_fragment_teacher_send_exer_edition = itemView.findViewById(R.id.cll_item_fragment_teacher_send_exer_edition);
                tv_item_fragment_teacher_send_exer_edition_name = itemView.findViewById(R.id.tv_item_fragment_teacher_send_exer_edition_name);
                iv_item_fragment_teacher_send_exer_edtion = itemView.findViewById(R.id.iv_item_fragment_teacher_send_exer_edtion);
            }
        }
    }
}
