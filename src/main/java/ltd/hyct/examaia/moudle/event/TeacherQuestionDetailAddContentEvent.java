/*
 * Event that carries a teacher's comment on one question. It holds the paper, question and problem
 * ids that locate the question, plus the comment's text and audio content. All five values are
 * fixed in the constructor and read through getters.
 */
package ltd.hyct.examaia.moudle.event;

/**
 * 老师给某道题添加了评语
 */
public class TeacherQuestionDetailAddContentEvent {
    private String paperId;
    private String questionId;
    private String problemId;
    private String txtContent;
    private String audioContent;

    public TeacherQuestionDetailAddContentEvent(String paperId, String questionId, String problemId, String txtContent, String audioContent) {
        this.paperId = paperId;
        this.questionId = questionId;
        this.problemId = problemId;
        this.txtContent = txtContent;
        this.audioContent = audioContent;
    }

    public String getPaperId() {
        return paperId;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getProblemId() {
        return problemId;
    }

    public String getTxtContent() {
        return txtContent;
    }
}
