package ltd.hyct.examaia.moudle.result;

import java.io.Serializable;

/**
 * One class in a class list: its id, name, school and number of class hours, plus a selected flag.
 * Implementing Serializable lets the bean be put into a Bundle or Intent.
 */
public class ResultClassBean implements Serializable {
    private String classId;
    private String className;
    private String schoolName;
    private int classHourNum;
    /**
     * The only field with a setter, so it is the one value the app changes on an existing bean.
     */
    private boolean selected;

    public String getClassId() {
        return classId;
    }

    public String getClassName() {
        return className;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public int getClassHourNum() {
        return classHourNum;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
