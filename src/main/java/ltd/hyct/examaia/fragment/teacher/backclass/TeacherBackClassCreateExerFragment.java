/*
 * Shows the newest record from teacherQueryAnewProblemRecordNewest for one student in a class,
 * with its songs grouped by edition and volume. onViewCreated finds the views, reads the
 * arguments, sets up the list and calls loadData. loadData posts classId and studentId, parses the
 * reply into songList and swaps in a fresh adapter. The adapter turns songList into unique
 * edition-volume keys, one row each, and lists that group's songs inside the row. Tapping a song
 * hands its first whole-song URL to ZipFileManager; on success it opens
 * TeacherBackClassWholeSongFragment in a new activity and finishes this one.
 */
package ltd.hyct.examaia.fragment.teacher.backclass;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.enums.SongEditionEnum;
import ltd.hyct.examaia.enums.SongVolumeEnum;
import ltd.hyct.examaia.file.FileDownloanListener;
import ltd.hyct.examaia.file.ZipFileManager;
import ltd.hyct.examaia.moudle.result.ResultBoosSongsModel;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.weiget.ColorRelativeLayout;
import ltd.ityll.pianopre_school_education.R;

import org.json.JSONArray;
import org.json.JSONException;

public class TeacherBackClassCreateExerFragment extends BaseFragment {
    private RecyclerView rv_fragment_teacher_back_class_create_exer;
    private LinearLayout ll_fragment_teacher_back_class_create_exer_no_data;
    /**
     * Filled by loadData and read by MyCollectionAdapter, so the adapter must be rebuilt after
     * every reload to pick up new groups.
     */
    private ArrayList<ResultBoosSongsModel> songList = new ArrayList<>();

    String studentId ;
    private String studentName ;
    private String studentImg ;
    String classId ;
    String classHourId ;

