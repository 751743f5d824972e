package ltd.hyct.examaia.moudle.result.student;

import java.util.ArrayList;
import java.util.List;

/**
 * List of messages for a student, each an ItemsBean with its text and creation time. items starts
 * as an empty list.
 */
public class ResultStudentMesageBean {
    private List<ItemsBean> items = new ArrayList<>();

    public List<ItemsBean> getItems() {
        return items;
    }

    public static class ItemsBean {
        private String mesContent;
        private String createTime;

        public String getMesContent() {
            return mesContent;
        }

        public String getCreateTime() {
            return createTime;
        }
    }
}
