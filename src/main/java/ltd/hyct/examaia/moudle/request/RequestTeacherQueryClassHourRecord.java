/*
 * Holds the class id, date string and student id for a class-hour record query. The constructor
 * sets all three at once, and setters can change them later.
 */
package ltd.hyct.examaia.moudle.request;

public class RequestTeacherQueryClassHourRecord {


    public RequestTeacherQueryClassHourRecord(String classId, String dateStr, String studentId) {
        this.classId = classId;
        this.dateStr = dateStr;
        this.studentId = studentId;
    }

    private String classId;
    /**
     * The date is kept as plain text; this class does not check its format.
     */
    private String dateStr;
    private String studentId;

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getDateStr() {
        return dateStr;
    }

    public void setDateStr(String dateStr) {
        this.dateStr = dateStr;
    }

    public String getStudentId() {
        return studentId;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }
}
