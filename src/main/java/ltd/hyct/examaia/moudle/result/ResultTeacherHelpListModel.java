/*
 * One student's help request as shown to a teacher. It records who asked, from which class, and
 * about which song, edition and volume, along with a score, a creation time and the related
 * question. status, txtContent and voiceContent are the only fields with setters, so they are the
 * values the app changes in place on an existing item.
 */
package ltd.hyct.examaia.moudle.result;

import java.io.Serializable;
import ltd.hyct.examaia.moudle.result.student.ResultStudentQuestionListBean;

public class ResultTeacherHelpListModel implements Serializable {
    private String seekHelpId;
    private int status;
    private String studentName;
    private String studentImgUrl;
    private String className;
    private String edition;
    private String volume;
    private String songName;
    private double score;
    private String txtContent;
    private String voiceContent;
    private String createTime;
    /**
     * QuestionBean is Serializable as well. A field of a non-serializable type here would make
     * serializing this bean fail.
     */
    private ResultStudentQuestionListBean.QuestionBean question;

    public String getSeekHelpId() {
        return seekHelpId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStudentName() {
        return studentName;
    }

    public String getStudentImgUrl() {
        return studentImgUrl;
    }

    public String getClassName() {
        return className;
    }

    public String getEdition() {
        return edition;
    }

    public String getVolume() {
        return volume;
    }

    public String getSongName() {
        return songName;
    }

    public double getScore() {
        return score;
    }

    public String getTxtContent() {
        return txtContent;
    }

    public void setTxtContent(String txtContent) {
        this.txtContent = txtContent;
    }

    public String getVoiceContent() {
        return voiceContent;
    }

    public void setVoiceContent(String voiceContent) {
        this.voiceContent = voiceContent;
    }

    public String getCreateTime() {
        return createTime;
    }

    public ResultStudentQuestionListBean.QuestionBean getQuestion() {
        return question;
    }
}
