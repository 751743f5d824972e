/*
 * Request body for a new class hour; it holds only the owning class's id.
 */
package ltd.hyct.examaia.moudle.request;

public class RequestCreateClassHour {
    private String classId;

    public RequestCreateClassHour(String classId) {
        this.classId = classId;
    }
}
