/*
 * One question as listed for a student: how many times it must be answered, how many are done, the
 * highest answer score, and the song question it belongs to. Beans order by the public sort field,
 * so sorting restores the order of the list they came from. Two beans with the same sort compare
 * as equal, so a TreeSet keeps only one of them. QuestionBean is equal by songId alone, so a
 * HashSet of them holds one entry per song.
 */
package ltd.hyct.examaia.moudle.result.student;

import java.io.Serializable;
import java.util.Objects;

public class ResultStudentQuestionListBean implements Serializable, Comparable<ResultStudentQuestionListBean> {
    private String questionId;
    private String paperId;
    private int paperNum;
    private String questionCode;
    private String textContent;
    private int times;
    private int completedNum;
    private double maxAnswerScore;
    private QuestionBean question;
    /**
     * Index in the list it came in, set by StudentsExeQuestionBean.prepareData.
     */
    public int sort;
    public boolean alpha;

    public String getQuestionId() {
        return questionId;
    }

    public String getPaperId() {
        return paperId;
    }

    public void setPaperId(String paperId) {
        this.paperId = paperId;
    }

    public int getPaperNum() {
        return paperNum;
    }

    public String getQuestionCode() {
        return questionCode;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public int getTimes() {
        return times;
    }

    public int getCompletedNum() {
        return completedNum;
    }

    public void setCompletedNum(int completedNum) {
        this.completedNum = completedNum;
    }

    public double getMaxAnswerScore() {
        return maxAnswerScore;
    }

    public void setMaxAnswerScore(double maxAnswerScore) {
        this.maxAnswerScore = maxAnswerScore;
    }

    public QuestionBean getQuestion() {
        return question;
    }

    public void setQuestion(QuestionBean question) {
        this.question = question;
    }

    /**
     * True once the question has been answered its required number of times.
     */
    public boolean done() {
        // For example, times 3 with completedNum 3 gives true. When times is 0, the question
        // counts as done from the start.
        return completedNum >= times;
    }

    @Override
    public int compareTo(ResultStudentQuestionListBean o) {
        // Integer.compare cannot overflow, whereas sort - o.sort could for values far apart.
        return Integer.compare(sort, o.sort);
    }

    /**
     * Serializable, so the outer beans that hold it can be serialized too.
     */
    public static class QuestionBean implements Serializable {
        private String id;
        private String songId;
        private String song;
        private String edition;
        private String volume;
        private String type;
        private String url;
        private String videoUrl;

        public String getId() {
            return id;
        }

        public String getSongId() {
            return songId;
        }

        public String getSong() {
            return song;
        }

        public String getEdition() {
            return edition;
        }

        public String getVolume() {
            return volume;
        }

        public String getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        /**
         * Questions of one song are equal: the question list offers one demo video a song.
         */
        @Override
        public boolean equals(Object o) {
            // Objects.equals treats two null songIds as equal. Any subclass instance also passes
            // the instanceof check.
            return o instanceof QuestionBean && Objects.equals(songId, ((QuestionBean) o).songId);
        }

        @Override
        public int hashCode() {
            // Hashes songId alone to stay consistent with equals; a null songId hashes to 0.
            return Objects.hashCode(songId);
        }
    }
}
