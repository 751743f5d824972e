/*
 * Request body that names the school and the class to create. Both fields stay null until their
 * setters are called.
 */
package ltd.hyct.examaia.moudle.request;

public class RequestCreateClass {
    private String schoolName;
    private String className;

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
