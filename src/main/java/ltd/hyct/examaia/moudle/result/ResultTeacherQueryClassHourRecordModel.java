/*
 * Holds one class-hour record as five strings: the class-hour id, the entry and leave times, and
 * the text and voice content. Each field is null until its setter runs.
 */
package ltd.hyct.examaia.moudle.result;

public class ResultTeacherQueryClassHourRecordModel extends ResultBaseModel {
    private String classHourId;
    /**
     * The time is kept as text in whatever format it was supplied. Nothing here parses or compares
     * it, so any ordering is left to the reader of the model.
     */
    private String intoClassTime;
    private String leaveClassTime;
    private String txtContent;
    private String voiceContent;
    public String getClassHourId() {
        return classHourId;
    }

    public void setClassHourId(String classHourId) {
        this.classHourId = classHourId;
    }

    public String getIntoClassTime() {
        return intoClassTime;
    }

    public void setIntoClassTime(String intoClassTime) {
        this.intoClassTime = intoClassTime;
    }

    public String getLeaveClassTime() {
        return leaveClassTime;
    }

    public void setLeaveClassTime(String leaveClassTime) {
        this.leaveClassTime = leaveClassTime;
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
}
