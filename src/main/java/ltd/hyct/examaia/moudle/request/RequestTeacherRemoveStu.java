/*
 * Request body that names a class and the student to take out of it, both set at construction.
 */
package ltd.hyct.examaia.moudle.request;

public class RequestTeacherRemoveStu {
    private String classId;
    private String studentId;

    public RequestTeacherRemoveStu(String classId, String studentId) {
        this.classId = classId;
        this.studentId = studentId;
    }
}
