/*
 * Request body for editing a class. classId selects the class, and schoolName and className carry
 * the new values. Each field is null until its setter is called.
 */
package ltd.hyct.examaia.moudle.request;

public class RequestUpdateClass {
    private String classId;
    private String schoolName;
    private String className;

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
