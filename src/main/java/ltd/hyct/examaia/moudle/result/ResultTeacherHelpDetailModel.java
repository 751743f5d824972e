package ltd.hyct.examaia.moudle.result;

public class ResultTeacherHelpDetailModel {
    private String questionCode;
    private double score;
    private String audioUrl;
    private String createTime;

    public String getQuestionCode() {
        return questionCode;
    }

    public double getScore() {
        return score;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getCreateTime() {
        return createTime;
    }
}
