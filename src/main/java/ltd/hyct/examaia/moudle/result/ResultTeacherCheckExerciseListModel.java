package ltd.hyct.examaia.moudle.result;

import java.util.ArrayList;
import java.util.List;

/**
 * A problem as a teacher checks it: the problem id, a count of days, its begin time, its songs and
 * its papers. songs is typed List<Object>, so callers must cast its items. Each paper entry
 * carries only a paper id.
 */
public class ResultTeacherCheckExerciseListModel {
    private String problemId;
    private int days;
    private String problemBeginTime;
    /**
     * Both lists start empty rather than null.
     */
    private List<Object> songs = new ArrayList<>();
    private List<PapersBean> papers = new ArrayList<>();

    public String getProblemId() {
        return problemId;
    }

    public int getDays() {
        return days;
    }

    public String getProblemBeginTime() {
        return problemBeginTime;
    }

    public List<Object> getSongs() {
        return songs;
    }

    public List<PapersBean> getPapers() {
        return papers;
    }

    public static class PapersBean {
        private String paperId;

        public String getPaperId() {
            return paperId;
        }
    }
}
