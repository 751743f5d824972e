/*
 * Describes one class member: student id, name and image URL as strings, plus a VIP flag. Unlike
 * several sibling result models, it does not extend ResultBaseModel.
 */
package ltd.hyct.examaia.moudle.result;

public class ResultClassMemberModel {

    private String studentId;
    private String studentImgUrl;
    private String studentName;
    /**
     * Starts as false, so a member reads as non-VIP until setHasVip(true) is called.
     */
    private boolean hasVip = false;

    public String getStudentId() {
        return studentId;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public String getStudentImgUrl() {
        return studentImgUrl;
    }

    public void setStudentImgUrl(String studentImgUrl) {
        this.studentImgUrl = studentImgUrl;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public boolean isHasVip() {
        return hasVip;
    }

    public void setHasVip(boolean hasVip) {
        this.hasVip = hasVip;
    }
}
