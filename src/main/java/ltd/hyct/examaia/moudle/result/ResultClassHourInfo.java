/*
 * Carries only a class-hour id, as a string, within the ResultBaseModel hierarchy.
 */
package ltd.hyct.examaia.moudle.result;

public class ResultClassHourInfo extends ResultBaseModel {

    private String classHourId;

    public String getClassHourId() {
        return classHourId;
    }

    public void setClassHourId(String classHourId) {
        this.classHourId = classHourId;
    }
}
