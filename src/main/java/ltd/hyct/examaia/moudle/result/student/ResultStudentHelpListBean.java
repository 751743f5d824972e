/*
 * A list of a student's help requests, with one ItemsBean per request. Each item holds the
 * teacher's name and image, the class, the score, the text and voice content, a creation time and
 * the related question. Only ItemsBean is Serializable, so single items can go into a Bundle but
 * the wrapper cannot.
 */
package ltd.hyct.examaia.moudle.result.student;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ResultStudentHelpListBean {
    /**
     * Starts empty, so callers get a list rather than null when nothing replaces it.
     */
    private List<ItemsBean> items = new ArrayList<>();

    public List<ItemsBean> getItems() {
        return items;
    }

    public static class ItemsBean implements Serializable {
        private String seekHelpId;
        private String teacherName;
        private String teacherImgUrl;
        private String className;
        private double score;
        private String txtContent;
        private String voiceContent;
        private String createTime;
        /**
         * Serializing an ItemsBean also needs QuestionBean to be Serializable, which it is.
         */
        private ResultStudentQuestionListBean.QuestionBean question;

        public String getSeekHelpId() {
            return seekHelpId;
        }

        public String getTeacherName() {
            return teacherName;
        }

        public String getTeacherImgUrl() {
            return teacherImgUrl;
        }

        public String getClassName() {
            return className;
        }

        public double getScore() {
            return score;
        }

        public String getTxtContent() {
            return txtContent;
        }

        public String getVoiceContent() {
            return voiceContent;
        }

        public String getCreateTime() {
            return createTime;
        }

        public ResultStudentQuestionListBean.QuestionBean getQuestion() {
            return question;
        }
    }
}
