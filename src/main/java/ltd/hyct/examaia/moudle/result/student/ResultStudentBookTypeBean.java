package ltd.hyct.examaia.moudle.result.student;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One textbook edition with its image url, a number, and its volumes as ListBean entries. Both
 * classes are Serializable, so the bean can travel whole, list included. The list starts empty.
 */
public class ResultStudentBookTypeBean implements Serializable {
    private String edition;
    private String imgUrl;
    private int number;
    private List<ListBean> textBookSubVos = new ArrayList<>();

    public String getEdition() {
        return edition;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public int getNumber() {
        return number;
    }

    public List<ListBean> getTextBookSubVos() {
        return textBookSubVos;
    }

    public static class ListBean implements Serializable {
        private String volume;

        public String getVolume() {
            return volume;
        }
    }
}
