/*
 * Shows a teacher the questions one student has for a given paper and problem, loaded from the
 * server into a pull-to-refresh list. fetchData fills data, then resortData sorts every item by
 * question type into eight maps keyed by song id. It then folds each type-and-song group holding
 * more than one item into a single placeholder row. The maps keep every item from the response, so
 * tapping a row looks up its whole group and opens it in TeacherCheckQuestionListSecondFragment. A
 * text-content event on the main thread updates matching beans in both data and the maps.
 */
package ltd.hyct.examaia.fragment.teacher.exercise;

import android.graphics.Color;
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

import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.enums.QuestionResourceEnum;
import ltd.hyct.examaia.enums.QuestionResourceImgEnum;
import ltd.hyct.examaia.moudle.event.TeacherQuestionDetailAddContentEvent;
import ltd.hyct.examaia.moudle.result.student.ResultStudentQuestionListBean;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.common.DeviceUtil;
import ltd.ityll.pianopre_school_education.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The four values in the argument bundle are expected to come from newInstance, since getParam
 * reads them back by the same keys once the view exists.
 */
public class TeacherCheckQuestionListFragment extends BaseFragment {
    private String title, paperId, problemId, studentId;//"title", title; "paperId", paperId; "problemId", problemId; "studentId", studentId
    private SmartRefreshLayout refreshLayout;
    /**
     * Each of the eight maps holds items of one question type, keyed by song id in first-seen
     * order, and each list keeps the server's order; all are cleared and rebuilt on every
     * successful fetch.
     */
    private LinkedHashMap<String, ArrayList<ResultStudentQuestionListBean>> hashSingPitchMap = new LinkedHashMap<>();
    private LinkedHashMap<String, ArrayList<ResultStudentQuestionListBean>> hashSingMelodyMap = new LinkedHashMap<>();
    private LinkedHashMap<String, ArrayList<ResultStudentQuestionListBean>> hashSingFingerMap = new LinkedHashMap<>();
    private LinkedHashMap<String, ArrayList<ResultStudentQuestionListBean>> hashPlayPitchMap = new LinkedHashMap<>();
    private LinkedHashMap<String, ArrayList<ResultStudentQuestionListBean>> hashClauseLeftMap = new LinkedHashMap<>();
    private LinkedHashMap<String, ArrayList<ResultStudentQuestionListBean>> hashClauseRightMap = new LinkedHashMap<>();
    private LinkedHashMap<String, ArrayList<ResultStudentQuestionListBean>> hashClauseMap = new LinkedHashMap<>();
    private LinkedHashMap<String, ArrayList<ResultStudentQuestionListBean>> hashFullPerformanceMap = new LinkedHashMap<>();
    /**
     * Distinct song ids in the order they first appear in the response, used to run resetMap once
     * per song for every type.
     */
    private ArrayList<String> songIdList = new ArrayList<>();
    private MyAdapter adapter;
    /**
     * Rows the adapter shows. After resortData this holds ungrouped items as received plus one
     * placeholder per folded group, so it is shorter than the maps combined whenever a group had
     * several items.
     */
    private List<ResultStudentQuestionListBean> data = new ArrayList<>();

    /**
     * Packs the four strings under the keys getParam reads; any of them may be null and is then
     * passed on unchanged to the request.
     */
    public static TeacherCheckQuestionListFragment newInstance(String title, String paperId, String problemId, String studentId) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("paperId", paperId);
        args.putString("problemId", problemId);
        args.putString("studentId", studentId);
        TeacherCheckQuestionListFragment fragment = new TeacherCheckQuestionListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * getArguments() returns null for a fragment created without setArguments, so this only works
     * for instances built through newInstance.
     */
    private void getParam() {
        title = getArguments().getString("title");
        paperId = getArguments().getString("paperId");
        problemId = getArguments().getString("problemId");
        studentId = getArguments().getString("studentId");
    }

