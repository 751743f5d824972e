/*
 * Request body that attaches a teacher's text and voice content to one class hour. All three
 * values are fixed at construction.
 */
package ltd.hyct.examaia.moudle.request;

public class RequestTeacherAddClassHourContent {
    private String classHourId;
    private String txtContent;
    private String voiceContent;

    public RequestTeacherAddClassHourContent(String classHourId, String txtContent, String voiceContent) {
        this.classHourId = classHourId;
        this.txtContent = txtContent;
        this.voiceContent = voiceContent;
    }
}
