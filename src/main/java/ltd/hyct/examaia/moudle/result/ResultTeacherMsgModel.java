/*
 * One message for a teacher: its text, a student image url and a creation time string.
 */
package ltd.hyct.examaia.moudle.result;

public class ResultTeacherMsgModel {
    private String mesContent;
    private String studentImgUrl;
    private String createTime;

    public String getMesContent() {
        return mesContent;
    }

    public String getStudentImgUrl() {
        return studentImgUrl;
    }

    public String getCreateTime() {
        return createTime;
    }
}
