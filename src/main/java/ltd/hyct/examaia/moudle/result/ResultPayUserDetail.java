/*
 * Paid-membership detail: a count of days and an end time kept as a string.
 */
package ltd.hyct.examaia.moudle.result;

public class ResultPayUserDetail {
    private int days;
    private String endTime;

    public int getDays() {
        return days;
    }

    public String getEndTime() {
        return endTime;
    }
}
