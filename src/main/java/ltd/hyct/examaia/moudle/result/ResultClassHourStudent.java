/*
 * One student attached to a class hour. It holds the class hour's id and the student's id, name
 * and image url, and has only getters.
 */
package ltd.hyct.examaia.moudle.result;

public class ResultClassHourStudent {
    private String classHourId;
    private String studentId;
    private String studentName;
    private String studentImgUrl;

    public String getClassHourId() {
        return classHourId;
    }

    public String getStudentId() {
        return studentId;
    }

    public String getStudentName() {
        return studentName;
    }

    public String getStudentImgUrl() {
        return studentImgUrl;
    }
}
