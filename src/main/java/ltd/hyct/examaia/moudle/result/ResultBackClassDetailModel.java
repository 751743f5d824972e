/*
 * Read-only result for the detail of one class hour: a score, an audio url, the attached text and
 * voice content, and a creation time kept as a string. No setter or constructor exists, so only
 * the code that fills the object from a response sets these values.
 */
package ltd.hyct.examaia.moudle.result;

public class ResultBackClassDetailModel {
    private double score;
    private String audioUrl;
    private String txtContent;
    private String voiceContent;
    private String createTime;

    public double getScore() {
        return score;
    }

    public String getAudioUrl() {
        return audioUrl;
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
}