    /**
     * Runs on the main thread, so it can change data and the maps without racing the adapter. It
     * acts only when both the paper id and the problem id match this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainThreadEvent(TeacherQuestionDetailAddContentEvent mainThreadEvent) {
        try {
            if (mainThreadEvent.getPaperId().equals(paperId)) {
                if (mainThreadEvent.getProblemId().equals(problemId)) {
                    // Folded groups live only in the maps, not as rows in data, so both are walked
                    // to reach every copy of the question.
                    for (int i = 0; i < data.size(); i++) {
                        if (mainThreadEvent.getQuestionId().equals(data.get(i).getQuestionId())) {
                            data.get(i).setTextContent(mainThreadEvent.getTxtContent());
                        }
                    }
                    // Walks all eight maps because the event carries only a question id, not its
                    // type or song.
                    for (LinkedHashMap<String, ArrayList<ResultStudentQuestionListBean>> map : Arrays.asList(hashSingPitchMap, hashSingMelodyMap, hashSingFingerMap, hashPlayPitchMap, hashClauseLeftMap, hashClauseRightMap, hashClauseMap, hashFullPerformanceMap)) {
                        for (ArrayList<ResultStudentQuestionListBean> list : map.values()) {
                            for (ResultStudentQuestionListBean bean : list) {
                                if (mainThreadEvent.getQuestionId().equals(bean.getQuestionId())) {
                                    bean.setTextContent(mainThreadEvent.getTxtContent());
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getParam();
        ImageView iv_back = findViewById(R.id.iv_back);
        TextView tv_title = findViewById(R.id.tv_title);
        refreshLayout = findViewById(R.id.refresh_layout);
        RecyclerView recycle = findViewById(R.id.recycle);
        tv_title.setText(title);
        iv_back.setOnClickListener(v -> getHostActivity().finish());
        // Only pull-to-refresh is enabled; a refresh calls fetchData again, which replaces the
        // whole list.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(refreshLayout -> fetchData());
        adapter = new MyAdapter();
        recycle.setAdapter(adapter);
        recycle.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        // Adds a bottom gap of 10 dp, converted to pixels, after every row, including the last.
        recycle.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, int itemPosition, @NonNull RecyclerView parent) {
                outRect.bottom = DeviceUtil.dip2px(getHostActivity(), 10);
            }
        });
        // The dialog is dismissed in the callback whether the request succeeds or fails.
        showLoadingDialog();
        fetchData();
    }

    /**
     * 获取题目列表
     */
    private void fetchData() {
        // Sends the three ids as a string map; the response body is a JSON array of question
        // beans.
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("paperId", paperId);
        paramsMap.put("problemId", problemId);
        paramsMap.put("studentId", studentId);
        HttpRequestUtil.mRequestInterface.teacherQueryPaperQuestionTeacherList(paramsMap).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String msg) {
                // Both the loading dialog and the refresh spinner are stopped first, so neither
                // stays visible after an error.
                dismissLoadingDialog();
                refreshLayout.finishRefresh();
                if (!isError) {
                    // data is cleared only on success, so a failed refresh keeps the rows already
                    // shown.
                    data.clear();
                    List<ResultStudentQuestionListBean> classList = GsonUtil.getInstance().getGson().fromJson(msg, new TypeToken<List<ResultStudentQuestionListBean>>() {
                    }.getType());
                    data.addAll(classList);
                    // resortData needs the full response in data because it builds the maps from
                    // it. It must finish before notifyDataSetChanged, since it inserts and removes
                    // rows.
                    resortData();
                    adapter.notifyDataSetChanged();
                } else {
                    toast(msg);
                }
            }
        });
    }

    /**
     * Appends the item to the list for its song id, creating the list on first sight. For example,
     * two singing-melody items for song "A" give hashSingMelodyMap {A: [first, second]}.
     */
    private void collectData(ResultStudentQuestionListBean it, LinkedHashMap<String, ArrayList<ResultStudentQuestionListBean>> hashMap) {
        if (hashMap.containsKey(it.getQuestion().getSongId())) {
            hashMap.get(it.getQuestion().getSongId()).add(it);
        } else {
            ArrayList<ResultStudentQuestionListBean> lo = new ArrayList<>();
            lo.add(it);
            hashMap.put(it.getQuestion().getSongId(), lo);
        }
    }

    /**
     * Folds one type-and-song group into a single row when it has more than one item. Example:
     * data [q1(A, pitch, paperId set), q2(A, pitch, paperId set), q3(A, playing)]. Here the map
     * holds A to [q1, q2]. A placeholder is inserted at index 0, giving [ph, q1, q2, q3], and q1
     * and q2 are then removed, leaving [ph, q3].
     */
    private void resetMap(String key, LinkedHashMap<String, ArrayList<ResultStudentQuestionListBean>> hashMap, String type) {
        if (hashMap.get(key) != null) {
            if (hashMap.get(key).size() > 1) {//多条
                // Inserts the placeholder at the first matching row so it takes that row's place
                // in the list; break keeps it to exactly one insert.
                for (int position = 0; position < data.size(); position++) {
                    if (data.get(position).getQuestion().getSongId().equals(key) && data.get(position).getQuestion().getType().equals(type)) {
                        ResultStudentQuestionListBean newBean = new ResultStudentQuestionListBean();
                        newBean.setQuestion(data.get(position).getQuestion());
                        // A null paper id counts as empty for TextUtils.isEmpty, so the removal
                        // loop below passes over the new placeholder.
                        newBean.setPaperId(null);
                        data.add(position, newBean);
                        break;
                    }
                }
                // Scans backwards so each removal does not shift the indices still to be visited.
                // Matching rows with an empty paper id stay in data next to the placeholder.
                for (int i = data.size() - 1; i >= 0; i--) {
                    if (!TextUtils.isEmpty(data.get(i).getPaperId())) {//有成绩的是删除
                        if (data.get(i).getQuestion().getSongId().equals(key) && data.get(i).getQuestion().getType().equals(type)) {
                            data.remove(i);
                        }
                    }
                }
            } else {//单条
                return;
            }

        }
    }

    /**
     * All maps and songIdList are cleared first so a refresh does not add to the previous
     * response's groups.
     */
    private void resortData() {
        hashSingPitchMap.clear();
        hashSingMelodyMap.clear();
        hashSingFingerMap.clear();
        hashPlayPitchMap.clear();
        hashClauseLeftMap.clear();
        hashClauseRightMap.clear();
        hashClauseMap.clear();
        hashFullPerformanceMap.clear();
        songIdList.clear();
        //加入集合中
        for (ResultStudentQuestionListBean next : data) {
            ResultStudentQuestionListBean it = next;
            // Keeps first-seen order of song ids, so groups are folded song by song in response
            // order.
            if (!songIdList.contains(it.getQuestion().getSongId())) {//songIdList去除相同项
                songIdList.add(it.getQuestion().getSongId());
            }
            // An item whose type matches none of the eight keys stays in data but goes into no
            // map.
            if (it.getQuestion().getType().equals(QuestionResourceEnum.SINGING_MELODY.getKey())) {
                collectData(it, hashSingMelodyMap);
            } else if (it.getQuestion().getType().equals(QuestionResourceEnum.SINGING_PITCH.getKey())) {
                collectData(it, hashSingPitchMap);
            } else if (it.getQuestion().getType().equals(QuestionResourceEnum.SINGING_FINGERING.getKey())) {
                collectData(it, hashSingFingerMap);
            } else if (it.getQuestion().getType().equals(QuestionResourceEnum.PLAYING_PITCH.getKey())) {
                collectData(it, hashPlayPitchMap);
            } else if (it.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey())) {
                collectData(it, hashClauseLeftMap);
            } else if (it.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey())) {
                collectData(it, hashClauseRightMap);
            } else if (it.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING.getKey())) {
                collectData(it, hashClauseMap);
            } else if (it.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey())) {
                collectData(it, hashFullPerformanceMap);
            }
        }
        //处理只留未做的一条
        for (String songId : songIdList) {
            resetMap(songId, hashSingPitchMap, QuestionResourceEnum.SINGING_PITCH.getKey());
            resetMap(songId, hashSingMelodyMap, QuestionResourceEnum.SINGING_MELODY.getKey());
            resetMap(songId, hashSingFingerMap, QuestionResourceEnum.SINGING_FINGERING.getKey());
            resetMap(songId, hashPlayPitchMap, QuestionResourceEnum.PLAYING_PITCH.getKey());
            resetMap(songId, hashClauseLeftMap, QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey());
            resetMap(songId, hashClauseRightMap, QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey());
            resetMap(songId, hashClauseMap, QuestionResourceEnum.CLAUSE_PLAYING.getKey());
            resetMap(songId, hashFullPerformanceMap, QuestionResourceEnum.FULL_PERFORMANCE.getKey());
        }

    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_teacher_check_question_list;
    }


    /**
     * Holds the item's outer click target, its background container and the two text views for the
     * type label and song name.
     */
    private static class VH extends RecyclerView.ViewHolder {
        LinearLayout ll_item_teacher_check_question_list;
        LinearLayout ll_item_teacher_check_question_list_content;
        TextView tv_item_kill_task_title;
        TextView tv_item_kill_task_name;

        VH(@NonNull View itemView) {
            super(itemView);
            ll_item_teacher_check_question_list = itemView.findViewById(R.id.ll_item_teacher_check_question_list);
            ll_item_teacher_check_question_list_content = itemView.findViewById(R.id.ll_item_teacher_check_question_list_content);
            tv_item_kill_task_title = itemView.findViewById(R.id.tv_item_teacher_check_question_list_title);
            tv_item_kill_task_name = itemView.findViewById(R.id.tv_item_teacher_check_question_list_name);
        }
    }


    /**
     * Binds each row of data to a type label, song name and type-specific background, and opens
     * the row's group on tap.
     */
    private class MyAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(getHostActivity()).inflate(R.layout.item_teacher_check_question_list, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
            try {
                // Reads the holder's current adapter position rather than the position argument;
                // any exception while binding is caught here and printed.
                final ResultStudentQuestionListBean it = data.get(viewHolder.getAdapterPosition());
                ((VH) viewHolder).tv_item_kill_task_title.setText((QuestionResourceEnum.getMapValueByKey(it.getQuestion().getType())));
                ((VH) viewHolder).tv_item_kill_task_name.setText(it.getQuestion().getSong());
                ((VH) viewHolder).ll_item_teacher_check_question_list_content.setBackgroundResource(QuestionResourceImgEnum.getMapValueByKey(it.getQuestion().getType()));//设置背景
                // Singing-pitch rows use two fixed hex text colours of their own; every other type
                // gets white text.
                if (it.getQuestion().getType().equals(QuestionResourceEnum.SINGING_PITCH.getKey())) {
                    ((VH) viewHolder).tv_item_kill_task_title.setTextColor(Color.parseColor("#8C3202"));
                    ((VH) viewHolder).tv_item_kill_task_name.setTextColor(Color.parseColor("#A45E37"));
                } else {
                    ((VH) viewHolder).tv_item_kill_task_title.setTextColor(Color.parseColor("#FFFFFF"));
                    ((VH) viewHolder).tv_item_kill_task_name.setTextColor(Color.parseColor("#FFFFFF"));
                }

                ((VH) viewHolder).ll_item_teacher_check_question_list.setOnClickListener(view -> {
                    // Picks the map matching the row's type; any type not tested earlier falls
                    // through to the full-performance map. For a type outside the eight, or a song
                    // with no entry, tempList is null.
                    ArrayList<ResultStudentQuestionListBean> tempList;
                    if (it.getQuestion().getType().equals(QuestionResourceEnum.SINGING_PITCH.getKey())) {
                        tempList = hashSingPitchMap.get(it.getQuestion().getSongId());
                    } else if (it.getQuestion().getType().equals(QuestionResourceEnum.SINGING_MELODY.getKey())) {
                        tempList = hashSingMelodyMap.get(it.getQuestion().getSongId());
                    } else if (it.getQuestion().getType().equals(QuestionResourceEnum.SINGING_FINGERING.getKey())) {
                        tempList = hashSingFingerMap.get(it.getQuestion().getSongId());
                    } else if (it.getQuestion().getType().equals(QuestionResourceEnum.PLAYING_PITCH.getKey())) {
                        tempList = hashPlayPitchMap.get(it.getQuestion().getSongId());
                    } else if (it.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_LEFT.getKey())) {
                        tempList = hashClauseLeftMap.get(it.getQuestion().getSongId());
                    } else if (it.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING_RIGHT.getKey())) {
                        tempList = hashClauseRightMap.get(it.getQuestion().getSongId());
                    } else if (it.getQuestion().getType().equals(QuestionResourceEnum.CLAUSE_PLAYING.getKey())) {
                        tempList = hashClauseMap.get(it.getQuestion().getSongId());
                    } else {
                        tempList = hashFullPerformanceMap.get(it.getQuestion().getSongId());
                    }

                    // Opens the second-level list in a new host activity, passing the song name,
                    // the screen's ids, the type and the group's full list from the map rather
                    // than the single row.
                    FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), TeacherCheckQuestionListSecondFragment.newInstance(it.getQuestion().getSong(), paperId, problemId, studentId, it.getQuestion().getType(), tempList));
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Counts the rows in data after folding, not the original response.
            return data.size();
        }
    }

}
