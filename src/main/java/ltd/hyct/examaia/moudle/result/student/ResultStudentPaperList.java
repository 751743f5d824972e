/*
 * A student's current problem: a count of days, its begin time, a voice url and its papers. Each
 * PapersBean links a paper id to a problem id and pairs completedNum with totalNum, for example 3
 * of 5.
 */
package ltd.hyct.examaia.moudle.result.student;

import java.util.ArrayList;
import java.util.List;

public class ResultStudentPaperList {
    private int days;
    private String problemBeginTime;
    private String voiceUrl;
    /**
     * Starts empty, so getPapers returns a list rather than null when nothing replaces it.
     */
    private List<PapersBean> papers = new ArrayList<>();

    public int getDays() {
        return days;
    }

    public String getProblemBeginTime() {
        return problemBeginTime;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public List<PapersBean> getPapers() {
        return papers;
    }

    public static class PapersBean {
        private String paperId;
        private String problemId;
        private int completedNum;
        private int totalNum;

        public String getPaperId() {
            return paperId;
        }

        public String getProblemId() {
            return problemId;
        }

        public int getCompletedNum() {
            return completedNum;
        }

        public int getTotalNum() {
            return totalNum;
        }
    }
}