    /**
     * The arguments travel in a Bundle under fixed keys, and getParam reads them back under the
     * same keys, so the two must be changed together.
     */
    public static TeacherBackClassCreateExerFragment newInstance(String classId, String classHourId,
                String studentId, String studentName, String studentImg) {

        Bundle bundle = new Bundle();
        bundle.putString("studentId", studentId);
        bundle.putString("studentName", studentName);
        bundle.putString("studentImg", studentImg);
        bundle.putString("classId", classId);
        bundle.putString("classHourId", classHourId);

        TeacherBackClassCreateExerFragment fragment = new TeacherBackClassCreateExerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void getParam() {
        studentId = getArguments().getString("studentId");
        studentName = getArguments().getString("studentName");
        studentImg = getArguments().getString("studentImg");
        classId = getArguments().getString("classId");
        classHourId = getArguments().getString("classHourId");
    }

    /**
     * Order matters: views must be found before initView uses them, and arguments must be read
     * before loadData sends classId and studentId.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
        getParam();
        initView();
        loadData();
    }

    private void findView() {
        rv_fragment_teacher_back_class_create_exer = findViewById(R.id.rv_fragment_teacher_back_class_create_exer);
        ll_fragment_teacher_back_class_create_exer_no_data = findViewById(R.id.ll_fragment_teacher_back_class_create_exer_no_data);
    }

    private void initView() {
        rv_fragment_teacher_back_class_create_exer.setLayoutManager(new LinearLayoutManager(getContext()));

        // The no-data panel doubles as a retry button, re-running the whole request.
        ll_fragment_teacher_back_class_create_exer_no_data.setOnClickListener(view -> {
            loadData();
        });
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_teacher_back_class_create_exer;
    }

    /**
     * Shows loading until the callback, then rebuilds songList from scratch; when isError is true
     * nothing else changes and the old list and views stay as they were.
     */
    private void loadData() {
        showLoading();
        Map<String, String> params = new HashMap<>();
        params.put("classId", classId);
        params.put("studentId", studentId);
        HttpRequestUtil.mRequestInterface.teacherQueryAnewProblemRecordNewest(params).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String resultMsg) {
                dismissLoading();
                if (!isError) {
                    songList.clear();
                    try {
                        // An empty reply leaves songList empty, so the finally block shows the
                        // no-data panel.
                        if (!TextUtils.isEmpty(resultMsg)) {
                            // The reply must be a JSON array; Gson then maps each element to a
                            // ResultBoosSongsModel.
                            JSONArray array = new JSONArray(resultMsg);
                            ResultBoosSongsModel[] models = GsonUtil.getInstance().getGson().fromJson(array.toString(), ResultBoosSongsModel[].class);
                            Collections.addAll(songList, models);
                        }
                    } catch (JSONException ignore) {
                        ignore.printStackTrace();
                        rv_fragment_teacher_back_class_create_exer.setAdapter(new MyCollectionAdapter());
                    } finally {
                        // Runs after both success and a parse failure, so a reply that cannot be
                        // parsed also ends with the no-data panel.
                        if (songList.size() <= 0) {
                            ll_fragment_teacher_back_class_create_exer_no_data.setVisibility(View.VISIBLE);
                            rv_fragment_teacher_back_class_create_exer.setVisibility(View.GONE);
                        } else {
                            ll_fragment_teacher_back_class_create_exer_no_data.setVisibility(View.GONE);
                            rv_fragment_teacher_back_class_create_exer.setVisibility(View.VISIBLE);
                            rv_fragment_teacher_back_class_create_exer.setAdapter(new MyCollectionAdapter());
                        }
                    }
                }
            }
        });
    }

    /**
     * Each row is one distinct edition-volume pair, and a row's song list is rebuilt from songList
     * on every bind.
     */
    class MyCollectionAdapter extends RecyclerView.Adapter {

        private ArrayList<String> editionList = new ArrayList<>();

        /**
         * Builds keys as edition + "-" + volume, keeping only the first of any duplicate; e.g.
         * songs (A,1), (A,1), (B,2) give keys "A-1" and "B-2", so two rows.
         */
        public MyCollectionAdapter() {
            for (int i = 0; i < songList.size(); i++) {
                if (!editionList.contains(songList.get(i).getEdition() + "-" + songList.get(i).getVolume())) {
                    editionList.add(songList.get(i).getEdition() + "-" + songList.get(i).getVolume());
                }
            }
            // Sorting needs List.sort from API 24, so below that the keys stay in the order they
            // were first seen in the reply.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                editionList.sort((o1, o2) -> o1.compareTo(o2));
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_teacher_back_class_exer, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // The key is split back at "-": part 0 is the edition and part 1 the volume, each
            // shown through its enum's getMapValueByKey lookup.
            viewHolder.tv_item_dialog_teacher_back_class_exer_edition.setText("·" + SongEditionEnum.getMapValueByKey(editionList.get(position).split("-")[0]));
            viewHolder.tv_item_dialog_teacher_back_class_exer_volume.setText(SongVolumeEnum.getMapValueByKey(editionList.get(position).split("-")[1]));

            // Collects the songs whose edition and volume equal this row's key; for key "A-1" in
            // the example above the count reads 曲目(2）.
            ArrayList<ResultBoosSongsModel> list = new ArrayList<>();
            for (int i = 0; i < songList.size(); i++) {
                if (songList.get(i).getEdition().equals(editionList.get(position).split("-")[0]) && songList.get(i).getVolume().equals(editionList.get(position).split("-")[1]))
                    list.add(songList.get(i));
            }
            viewHolder.tv_item_dialog_teacher_back_class_exer_num.setText("曲目(" + list.size() + "）");

            // Holders are recycled, so the previous row's song views must be cleared or they would
            // pile up under the new ones.
            viewHolder.ll_item_dialog_teacher_back_class_exer.removeAllViews();
            for (int i = 0; i < list.size(); i++) {
                View v = LayoutInflater.from(getContext()).inflate(R.layout.item_teacher_back_class_exer_item, viewHolder.ll_item_dialog_teacher_back_class_exer, false);
                TextView tv_item_teacher_back_class_exer_item_name = v.findViewById(R.id.tv_item_teacher_back_class_exer_item_name);
                tv_item_teacher_back_class_exer_item_name.setText(list.get(i).getSong());
                // The tag stores the song's index in this row's list, and the click listener reads
                // it back to pick the song.
                tv_item_teacher_back_class_exer_item_name.setTag(R.id.tv_item_teacher_back_class_exer_item_name, i);
                tv_item_teacher_back_class_exer_item_name.setOnClickListener(view -> {
                    int index = (int) view.getTag(R.id.tv_item_teacher_back_class_exer_item_name);
                    // Only the first whole-song URL is used; a song with none shows a toast
                    // instead of opening anything.
                    if (list.get(index).getWholeSongUrls().size() > 0) {
                        ZipFileManager.getInstance().getZipDir(list.get(index).getWholeSongUrls().get(0).getUrl(), TeacherBackClassCreateExerFragment.this, new FileDownloanListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onProgress(int progress) {
                            }

                            // The download path goes to the whole-song screen with the song's id,
                            // edition, volume and name plus the class, class hour and student, and
                            // the current activity is then closed.
                            @Override
                            public void onFinish(String path) {
                                FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(),
                                        TeacherBackClassWholeSongFragment.newInstance(path, classId, classHourId, list.get(index).getEdition(),
                                                list.get(index).getVolume(), list.get(index).getId(), list.get(index).getSong(), studentId));
                                getHostActivity().finish();
                            }

                            @Override
                            public void onFail(String errorInfo) {
                                toast(errorInfo);
                            }
                        });
                    } else {
                        toast("资源异常，请重试");
                    }
                });
                viewHolder.ll_item_dialog_teacher_back_class_exer.addView(v);
            }
        }

        /**
         * One row per distinct edition-volume key, not per song.
         */
        @Override
        public int getItemCount() {
            return editionList.size();
        }

        /**
         * Caches the row's header texts and the container that receives one inflated view per
         * song.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ColorRelativeLayout crl_item_dialog_teacher_back_class_exer;
            TextView tv_item_dialog_teacher_back_class_exer_edition;
            TextView tv_item_dialog_teacher_back_class_exer_volume;
            TextView tv_item_dialog_teacher_back_class_exer_num;
            LinearLayout ll_item_dialog_teacher_back_class_exer;

            private ViewHolder(View itemView) {
                super(itemView);
                crl_item_dialog_teacher_back_class_exer = itemView.findViewById(R.id.crl_item_dialog_teacher_back_class_exer);
                ll_item_dialog_teacher_back_class_exer = itemView.findViewById(R.id.ll_item_dialog_teacher_back_class_exer);
                tv_item_dialog_teacher_back_class_exer_edition = itemView.findViewById(R.id.tv_item_dialog_teacher_back_class_exer_edition);
                tv_item_dialog_teacher_back_class_exer_volume = itemView.findViewById(R.id.tv_item_dialog_teacher_back_class_exer_volume);
                tv_item_dialog_teacher_back_class_exer_num = itemView.findViewById(R.id.tv_item_dialog_teacher_back_class_exer_num);
            }
        }
    }
}
